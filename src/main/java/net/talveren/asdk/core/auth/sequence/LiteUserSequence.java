/*
 * Logs in a lite user without showing a login UI by following the server's HTTP redirects itself.
 * run reports success at once if an access token exists. Otherwise it makes sure a UUID and user
 * key are present, then starts browser authorization (sandbox), SSO through the other app, or a
 * request to the lite-user entry URL. request sends each URL. RedirectHandler takes the Location
 * of 301, 302, 303 and 307 replies, and onRedirect dispatches on its scheme until an access-token
 * URL is reached. User info is then updated and the listener told of success. Any reply that is
 * not a redirect counts as an error.
 */
package net.talveren.asdk.core.auth.sequence;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.auth.AgreementDialog;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.OAuthNormalDao;
import net.talveren.asdk.core.auth.OAuthResponseRedirectActivity;
import net.talveren.asdk.core.auth.OAuthUtil;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.auth.sso.SingleSignOn;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.ResponseHolder;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.exception.OAuthException;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;

public class LiteUserSequence extends AuthorizeSequenceBase
{
    private static final String TAG = LiteUserSequence.class.getSimpleName();

    protected IPerformanceManager mManager;
    protected PerformanceData mPerformData;

    /**
     * Shared dao; run points it at this sequence's listener and handler, so the redirect activity
     * can continue the flow here.
     */
    protected OAuthNormalDao mOAuthDao;
    /**
     * Appended to every URL in request; stays null until run or the UUID callback fills it.
     */
    protected String mUserKey = null;
    /**
     * Passed to the dao, which hands it to the SSO and token requests; they report back through
     * messages.
     */
    protected Handler mHandler;

    public LiteUserSequence(Context context, String serviceCode)
    {
        super(context, serviceCode);
        // new Handler() binds to the Looper of the constructing thread, so the sequence must be
        // built on a thread that has one.
        mHandler = new Handler()
        {
            // Only SingleSignOn.NO_APP, arriving while there is no access token, falls back to
            // fetching a request token and following its authorize URL through request; any other
            // message ends the flow with onError.
            @Override
            public void handleMessage(final Message message)
            {
                /* 1: SSO is required */
                if (!mAuthorizer.hasOAuthAccessToken() &&
                    message.what == SingleSignOn.NO_APP)
                {
                    mAuthorizer.retrieveRequestToken(null, new AuthorizerCore.OnOAuthResponseListener<String>()
                    {
                        @Override
                        public void onSuccess(String url)
                        {
                            request(url);
                            // Request token parameters are cleared on both success and failure,
                            // after the authorize request has been issued.
                            mAuthorizer.clearRequestTokenParams();
                        }

                        @Override
                        public void onFailure(OAuthException e)
                        {
                            OAuthUtil.handleException(e, mContext, null, null, null);
                            mAuthorizer.clearRequestTokenParams();
                            // Called directly on the handler's thread, after the exception has
                            // been shown by OAuthUtil.
                            mListener.onError();
                        }
                    });
                }
                else
                {
                    mListener.onError();
                }
            }
        };
        mManager = Injector.getInstance(IPerformanceManager.class);
        mOAuthDao = Injector.getInstance(OAuthNormalDao.class);
    }


    @Override
    protected void run()
    {
        GLog.d(TAG, "enter run");

        // Order matters: the dao gets the listener that execute stored, and the false redirect
        // flag makes OAuthResponseRedirectActivity hand later URIs to the dao instead of to
        // SetupActivity.
        mOAuthDao.initalize(mAuthorizer, mContext, mListener);
        mOAuthDao.setRedircetToSetupActivity(false);
        mOAuthDao.setHandler(mHandler);

        // With a token already present, a user info update is requested, with an agreement
        // listener that ignores the agreement URL, and success is reported.
        if (mAuthorizer.hasOAuthAccessToken())
        {
        	/* update user agreed info */
        	UserInfoUpdater.AgreementListener AgreementChecker = new UserInfoUpdater.AgreementListener()
            {
                @Override
                public void onNeedAgreement(String url)
                {
                    /* Lite users skip the agreement process */
                }
            };
            UserInfoUpdater updater = new UserInfoUpdater(mContext).listener(AgreementChecker);
            updater.request();

        	mListener.onSuccess();
        	GLog.d(TAG, "exit run : has access token");
        }
        else if (!mHasUuid)
        {
            // No UUID yet: one is fetched first, and only its success reads the user key and
            // starts OAuth; failure ends the flow with onError.
            DeviceInfo.updateUuid(new OnResponseCallback<String>()
            {
                @Override
                public void onSuccess(int statusCode, HeaderIterator headerIterator, String response)
                {
                    mUserKey = AuthorizeContext.getUserKey();
                    startOAuth();
                }

                @Override
                public void onFailure(int statusCode, HeaderIterator headerIterator, String response)
                {
                    GLog.d(TAG, "ResponseCode: " + statusCode + " Response: " + response);
                    mListener.onError();
                }
            });
            GLog.d(TAG, "exit run : has not uuid");
        }
        else
        {
            mUserKey = AuthorizeContext.getUserKey();
            startOAuth();
            GLog.d(TAG, "exit run");
        }
    }


    protected void startAuthorization(String scheme)
    {
        startAuthorization(scheme, false);
    }


    protected void startAuthorization(String scheme, final boolean isLiteUser)
    {
        final Uri uri = Uri.parse(scheme);
        if (uri == null)
        {
            GLog.w(TAG, "Illegal scheme for start-authorization.");
            mListener.onError();
        }

        // A new request token is fetched on each call, and its authorize URL is stored in the dao
        // for the browser or other-app steps that the dao's authorize performs.
        mAuthorizer.retrieveRequestToken(null, new AuthorizerCore.OnOAuthResponseListener<String>()
        {
            @Override
            public void onSuccess(final String url)
            {
                mOAuthDao.setAuthorizeUrl(url);

                String target = uri.getQueryParameter("target");
                // browser and greeapp targets go through the redirect activity so the dao opens
                // the browser or the other app; any other target requests the authorize URL
                // directly. Example: the sandbox scheme ends with ?target=browser, so the first
                // branch runs.
                if ("browser".equals(target) || "greeapp".equals(target))
                {
                    redirect(mContext, scheme);
                }
                else
                {
                    authorize(url);
                }
            }

            @Override
            public void onFailure(OAuthException e)
            {
                OAuthUtil.handleException(e, mContext, null, null, null);
                mListener.onError();
            }
        });

    }


    private void startOAuth()
    {
        GLog.d(TAG, "enter startOAuth");

        // A login performance record is created on each OAuth start.
        mPerformData = mManager.createData(PerformanceIndexMap.PerformanceFlowIndex.LOGIN);

        // First match wins: sandbox always uses the browser, otherwise SSO if the other app
        // accepts it, otherwise the lite-user URL without UI.
        if (Url.isSandbox())
        {
            startAuthorization(getStartAuthorizationSchemeFor("browser"));
            GLog.d(TAG, "exit startOAuth : is sandbox");
        }
        else if (trySso())
        {
            GLog.d(TAG, "exit startOAuth : started sso");
        }
        else
        {
            login();
            GLog.d(TAG, "exit startOAuth : started login");
        }
    }


    protected String getStartAuthorizationSchemeFor(String target)
    {
        // Example: for "greeapp" this gives the start-authorization scheme followed by
        // ?target=greeapp, whose target parameter NormalAuthDao.authorize reads.
        return Scheme.getStartAuthorizationScheme() + "?target=" + target;
    }


    private boolean trySso()
    {
        boolean result;
        // Only when the package named by Core accepts SSO requests is the greeapp route started;
        // true means the flow now continues asynchronously.
        if (!SingleSignOn.isAvailableSsoRequest(mContext, Core.getInstance().getGreeAppPackageName()))
        {
            result = false;
        }
        else
        {
            startAuthorization(getStartAuthorizationSchemeFor("greeapp"));

            result = true;
        }
        return result;
    }


    protected void redirect(Context context, String url)
    {
        // With the redirect flag set false in run, the redirect activity passes this URL to the
        // dao's authorize.
        Intent intent = new Intent(context, OAuthResponseRedirectActivity.class);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }


    protected void login()
    {
        request(getEnterAsLiteUserString());
    }


    protected void authorize(String url)
    {
        request(url);
    }


    private String getEnterAsLiteUserString()
    {
        // The timezone offset in minutes is joined with &, so an offset of 540 adds &tz_offset=540
        // to the base URL.
        return Url.getEnterAsLiteUserWithoutUI() + "&tz_offset=" + Util.timezoneOffsetMinutes();
    }


    /**
     * Turns redirect replies into onRedirect calls instead of passing them to the callback; every
     * other reply goes to super, where request's callback treats success and failure alike as
     * errors.
     */
    private class RedirectHandler<T> extends ResponseHandler<T>
    {
        public RedirectHandler(OnResponseCallback<T> listener)
        {
            super(listener);
        }


        @Override
        public void onResponse(ResponseHolder<T> holder)
        {
            // A missing holder is reported as a failure with code 400.
            if (holder == null)
            {
                String reason = "holder is null";
                onFailure(400, null, null, reason);
                return;
            }

            // Holders that are already extended pass straight through; others are wrapped to read
            // status and Location, and the response cookies are saved before the status is
            // examined.
            if ((holder instanceof ExtendedHolder) == false)
            {
                ExtendedHolder<T> exHolder = new ExtendedHolder<T>(holder);
                CookieStorage.setCookie(exHolder.getHeaderIterator());

                switch (exHolder.getStatusCode())
                {
                    // Only these four codes are followed; any other status, such as 200, falls
                    // through to super.
                    case 303:
                    case 301:
                    case 302:
                    case 307:

                        // A redirect with no Location fails with code 412 and stops here.
                        if (exHolder.mLocation != null)
                        {
                            onRedirect(exHolder.mLocation);
                        }
                        else
                        {
                            String reason = "Response had no location for redirection.";
                            onFailure(412, null, null, reason);
                        }
                        return;

                    default:
                        break;
                }
            }
            super.onResponse(holder);
        }
    }

    private class ExtendedHolder<T> extends ResponseHolder<T>
    {
        /**
         * Filled in by the constructor from the headers.
         */
        String mLocation = null;


        public ExtendedHolder(ResponseHolder<T> holder)
        {
            super(holder);
            mLocation = getLocation(getHeaderIterator());
        }


        int getStatusCode()
        {
            return mStatusCode;
        }


        private String getLocation(HeaderIterator iterator)
        {
            String result = null;
            Header locationHeader;
            while (iterator.hasNext())
            {
                locationHeader = iterator.nextHeader();
                if (!"Location".equals(locationHeader.getName()))
                {
                    continue;
                }

                String[] params = locationHeader.getValue().split(";");
                if (params.length > 0)
                {
                    result = params[0];
                    break;
                }
            }
            return result;
        }
    }


    /**
     * Dispatches on the Location's scheme: start-authorization fetches a request token,
     * choose-account opens SetupActivity with the lite-user URL, access-token finishes OAuth, and
     * anything else is requested again, so a chain of redirects is followed one hop per request.
     */
    private void onRedirect(String staringUrl)
    {
        if (staringUrl.startsWith(Scheme.getStartAuthorizationScheme()))
        {
            /* Request token */
            startAuthorization(staringUrl, true);
        }
        else if (staringUrl.startsWith(Scheme.getChooseAccount()))
        {
            /* login with GREE-id */
            SetupActivity.setup(mContext, Url.getEnterAsLiteUser(), mListener);
        }
        else if (staringUrl.startsWith(Scheme.getAccessTokenScheme()))
        {
            /* Get AccessToken */
            retrieveAccessToken(staringUrl);
        }
        else
        {
            /* want to redirect to the url */
            request(staringUrl);
        }
    }


    /**
     * Reaching this callback means the chain ended without a handled redirect, so both the success
     * and failure branches report onError.
     */
    private void request(String url)
    {
        ResponseHandler<String> handler;
        StringConverter converter = new StringConverter();
        handler = new RedirectHandler<String>(new OnResponseCallback<String>()
        {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headerIterator, String response)
            {
                GLog.e(TAG, "Response success, code: " + statusCode + " with response: " + response);
                mListener.onError();
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String response)
            {
                GLog.e(TAG, "Response failure, code: " + statusCode + " with response: " + response);
                mListener.onError();
            }
        });

        // The user key is added to every URL before sending, including redirect targets.
        url = AuthorizeContext.appendQueryParameter(url, mUserKey);
        // Sent asynchronously with no OAuth signing, using the method that
        // MethodHelper.parseInt(0) gives.
        new GreeRequest(url, MethodHelper.parseInt(0)).oauth(Constants.OAUTH_TYPE._NONE).
            sync(false).request(converter, handler);
    }


    private void retrieveAccessToken(String staringUrl)
    {
        // Created on the calling thread, so the worker thread below can post success back to it.
        final Handler uiHandler = new Handler();
        final Uri uri = Uri.parse(staringUrl);
        if (uri == null)
        {
            GLog.w(TAG, "Illegal scheme for get-accesstoken.");
            mListener.onError();
        }

        // A non-empty denied parameter ends the flow before any token request.
        String denied = uri.getQueryParameter("denied");
        if (!TextUtils.isEmpty(denied))
        {
            /* OAuth Authentication failed or SSO is denied */
            GLog.d(TAG, "SSO is denied");
            mListener.onError();
            return;
        }

        final class RetrieveAccessTokenListener implements
                AuthorizerCore.OnOAuthResponseListener<Void>
        {
            @Override
            public void onSuccess(Void unused)
            {
                // The update runs with sync(true), so it is done on a new thread and blocks only
                // that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // A one-element array lets the anonymous listener record that a dialog
                        // took over; it is read after request returns.
                        final boolean[] agreementShown = new boolean[1];
                        /*
                         * If agreement is needed,
                         * display the agreement-dialog, and acquire user agreement
                         */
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
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog)
                                    {
                                        mListener.onSuccess();
                                    }
                                });
                            }
                        };
                        UserInfoUpdater updater = new UserInfoUpdater(mContext).sync(true).listener(AgreementChecker);
                        updater.request();
                        // When the dialog was shown, its dismiss listener reports success, so
                        // returning here avoids a second onSuccess.
                        if (agreementShown[0])
                        {
                            return;
                        }

                        // Success is posted to the thread that started the token retrieval rather
                        // than called from the worker thread.
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                mListener.onSuccess();
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onFailure(OAuthException e)
            {
                GLog.e(TAG, "Failed to get access token");
                // Unlike startAuthorization, no alert is shown through OAuthUtil; only onError is
                // reported.
                mListener.onError();
            }
        }

        mAuthorizer.retrieveAccessToken(null, staringUrl, new RetrieveAccessTokenListener());
    }
}
