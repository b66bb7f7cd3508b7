/*
 * Runs the in-app purchase flow. setup checks the launching intent. start then does one of three
 * things: it resends an order left uncommitted in the local purchase database, it answers a
 * check-only caller, or it opens the purchase web dialog. Billing events reach the activity
 * through the inner observer, which is registered only between onStart and onStop and which owns
 * the progress dialog shown during a purchase request. In check-only mode the activity reports
 * back by broadcast: 0 when nothing is found, 1 after a resend, 2 on cancel and 3 on error.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.util.Scheme;

public class PurchaseActivity extends AbstractAuthorizeActivity {

    /**
     * Id passed to showDialog. onCreateDialog builds the purchase web dialog only for this value.
     */
    private static final int PURCHASE_DIALOG_ID = 0;

    /**
     * Set on the first system error, so that repeated onSystemError calls raise only one alert.
     */
    private boolean mIsShowingSystemError = false;

    private PurchaseObserver mObserver;
    /**
     * True when the caller only wants the uncommitted-order check, so results go out through
     * sendBroadcast rather than the UI. onNewIntent can change it later.
     */
    private boolean mNeedCheckOnly = false;
    /**
     * Null until onCreateDialog runs. The resend callbacks test it to tell whether the purchase
     * dialog already exists.
     */
    private PurchaseDialog mDialog;

    /**
     * Returns false, leaving mObserver null, when CallerInfo rejects the intent. The error
     * dialog's button then finishes the activity.
     */
    @Override
    protected boolean setup() {
        if (!CallerInfo.initialize(getIntent())) {
            CallerInfo.showIntentError(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return false;
        }

        mObserver = new PurchaseObserver();
        mNeedCheckOnly = getIntent().getBooleanExtra(
                "check_uncommitted_order_only", false);
        return true;
    }

    /**
     * The billing helper is created first because resendUncommitedOrder reads its service. A
     * pending uncommitted order takes precedence over both the check-only reply and the dialog, so
     * a check-only caller with a pending order gets its answer from the resend result rather than
     * an immediate 0.
     */
    @Override
    protected void start() {
        mGreeBilling = new GreeBilling(this);

        // The database is opened here only to test for an uncompleted order, and it is closed once
        // the chosen branch has been started.
        PurchaseDatabase db = new PurchaseDatabase(this);
        if (db.hasUncompletedOrder()) {
            // Error of request purchase was occured on previous time
            resendUncommitedOrder();
        } else if (mNeedCheckOnly) {
            // Nothing is pending, so a check-only caller gets state 0 and no UI is shown at all.
            sendBroadcast(0);
            finish();
        } else {
            showDialog(PURCHASE_DIALOG_ID);
        }
        db.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so the observer is registered only while the
        // activity is started.
        BillingResponseHandler.register(mObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BillingResponseHandler.unregister();
    }

    @Override
    protected void onDestroy() {
        // Both fields can be null when setup failed before start ran. Aborting through the
        // observer dismisses any progress dialog still showing, so it does not outlive the
        // activity.
        if (mGreeBilling != null) {
            mGreeBilling.destroy();
        }
        if (mObserver != null) {
            mObserver.onRequestPurchaseAborted();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        PurchaseDatabase db = new PurchaseDatabase(this);

        mNeedCheckOnly = intent.getBooleanExtra(
                "check_uncommitted_order_only", false);
        if (mNeedCheckOnly) {
            resendUncommitedOrder();
        }

        db.close();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any dismissal of the purchase dialog finishes the activity, including the back key on
        // its first page. For other ids, mDialog is returned as it is, which is null unless the
        // purchase dialog was built earlier.
        switch (id) {
        case PURCHASE_DIALOG_ID:
            mDialog = new PurchaseDialog(this);
            mDialog.setTitleType(0);
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            break;
        default:
            break;
        }
        return mDialog;
    }

    @Override
    protected void error() {
        if (mNeedCheckOnly) {
            sendBroadcast(3);
        }
        finish();
    }

    @Override
    protected void cancel() {
        if (mNeedCheckOnly) {
            sendBroadcast(2);
        }
        finish();
    }

    GreeBilling getGreeBilling() {
        return mGreeBilling;
    }

    /**
     * Resolves the message resource and delegates to the String overload.
     */
    void showAlertDialog(int iconID, int titleID, int messageID, DialogInterface.OnClickListener l) {
        showAlertDialog(iconID, titleID, getString(messageID), l);
    }

    /**
     * The alert cannot be cancelled with back or an outside touch, so only OK closes it. A null
     * listener just closes the alert.
     */
    void showAlertDialog(int iconID, int titleID, String message, DialogInterface.OnClickListener l) {
        new AlertDialog.Builder(PurchaseActivity.this).setIcon(iconID)
                .setTitle(getString(titleID)).setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), l).setCancelable(false).create()
                .show();
    }

    /**
     * Finishes without any broadcast, even in check-only mode.
     */
    void showBillingUnsupportedAlertDialog() {
        showAlertDialog(android.R.drawable.ic_dialog_alert, RR.string("gree_alert_error_title"),
                RR.string("gree_billing_not_supported_message"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * mDialog must already exist. This runs only on the purchase-completed path, which starts from
     * a purchase request made inside that dialog.
     */
    private void loadPurchaseCompletedPage(String productId) {
        mDialog.loadUrl(BillingUrl.getPurchaseCompletedUrl(productId));
    }

    /**
     * Shown when resending a stored order fails. The message holds a link built from the current
     * app scheme, "://" and the deposit history host. Tapping the link finishes the activity and
     * opens the history for the receipt's order; Retry runs the resend again, and Cancel ends the
     * flow.
     */
    private void showCommitErrorAlertDialog(final ReceiptData receipt) {
        final String scheme = new StringBuilder(Scheme.getCurrentAppScheme()).append("://")
                .append(Scheme.getWalletDepositHistoryHost()).toString();

        ListenableLinkMovementMethod m = new ListenableLinkMovementMethod();
        m.setOnUrlClickListener(new ListenableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView view, Uri url) {
                // Links other than this exact history URI do nothing here.
                if (url.toString().equals(scheme)) {
                    if (mNeedCheckOnly) {
                        sendBroadcast(2);
                    }
                    finish();
                    PurchaseHistoryActivity.launch(PurchaseActivity.this, receipt.getOrderId());
                }
            }
        });
        TextView content = new TextView(this);
        content.setMovementMethod(m);
        content.setText(createResendErrorHtml(scheme));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(content)
                .setPositiveButton(RR.string("gree_button_retry_commit_order"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resendUncommitedOrder();
                            }
                        }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A check-only caller gets state 2 and the activity finishes. Otherwise
                        // the purchase dialog is dismissed when it exists, and its dismiss
                        // listener finishes the activity, so every branch ends the activity.
                        if (PurchaseActivity.this.mNeedCheckOnly) {
                            sendBroadcast(2);
                            finish();
                        } else if (mDialog != null) {
                            mDialog.dismiss();
                        } else {
                            finish();
                        }
                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    /**
     * The format string receives the history URI as its argument. Html.fromHtml turns the result
     * into styled text whose link the movement method can report.
     */
    private Spanned createResendErrorHtml(String uri) {
        String messageFormat = getString(RR
                .string("gree_alert_resend_uncommitted_order_error_message"));
        String message = String.format(messageFormat, uri);
        return Html.fromHtml("<html><body><br>" + message + "</body></html>");
    }

    /**
     * The callbacks depend on the mode. In check-only mode the result is 0 or 1, and the activity
     * finishes only when no purchase dialog is open. In a normal launch, a successful resend opens
     * the purchase dialog if it is not already there. In both modes a failure shows the commit
     * error dialog.
     */
    private boolean resendUncommitedOrder() {
        UncommittedOrderResender resender = new UncommittedOrderResender();
        resender.execute(mGreeBilling.getService(), new UncommittedOrderResender.ResendListener() {
            @Override
            public void onNotFound() {
                if (mNeedCheckOnly) {
                    sendBroadcast(0);

                    if (mDialog == null) {
                        finish();
                    }
                }
            }

            @Override
            public void onCompleted() {
                if (mNeedCheckOnly) {
                    sendBroadcast(1);

                    if (mDialog == null) {
                        finish();
                    }
                } else {
                    if (mDialog == null) {
                        showDialog(PURCHASE_DIALOG_ID);
                    }
                }
            }

            @Override
            public void onFailed(ReceiptData receipt) {
                showCommitErrorAlertDialog(receipt);
            }
        });
        return false;
    }

    // Notifies the caller about the state of the uncommitted order check.
    private void sendBroadcast(int state) {
        // Receivers match on ACTION_SEND with this MIME type and read the state from the
        // uncommitted_order_state extra.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("GREEApp/CheckUncommittedOrder");
        intent.putExtra("uncommitted_order_state", state);
        sendBroadcast(intent);
    }

    /**
     * Receives billing events and owns the progress dialog. A non-null mProgressDialog tells the
     * handlers that this screen started the current purchase request, which decides whether an
     * error alert or the completed page appears.
     */
    class PurchaseObserver {
        private ProgressDialog mProgressDialog;

        /**
         * Only failures produce UI: any code other than RESULT_OK shows an alert whose button
         * finishes the activity. The work is posted with runOnUiThread, so the dialog is built on
         * the UI thread whichever thread delivers the callback.
         */
        public void onBillingSupported(final BillingReceiver.ResponseCode responseCode) {
            if (responseCode != BillingReceiver.ResponseCode.RESULT_OK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = getString(RR.string("gree_cannot_connect_market_message"))
                                + getErrorCodeString(responseCode);
                        showAlertDialog(android.R.drawable.ic_dialog_alert,
                                RR.string("gree_alert_error_title"), message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    }
                });
            }
        }

        /**
         * Appends a three-digit code to the localized prefix; for example, RESULT_ERROR gives the
         * prefix followed by "003". Any other code leaves just the prefix.
         */
        private String getErrorCodeString(final BillingReceiver.ResponseCode responseCode) {
            String errorCodeString = getString(RR.string("gree_cannot_connect_market_error_code"));
            if (responseCode == BillingReceiver.ResponseCode.RESULT_BILLING_UNAVAILABLE) {
                errorCodeString += "002";
            } else if (responseCode == BillingReceiver.ResponseCode.RESULT_ERROR) {
                errorCodeString += "003";
            } else if (responseCode == BillingReceiver.ResponseCode.RESULT_DEVELOPER_ERROR) {
                errorCodeString += "004";
            }
            return errorCodeString;
        }

        public void onConnectionError() {
            // Read before dismissal because dismissProgressDialog clears the field. With no
            // request in progress, a connection error passes silently.
            boolean showErrorDialog = mProgressDialog != null;

            dismissProgressDialog();

            if (showErrorDialog) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertDialog(android.R.drawable.ic_dialog_alert,
                                RR.string("gree_alert_error_title"),
                                RR.string("gree_alert_connection_error_message"), null);
                    }
                });
            }
        }

        public void onRequestPurchaseStarted() {
            launchProgressDialog();
        }

        public void onRequestPurchaseCompleted(final String productId,
                BillingService.PurchaseState purchaseState, final String results) {
            // Read before dismissal for the same reason. A REFUNDED state never shows the page,
            // and nothing happens unless this screen's progress dialog was up. A non-empty results
            // string goes back to the caller as the "results" extra; then the completed page loads
            // and a reload broadcast is sent.
            boolean showCompletedPage = mProgressDialog != null;

            dismissProgressDialog();

            if (purchaseState != BillingService.PurchaseState.REFUNDED) {
                if (showCompletedPage) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(results)) {
                                Intent intent = new Intent();
                                intent.putExtra("results", results);
                                setResult(Activity.RESULT_OK, intent);
                            } else {
                                setResult(Activity.RESULT_OK);
                            }

                            loadPurchaseCompletedPage(productId);
                            sendBroadcast(new Intent(Intent.ACTION_SEND).setType("GREEApp/Reload"));
                        }
                    });
                }
            }
        }

        /**
         * Also called from onDestroy, so a pending progress dialog is dismissed before the window
         * goes away.
         */
        public void onRequestPurchaseAborted() {
            dismissProgressDialog();
        }

        private void launchProgressDialog() {
            // The guard keeps a second start from stacking another progress dialog on top of the
            // first.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(PurchaseActivity.this);
                mProgressDialog.setMessage(getString(RR.string("gree_billing_progress_message")));
                mProgressDialog.show();
            }
        }

        private void dismissProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                // Clearing the field marks the request as no longer owned by this screen.
                mProgressDialog = null;
            }
        }

        /**
         * The progress dialog is dismissed on every call, but mIsShowingSystemError limits the
         * alert to one per activity. The alert's OK button finishes the activity.
         */
        public void onSystemError() {
            dismissProgressDialog();

            if (!mIsShowingSystemError) {
                mIsShowingSystemError = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertDialog(android.R.drawable.ic_dialog_alert,
                                RR.string("gree_alert_error_title"),
                                RR.string("gree_alert_system_error_message"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    }
                });
            }

        }
    }
}
