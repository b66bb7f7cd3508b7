/*
 * Client of the market's billing service. send queues requests built by makeRequest and binds
 * once; onServiceConnected sends the queue in order, routes each reply by its request name, then
 * unbinds. handleCommand takes the market's broadcasts from BillingReceiver: it maps response
 * codes to events, fetches purchase information for an in-app notify, or stores changed orders and
 * commits them to the server. Results reach screens only through BillingResponseHandler. The queue
 * and binding state belong to each instance, and BillingReceiver makes a new instance for every
 * broadcast.
 */
package net.talveren.asdk.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HeaderIterator;

import net.talveren.asdk.billing.request.BillingServiceInvoker;
import net.talveren.asdk.core.GLog;

/**
 * Talks to the market's billing service: requests are queued, sent once the market is bound, and
 * the binding is released when the queue is empty. Also handles the market's broadcasts.
 */
public class BillingService extends Service implements ServiceConnection {
    private static final String TAG = BillingService.class.getSimpleName();

    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }

    /** The market's signed JSON; Gson reads it by these names. */
    public static class PurchaseStateChanged {
        public long nonce;
        public List<Order> orders;

        public static class Order {
            public String notificationId;
            public String orderId;
            public String productId;
            public int purchaseState;
            public long purchaseTime;
            public String developerPayload;

            public PurchaseState getPurchaseState() {
                // purchaseState indexes the enum, so 0 is PURCHASED, 1 CANCELED and 2 REFUNDED;
                // any other value throws ArrayIndexOutOfBoundsException.
                return PurchaseState.values()[purchaseState];
            }
        }

        static PurchaseStateChanged parse(String json) {
            return new Gson().fromJson(json, PurchaseStateChanged.class);
        }
    }

    /**
     * Requests waiting for the binding, in send order; flush sends them front first.
     */
    private final List<Bundle> mPending = new ArrayList<Bundle>();
    private IMarketBillingService mService;
    /**
     * True from a successful bindService until release; keeps send from binding again while a
     * connection is pending or open.
     */
    private boolean mBound;

    public void setContext(Context context) {
        // Gives an instance made with new a base context, which getPackageName and bindService
        // need; ContextWrapper allows this only once per instance.
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients do not bind to this service; null refuses any binding.
        return null;
    }

    /** A request to the market with the common keys. */
    public Bundle makeRequest(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", getPackageName());
        return request;
    }

    /** Queues the request; false when the market cannot be bound. */
    public boolean send(Bundle request) {
        // The request is queued even when binding fails, so it stays in mPending after a false
        // return and goes out with the next successful bind.
        mPending.add(request);
        if (!mBound) {
            mBound = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND")
                    .setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
        }
        return mBound;
    }

    /** Unbinds the market if bound. */
    void release() {
        if (mBound) {
            // Cleared before unbinding, so a later send sees the service unbound and binds again.
            mBound = false;
            mService = null;
            unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        mService = IMarketBillingService.Stub.asInterface(binder);
        flush();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    private void flush() {
        // sendBillingRequest answers each request synchronously; a RemoteException is reported as
        // a connection error and the loop moves on to the rest of the queue.
        while (!mPending.isEmpty()) {
            Bundle request = mPending.remove(0);
            try {
                onResponse(request.getString("BILLING_REQUEST"), mService.sendBillingRequest(request));
            } catch (RemoteException e) {
                GLog.printStackTrace(TAG, e);
                BillingResponseHandler.onConnectionError();
            }
        }
        // Unbinds as soon as the queue is empty; requests queued later bind again.
        release();
    }

    private void onResponse(String method, Bundle response) {
        // A missing RESPONSE_CODE defaults to 6, RESULT_ERROR, and valueOf also maps codes outside
        // 0 to 6 to RESULT_ERROR.
        BillingReceiver.ResponseCode code = BillingReceiver.ResponseCode.valueOf(response.getInt("RESPONSE_CODE", 6));
        GLog.d(TAG, method + ": " + code);
        // Only CHECK_BILLING_SUPPORTED and REQUEST_PURCHASE replies are acted on; any other
        // request's reply is only logged.
        if (method.equals("CHECK_BILLING_SUPPORTED")) {
            BillingResponseHandler.onBillingSupported(code);
        } else if (method.equals("REQUEST_PURCHASE")) {
            // onResponseCode turns a user cancel into an aborted purchase and any other failure
            // into a connection error.
            if (code != BillingReceiver.ResponseCode.RESULT_OK) {
                BillingResponseHandler.onResponseCode(code);
                return;
            }
            // The market's checkout screen.
            try {
                // The PendingIntent is sent with this service as context and no fill-in intent.
                response.<PendingIntent>getParcelable("PURCHASE_INTENT").send(this, 0, null);
            } catch (PendingIntent.CanceledException e) {
                GLog.printStackTrace(TAG, e);
                BillingResponseHandler.onConnectionError();
            }
        }
    }

    /** Handles a market broadcast that BillingReceiver passes on. */
    void handleCommand(Intent intent) {
        String action = intent.getAction();
        if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            BillingResponseHandler.onResponseCode(BillingReceiver.ResponseCode.valueOf(
                    intent.getIntExtra("response_code", 6)));
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            Bundle request = makeRequest("GET_PURCHASE_INFORMATION");
            // A fresh random nonce for each fetch of purchase information.
            request.putLong("NONCE", new SecureRandom().nextLong());
            // Each fetch asks about the one notification id carried by the broadcast.
            request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
            send(request);
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            purchaseStateChanged(intent.getStringExtra("inapp_signed_data"),
                    intent.getStringExtra("inapp_signature"));
        }
    }

    /** Stores the orders with their receipt, uncommitted, then commits them to the server. */
    private void purchaseStateChanged(String json, String signature) {
        // Orders are stored before the commit request, so they stay stored even if the commit
        // fails.
        PurchaseDatabase db = new PurchaseDatabase(this);
        for (PurchaseStateChanged.Order order : PurchaseStateChanged.parse(json).orders) {
            db.insertOrder(order, json, signature);
        }
        db.close();
        // A server code of -3 reports a system error. Any other code confirms the notifications
        // with the market, using the parsed origin and the message. A network failure reports a
        // connection error and confirms nothing.
        new Commit(this).request(json, signature, new Commit.CommitListener() {
            @Override
            public void onSuccess(PurchaseStateChanged origin, int code, String message) {
                if (code == -3) {
                    BillingResponseHandler.onSystemError();
                } else {
                    BillingServiceInvoker.confirmNotifications(BillingService.this, 0, origin, message);
                }
            }

            @Override
            public void onFailure(int status, HeaderIterator headers, String response) {
                BillingResponseHandler.onConnectionError();
            }
        });
    }
}
