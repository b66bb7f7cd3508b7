/*
 * Base for screens that need a signed-in user: onCreate runs setup(), then start() at once when an
 * access token exists. Otherwise it runs sign-in and maps its outcome to start(), cancel() or
 * error(). Because setup() runs first, returning false skips sign-in as well as start.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.os.Bundle;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * An activity that needs a signed-in user: after setup() it starts at once when signed in, else
 * after signing in.
 */
public abstract class AbstractAuthorizeActivity extends Activity {
    protected GreeBilling mGreeBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!setup()) {
            return;
        }
        IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
        if (authorizer.hasOAuthAccessToken()) {
            start();
            return;
        }
        // Exactly one hook runs for each sign-in outcome; the activity stays open, so a subclass's
        // cancel() and error() decide whether to finish it.
        authorizer.authorize(this, null, new Authorizer.AuthorizeListener() {
            @Override
            public void onAuthorized() {
                start();
            }

            @Override
            public void onCancel() {
                cancel();
            }

            @Override
            public void onError() {
                error();
            }
        }, null);
    }

    /** @return false to stop here */
    protected abstract boolean setup();

    protected abstract void start();

    protected abstract void error();

    protected abstract void cancel();
}
