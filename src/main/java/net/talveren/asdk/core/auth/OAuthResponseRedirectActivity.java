/*
 * Receives redirected OAuth URIs, either when it is created or through onNewIntent, and sends each
 * one to SetupActivity or to the shared OAuthNormalDao's authorize. It stays open while the dao
 * says it must wait for an SSO, browser or other-app round trip. The resume after that wait
 * finishes it and cancels the login unless a session was received.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;

/**
 * Captures the redirect_uri that is returned to an application
 * after OAuth authentication and forwards it to SetupActivity,
 * or continues the authorization.
 *
 */
public class OAuthResponseRedirectActivity extends Activity {
    private static final String TAG = OAuthResponseRedirectActivity.class.getSimpleName();
	/**
	 * Set only by a resume while the dao wanted the activity kept; the next resume then means the
	 * user came back without a new redirect.
	 */
	private boolean mNeedHandleResume = false;
    /**
     * Static, so every instance of this activity shares one dao, fetched lazily from the Injector.
     */
    private static OAuthNormalDao sNormalAuthDao;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /* add dummy activity to handle onResume event */
        TextView contentView = new TextView(this);
        contentView.setText("");
        setContentView(contentView);


        try
        {
            Uri redirectUri = getIntent().getData();

            // A launch without data has nothing to forward, so the activity closes at once.
            if (redirectUri == null)
            {
                finish();
            }
            else
            {
                redirect(redirectUri);
            }
        }
        catch (NullPointerException e)
        {
            // A null intent or data path is logged and closes the activity instead of crashing it.
            GLog.printStackTrace(TAG, e);
            finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        OAuthNormalDao oauthDao = getNormalAuthDao();

        // Trace: redirect clears the flag, the first resume copies shouldLeaveRedirectActivity
        // (true while SSO is under way) into it, and a later resume with no new redirect ends here
        // and reports cancel when no session arrived.
        if (mNeedHandleResume)
        {
            finish();
            if (!oauthDao.isReceivedSession())
            {
                oauthDao.cancelAuthorization();
            }
        }
        else
        {
            mNeedHandleResume = oauthDao.shouldLeaveRedirectActivity();
        }
    }

    @Override
    public void onNewIntent(final Intent intent)
    {
        /* This method is used to receive uri from sdk */

        try
        {
            Uri redirectUri = intent.getData();

            if (redirectUri == null)
            {
                finish();
            }
            else
            {
                redirect(redirectUri);
            }
        }
        catch (NullPointerException e)
        {
            GLog.printStackTrace(TAG, e);
            finish();
        }
    }

    private void redirect(final Uri redirectUri)
    {
        // Cleared so the resume after this redirect counts as a first resume again.
        mNeedHandleResume = false;

        OAuthNormalDao oauthDao = getNormalAuthDao();
        // True sends the URI to SetupActivity; LiteUserSequence sets it false, so the dao
        // continues the flow itself.
        if (oauthDao.getIsDirectingToSetupActivity())
        {
            Intent intent = new Intent(this, SetupActivity.class);
            intent.setData(redirectUri);
            startActivity(intent);
        }
        else
        {
            /* continue authorization after SSO process */
            oauthDao.authorize(redirectUri);
        }

        // Read after authorize, because authorize sets this flag when the flow leaves for SSO, the
        // browser or another app.
        if (!oauthDao.shouldLeaveRedirectActivity())
        {
            finish();
        }
    }

    private OAuthNormalDao getNormalAuthDao()
    {
        if (sNormalAuthDao == null)
        {
            sNormalAuthDao = Injector.getInstance(OAuthNormalDao.class);
        }
        return sNormalAuthDao;
    }

}
