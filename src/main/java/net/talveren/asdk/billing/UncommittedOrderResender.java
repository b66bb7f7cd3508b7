/*
 * Re-sends receipts that the local database marks as uncompleted, one at a time, behind a
 * non-cancelable progress dialog. execute reads the list once; resend then takes the first
 * receipt, commits it with Commit and, on success, confirms the notification and recurses for the
 * next. The first failure dismisses the progress dialog and reports that receipt. An emptied list
 * ends in an alert whose OK button reports completion, while a null list reports not found without
 * showing any dialog.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

import net.talveren.asdk.billing.request.BillingServiceInvoker;
import net.talveren.asdk.core.RR;

import org.apache.http.HeaderIterator;

public class UncommittedOrderResender {

    /**
     * Each run ends in one of these; onCompleted is only called once the user taps OK on the
     * completion alert.
     */
    public interface ResendListener {

        void onFailed(ReceiptData receipt);

        void onCompleted();

        void onNotFound();
    }

    /**
     * Shared by the recursive resend calls; each call removes the receipt it sends.
     */
    private List<ReceiptData> mReceiptList;
    private ProgressDialog mProgressDialog;

    public void execute(final BillingService service,
            final ResendListener listener) {
        PurchaseDatabase db = new PurchaseDatabase(service);
        mReceiptList = db.getUncompletedReceipt();
        db.close();
        // A null list means nothing to resend; an empty list instead goes through resend to the
        // completion alert.
        if (mReceiptList == null) {
            listener.onNotFound();
        } else {
            showProgressDialog(service);
            resend(service, listener);
        }
    }

    private void showProgressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(context.getString(RR
                .string("gree_resend_uncommitted_order_progress")));
        mProgressDialog.show();
    }

    private void resend(final BillingService service,
            final ResendListener listener) {
        if (mReceiptList != null && mReceiptList.size() == 0) {
            complete(service, listener);
        } else {
            // Removing before the request means a failed receipt is not retried in this run, and
            // the remaining ones stay unsent.
            final ReceiptData receipt = mReceiptList.remove(0);
            Commit commit = new Commit(service);
            commit.request(receipt.getJson(), receipt.getSignature(),
                    new Commit.CommitListener() {

                        @Override
                        public void onSuccess(BillingService.PurchaseStateChanged originData,
                                int code, String message) {
                            // Result code -3 is handled like a request failure: stop and report
                            // this receipt.
                            if (code == -3) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                                if (listener != null) {
                                    listener.onFailed(receipt);
                                }
                            } else {
                                // Confirming before recursing means each committed receipt is
                                // acknowledged before the next one is sent.
                                BillingServiceInvoker.confirmNotifications(
                                        service, 0,
                                        originData, message);
                                resend(service, listener);
                            }
                        }

                        @Override
                        public void onFailure(int responseCode,
                                HeaderIterator responseHeaders, String response) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                            if (listener != null) {
                                listener.onFailed(receipt);
                            }
                        }
                    });
        }
    }

    private void complete(Context context, final ResendListener listener) {
        // The progress dialog is closed before the completion alert appears.
        mProgressDialog.dismiss();
        mProgressDialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(
                RR.string("gree_alert_resend_uncommitted_order_completed_message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (listener != null) {
                                    listener.onCompleted();
                                }
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
