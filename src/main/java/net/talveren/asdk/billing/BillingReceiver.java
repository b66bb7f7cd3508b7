package net.talveren.asdk.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the market's broadcasts (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED) and hands
 * each to a BillingService.
 */
public class BillingReceiver extends BroadcastReceiver {

    /** The market's response codes, 0 to 6 in this order. */
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

        /** An unknown code counts as RESULT_ERROR. */
        public static ResponseCode valueOf(int code) {
            // The enum order must match the codes. Negative codes, or codes of 7 and above, give
            // RESULT_ERROR.
            return code >= 0 && code < values().length ? values()[code] : RESULT_ERROR;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh service for each broadcast. The system never starts it, so it gets its context
        // through setContext.
        BillingService service = new BillingService();
        // A receiver's own context may not bind services.
        service.setContext(context.getApplicationContext());
        service.handleCommand(intent);
    }
}
