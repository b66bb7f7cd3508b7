/*
 * Passes the optional order id from the launching intent to the dialog, and the dialog's dismiss
 * listener ends the activity. The reload receiver is tied to the activity's lifetime: it is
 * registered in onCreate after the dialog exists and removed in onDestroy. To reach it, a
 * broadcast needs action SEND with the data type GREEApp/Reload.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/**
 * Hosts the purchase history dialog (or, with an order id, the contact form for that order) and
 * finishes when it closes. A purchase elsewhere ({@code GREEApp/Reload}) reloads the history.
 */
public class PurchaseHistoryActivity extends Activity {
    private static final String EXTRA_ORDER_ID = "order_id";

    private PurchaseHistoryDialog mDialog;
    private final BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDialog.reloadHistoryPage();
        }
    };

    public static void launch(Activity activity) {
        launch(activity, null);
    }

    public static void launch(Activity activity, String orderId) {
        // A null order id is still put as an extra, and getStringExtra then returns null, so the
        // dialog shows the history.
        activity.startActivity(new Intent(activity, PurchaseHistoryActivity.class).putExtra(EXTRA_ORDER_ID, orderId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created before the receiver is registered, so onReceive never finds
        // mDialog null.
        mDialog = new PurchaseHistoryDialog(this, getIntent().getStringExtra(EXTRA_ORDER_ID));
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        mDialog.show();
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "GREEApp/Reload");
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReloadReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReloadReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReloadReceiver);
        super.onDestroy();
    }
}
