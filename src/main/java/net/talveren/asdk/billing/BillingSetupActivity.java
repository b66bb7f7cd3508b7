/*
 * Takes the purchase screen's place with a screen that only runs sign-in at grade -2, which signs
 * the user in again, and finishes itself on every outcome. The outcome is not passed on to
 * anything.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Signs the user in again (relogin, grade -2) in place of the purchase screen.
 */
public class BillingSetupActivity extends Activity {

    /** Starts the relogin and finishes the purchase screen. */
    public static void relogin(Activity activity) {
        // The new screen is started before the caller finishes, so it takes the caller's place.
        activity.startActivity(new Intent(activity, BillingSetupActivity.class));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each of the three outcomes finishes the screen, so it never stays open after sign-in
        // ends.
        Injector.getInstance(IAuthorizer.class).authorize(this, null, new Authorizer.AuthorizeListener() {
            @Override
            public void onAuthorized() {
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError() {
                finish();
            }
        }, -2);
    }
}
