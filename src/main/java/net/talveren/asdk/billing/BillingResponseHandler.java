package net.talveren.asdk.billing;

/**
 * Passes billing events to the registered purchase screen; nothing happens when none is registered.
 */
public class BillingResponseHandler {
    private static PurchaseActivity.PurchaseObserver sObserver;

    public static synchronized void register(PurchaseActivity.PurchaseObserver observer) {
        sObserver = observer;
    }

    public static synchronized void unregister() {
        sObserver = null;
    }

    public static synchronized void startPurchaseRequest() {
        if (sObserver != null) {
            sObserver.onRequestPurchaseStarted();
        }
    }

    public static synchronized void abortPurchaseRequest() {
        if (sObserver != null) {
            sObserver.onRequestPurchaseAborted();
        }
    }

    static synchronized void onBillingSupported(BillingReceiver.ResponseCode code) {
        if (sObserver != null) {
            sObserver.onBillingSupported(code);
        }
    }

    /** A market answer to a request: a cancel aborts the purchase, any other failure is a connection error. */
    static void onResponseCode(BillingReceiver.ResponseCode code) {
        if (code == BillingReceiver.ResponseCode.RESULT_USER_CANCELED) {
            abortPurchaseRequest();
        } else if (code != BillingReceiver.ResponseCode.RESULT_OK) {
            onConnectionError();
        }
    }

    static synchronized void onConnectionError() {
        if (sObserver != null) {
            sObserver.onConnectionError();
        }
    }

    public static synchronized void onRequestPurchaseCompleted(String productId,
            BillingService.PurchaseState state, String results) {
        if (sObserver != null) {
            sObserver.onRequestPurchaseCompleted(productId, state, results);
        }
    }

    static synchronized void onSystemError() {
        if (sObserver != null) {
            sObserver.onSystemError();
        }
    }
}
