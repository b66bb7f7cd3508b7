package net.talveren.asdk.core.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.auth.sso.SingleSignOn;
import net.talveren.asdk.core.auth.sso.TokenCommunicater;
import net.talveren.asdk.core.inject.Inject;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.exception.OAuthException;

import org.json.JSONArray;

/**
 * Implements the methods of OAuthNormalDao to provide shared logic
 * for OAuth related activities.
 *
 * This is supposed to be used by some classes related with login sequence.
 * This class is instantiated in Injector.
 */
public class NormalAuthDao implements OAuthNormalDao {
    private static final String TAG = "NormalAuthDao";
    private SetupActivity.SetupListener mListener;
    private IAuthorizer mAuthorizer;
    private Context mContext;

    private JSONArray mAppList;
    private Handler mHandler;

    /* Authorize url */
    private String mAuthorizeUrl;

    /* Memorize where to go after redirect */
    private boolean mIsDirectingToSetupActivity = true;

    /*
     * Since OAuthResponseRedirectActivity should stay during sso,
     * the variable is used to mark whether OAuthResponseRedirectActivity should stay
     */
    private boolean mShouldLeaveRedirectActivity = false;

    /* Received session during setup of sdk */
    private boolean mIsReceivedSession = false;


    @Inject
    public NormalAuthDao()
    {
        // do nothing
    }


    @Override
    public void initalize(IAuthorizer authorizer, Context context, SetupActivity.SetupListener listener)
    {
        mAuthorizer = authorizer;
        mContext = context;
        mListener = listener;
    }


    /**
     * The method is called from OAuthResponseRedirectActivity,
     * and can be handled only one URL
     *
     * @param uri redirected URL as query string
     */
    public void authorize(Uri uri)
    {
        // Cleared on every redirect so the redirect activity finishes unless a branch below sets
        // it again.
        mShouldLeaveRedirectActivity = false;


        // A null redirect is reported as an error through the listener instead of being ignored.
        if (uri == null)
        {
            publishError();
            return;
        }

        String url = uri.toString();
        // Only one scheme branch runs per URL; a URL matching none of them leaves the flag false
        // and notifies nothing.
        if (url.startsWith(Scheme.getAccessTokenScheme()))
        {
            String denied = uri.getQueryParameter("denied");
            // Any non-empty "denied" parameter ends the flow as an error without requesting the
            // access token.
            if (!TextUtils.isEmpty(denied))
            {
                /* OAuth Authentication failed or SSO is denied */
                GLog.d("NormalAuthDao", "SSO is denied");
                publishError();
            }
            else
            {
                retrieveAccessToken(url);
            }
        }
        else if (url.startsWith(Scheme.getSsoRequireScheme()))
        {
            /* SSO Authentication is required */
            mShouldLeaveRedirectActivity = true;
            // The redirect activity stays during SSO so its next resume can cancel if no session
            // arrives; the authorize URL, app list and handler must already be set.
            SingleSignOn.searchAndRequestAuthorization(mContext, mAuthorizeUrl, mAppList, null, mHandler);
        }
        else if (url.startsWith(Scheme.getStartAuthorizationScheme()))
        {
            /* SSO target */
            String target = uri.getQueryParameter("target");
            // An unknown or missing target does nothing, leaving the flag false so the redirect
            // activity finishes.
            if ("browser".equals(target))
            {
                mShouldLeaveRedirectActivity = true;
                // Error is published only when the browser cannot be started; success arrives
                // later as another redirect.
                if (Util.startBrowser(mContext, mAuthorizeUrl) == false)
                {
                    publishError();
                }
            }
            else if ("greeapp".equals(target))
            {
                mShouldLeaveRedirectActivity = true;
                TokenCommunicater.sendAuthRequest(mContext, mAuthorizeUrl,
                        Core.getInstance().getGreeAppPackageName(), mHandler);
            }
        }
    }

    private void retrieveAccessToken(final String url)
    {
        final class RetrieveAccessTokenListener implements
                AuthorizerCore.OnOAuthResponseListener<Void>
        {
            @Override
            public void onSuccess(Void unused)
            {
                // Runs before the token params are cleared; the update is on its own thread so
                // this callback returns at once.
                updateInBackground();
                mAuthorizer.clearAccessTokenParams();
                GLog.d(TAG, "OAuth Authorize is done.");
            }

            @Override
            public void onFailure(OAuthException e)
            {
                // On failure the token params are cleared only once the alert is closed, and the
                // listener is not notified here.
                OAuthUtil.handleException(e, mContext, null, null,
                        new OAuthUtil.OnCloseOAuthAlertListener() {
                    @Override
                    public void onClose()
                    {
                        mAuthorizer.clearAccessTokenParams();
                    }

                });
            }
        }

        mAuthorizer.retrieveAccessToken(null, url, new RetrieveAccessTokenListener());
    }

    private void updateInBackground()
    {
        // UserInfoUpdater is run with sync(true), so it blocks; this thread keeps that off the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                final boolean[] agreementShown = new boolean[1];
                UserInfoUpdater.AgreementListener AgreementChecker = new UserInfoUpdater.AgreementListener()
                {
                    @Override
                    public void onNeedAgreement(final String url)
                    {
                        /*
                         * If the Dialog is closed without agreement,
                         * a redirected activity is waiting
                         * until the agreement dialog is closed.
                         */
                        agreementShown[0] = true;
                        final AgreementDialog dialog = new AgreementDialog(mContext, url);
                        // Success is published when the agreement dialog is dismissed, whether or
                        // not the user agreed.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog)
                            {
                                publishSuccess();
                            }
                        });
                    }
                };

                UserInfoUpdater updater = new UserInfoUpdater(mContext).sync(true).listener(AgreementChecker);
                updater.request();
                if (!agreementShown[0])
                {
                    publishSuccess();
                }
            }
        }).start();
    }


    /**
     * All three publish methods post to the UI thread and do nothing while no listener is set.
     */
    private void publishSuccess()
    {
        if (mListener != null)
        {
            Util.runOnUiThread(new Runnable() {
                public void run()
                {
                    mListener.onSuccess();
                }
            });
        }
    }


    private void publishCancel()
    {
        if (mListener != null)
        {
            Util.runOnUiThread(new Runnable() {
                public void run()
                {
                    mListener.onCancel();
                }
            });
        }
    }


    private void publishError()
    {
        if (mListener != null)
        {
            Util.runOnUiThread(new Runnable() {
                public void run()
                {
                    mListener.onError();
                }
            });
        }
    }


    /**
     * redirected Activity judge whether SetupActivity should be invoked or not
     *
     * @return true if SetupActivity should be invoked.
     */
    public boolean getIsDirectingToSetupActivity()
    {
        return mIsDirectingToSetupActivity;
    }


    /**
     * Set whether SetupActivity is invoked by redirected activity.
     * @param redirect true if SetupActivity is invoked by Redirected activity.
     */
    public void setRedircetToSetupActivity(boolean redirect)
    {
        mIsDirectingToSetupActivity = redirect;
    }


    public void cancelAuthorization()
    {
        // Resets both flags so the next redirect goes to SetupActivity again and the redirect
        // activity is allowed to finish.
        mIsDirectingToSetupActivity = true;
        mShouldLeaveRedirectActivity = false;
        publishCancel();
    }


    /**
     * redirected Activity judge whether it can be finished or not
     *
     * @return true if ResponseRedirectActivity should stay
     */
    public boolean shouldLeaveRedirectActivity()
    {
        return mShouldLeaveRedirectActivity;
    }


    public void setAuthorizeUrl(String url)
    {
        mAuthorizeUrl = url;
    }

    public void setAppList(JSONArray apps)
    {
        mAppList = apps;
    }


    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }

    /**
     * Only set here; nothing in this class resets it to false.
     */
    public void setReceivedSession()
    {
        mIsReceivedSession = true;
    }

    public boolean isReceivedSession()
    {
        return mIsReceivedSession;
    }

}
