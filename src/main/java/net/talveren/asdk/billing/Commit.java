/*
 * Builds the commit request from the receipt's signed data and signature and reads the code and
 * message from the entry object of the response. After a parsed answer, the orders are taken from
 * the JSON that was sent. Unless the code is -3, each of those orders has its receipt flagged in
 * PurchaseDatabase, so getUncompletedReceipt stops returning it. The listener gets onSuccess with
 * the parsed origin for any parsed code. A transport failure or a body that cannot be parsed goes
 * to onFailure.
 */
package net.talveren.asdk.billing;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.OnResponseCallback;

/**
 * Commits a market receipt to the server and, unless the server answers code -3, marks it
 * committed in the purchase database.
 */
public class Commit {
    private static final String TAG = Commit.class.getSimpleName();

    /**
     * onSuccess can still carry code -3, whose receipts stay uncommitted. onFailure carries the
     * raw HTTP status, headers and body.
     */
    public interface CommitListener {
        void onSuccess(BillingService.PurchaseStateChanged origin, int code, String message);

        void onFailure(int status, HeaderIterator headers, String response);
    }

    private final Context mContext;

    public Commit(Context context) {
        mContext = context;
    }

    public void request(final String json, String signature, final CommitListener listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("signed_data", json);
        params.put("signature", signature);
        new Request().oauthGree("/payment/commit", "post", params, null, false, true,
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int status, HeaderIterator headers, String response) {
                        int code;
                        String message;
                        try {
                            // A body without an entry object or an integer code lands in the
                            // catch. It is then reported through onFailure with the original
                            // status, even though the HTTP call itself succeeded.
                            JSONObject entry = new JSONObject(response).getJSONObject("entry");
                            code = entry.getInt("code");
                            message = entry.optString("message");
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                            listener.onFailure(status, headers, response);
                            return;
                        }
                        // The orders are parsed from the sent JSON, not from the response, so
                        // their ids match the receipt rows stored for them.
                        BillingService.PurchaseStateChanged origin = BillingService.PurchaseStateChanged.parse(json);
                        if (code != -3) {
                            PurchaseDatabase db = new PurchaseDatabase(mContext);
                            for (BillingService.PurchaseStateChanged.Order order : origin.orders) {
                                db.markCommitted(order.orderId);
                            }
                            db.close();
                        }
                        listener.onSuccess(origin, code, message);
                    }

                    @Override
                    public void onFailure(int status, HeaderIterator headers, String response) {
                        listener.onFailure(status, headers, response);
                    }
                });
    }
}
