/*
 * Web popup that shows the coin shop page for the caller app and turns two kinds of in-page link
 * into native actions. A purchase link first checks the user id and billing support, then asks the
 * server for the user's status, and only then starts a billing purchase through the owning
 * PurchaseActivity. A deposit-history link closes the popup and opens the history screen.
 * Performance data for the deposit flow is recorded at the purchase click and when the success
 * page finishes loading. A refused status, or a failed status request, deletes the transaction
 * lock and aborts the pending purchase request.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Scheme;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;

public class PurchaseDialog extends WebViewPopupDialog {

    /**
     * Event codes returned to the base popup by getOpenedEvent and getClosedEvent.
     */
    public static final int OPENED = 0;
    public static final int CLOSED = 1;

    private static final String TAG = PurchaseDialog.class.getSimpleName();

    private PurchaseActivity mActivity;
    private GreeWebView mWebView;
    private PurchaseDialogWebViewClient mWebViewClient;

    public PurchaseDialog(PurchaseActivity activity) {
        super(activity);
        // The performance record is created before any page loads, so that handlePurchaseRequest
        // and onPageFinished can append to it.
        mPerformData = mManager
                .createData(PerformanceIndexMap.PerformanceFlowIndex.PAYMENT_DEPOSIT_IAB);
        mActivity = activity;
        mWebView = getWebView();
        switchDismissButton(true);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back steps through the web history and dismisses the popup only from the first page,
        // which in PurchaseActivity finishes the activity. The back key is always reported as
        // handled.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                dismiss();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void createWebViewClient() {
        mWebViewClient = new PurchaseDialogWebViewClient(getContext());
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    private class PurchaseDialogWebViewClient extends PopupDialogWebViewClient {

        public PurchaseDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!handlePurchaseRequest(url) && !handleHistoryLaunch(url)) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A finished page whose URL contains this marker counts as the end of a successful
            // deposit.
            if (url.contains("act=google_iab_ok")) {
                mManager.recordData(mPerformData, "deposit_end");
            }
        }

        @Override
        protected void onDialogClose(String url) {
        }

        /**
         * Any URL that starts with the app scheme followed by "://purchase" is consumed, even
         * without a product_id, in which case nothing else happens. The checks run in order: a
         * valid user id (otherwise a re-login prompt), then billing support (otherwise the
         * unsupported alert), then the status request.
         */
        private boolean handlePurchaseRequest(String url) {
            if (!url.startsWith(Scheme.getAppScheme() + "://" + "purchase")) {
                return false;
            }

            mManager.recordData(mPerformData, "deposit_start");
            Uri parsed = Uri.parse(url);
            final String productId = parsed.getQueryParameter("product_id");
            if (null != productId) {
                if (!CallerInfo.isValidUserId()) {
                    mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                            RR.string("gree_alert_error_title"),
                            RR.string("gree_check_user_id_failed_message"),
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BillingSetupActivity.relogin(mActivity);
                                }
                            });
                } else if (!mActivity.getGreeBilling().checkBillingSupported()) {
                    mActivity.showBillingUnsupportedAlertDialog();
                } else {
                    OnResponseCallback<String> responseCallback = new OnResponseCallback<String>() {
                        @Override
                        public void onSuccess(int responseCode, HeaderIterator headers,
                                String response) {
                            // Replies that arrive after the popup has closed are ignored, so no
                            // alert or purchase starts for a finished screen.
                            if (!PurchaseDialog.this.isShowing())
                                return;

                            Gson gson = new Gson();
                            UserStatus userStatus = null;
                            try {
                                userStatus = gson.fromJson(response, UserStatus.class);
                            } catch (JsonSyntaxException e) {
                                GLog.printStackTrace(TAG, e);
                            }

                            // A body that fails to parse leaves userStatus null, and the reply is
                            // dropped without an alert. A non-numeric status is dropped the same
                            // way.
                            if (null != userStatus) {
                                int userStatusCode;
                                try {
                                    userStatusCode = Integer.parseInt(userStatus.entry.user_status);
                                } catch (NumberFormatException e) {
                                    GLog.printStackTrace(TAG, e);
                                    return;
                                }
                                // A negative status blocks the purchase. The server's title, when
                                // present, goes on its own line above the message, and OK releases
                                // the lock. Zero or higher proceeds to the billing request.
                                if (userStatusCode < 0) {
                                    String message = null;
                                    if (TextUtils.isEmpty(userStatus.entry.title)) {
                                        message = userStatus.entry.message;
                                    } else {
                                        message = userStatus.entry.title + "\n"
                                                + userStatus.entry.message;
                                    }
                                    mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                                            RR.string("gree_alert_error_title"), message,
                                            new OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    unlock();
                                                }
                                            });
                                } else {
                                    requestPurchase(productId);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int responseCode, HeaderIterator headers,
                                String response) {
                            if (!PurchaseDialog.this.isShowing())
                                return;

                            mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                                    RR.string("gree_alert_error_title"),
                                    RR.string("gree_alert_connection_error_message"),
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            unlock();
                                        }
                                    });
                        }
                    };

                    // The purchase request is marked started before the status call, so that
                    // unlock's abortPurchaseRequest has a request to end.
                    BillingResponseHandler.startPurchaseRequest();
                    requestUserStatus(productId, responseCallback);
                }
            }
            return true;
        }

        /**
         * The purchase request is aborted whether the lock deletion succeeds or fails.
         */
        private void unlock() {
            TransactionLock lock = new TransactionLock();
            lock.delete(new OnResponseCallback<String>() {
                @Override
                public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                    BillingResponseHandler.abortPurchaseRequest();
                }

                @Override
                public void onFailure(int responseCode, HeaderIterator headers, String response) {
                    BillingResponseHandler.abortPurchaseRequest();
                }
            });
        }

        private void requestUserStatus(final String productId, OnResponseCallback<String> listener) {
            // The TreeMap keeps the parameters in key order. purchaseDate is the current local
            // time as 14 digits, from year down to seconds.
            TreeMap<String, Object> param = new TreeMap<String, Object>();
            param.put("purchaseDate",
                    new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            param.put("productId", productId);
            param.put("appVersion", Core.getAppVersion());
            param.put("verifyType", "P001");
            new Request().oauthGree("/userstatus/@me/@self", "get", param, null,
                    false, true, listener);
        }

        private void requestPurchase(String productId) {
            // A false return from the billing helper means the request was not sent. The alert has
            // no listener, so the popup stays open.
            if (!mActivity.getGreeBilling().requestPurchase(productId)) {
                mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                        RR.string("gree_alert_error_title"),
                        RR.string("gree_cannot_connect_market_message"), null);
                GLog.w(TAG, "REQUEST_PURCHASE failed.");
            }
        }

        // Opens the purchase history when the deposit history URL is requested.
        private boolean handleHistoryLaunch(String url) {
            boolean handled = false;
            // The match checks only the prefix and the suffix, so any app-scheme URL ending in the
            // history host qualifies. The popup is dismissed first, which in PurchaseActivity also
            // finishes the activity, and then the history screen launches.
            if (url.startsWith(Scheme.getAppScheme())
                    && url.endsWith(Scheme.getWalletDepositHistoryHost())) {
                dismiss();
                PurchaseHistoryActivity.launch(mActivity);
                handled = true;
            }

            return handled;
        }

        /**
         * The shape Gson fills from the status reply. Only user_status, title and message are
         * read, and user_status arrives as a string that is parsed to an int.
         */
        private class UserStatusEntry {
            public String user_id;
            public String user_status;
            public String message;
            public String title;
            public String cause;
        }

        /**
         * Top-level wrapper of the reply, whose entry field holds the status.
         */
        private class UserStatus {
            public UserStatusEntry entry;
        }
    }

    @Override
    protected int getOpenedEvent() {
        return OPENED;
    }

    @Override
    protected int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected String getEndPoint() {
        return BillingUrl.getCoinShopUrl() + "&src_app_id=" + CallerInfo.getAppId();
    }
}
