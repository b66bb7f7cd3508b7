/*
 * Static relay from billing code to the one registered purchase observer. register replaces any
 * earlier observer and unregister drops whichever one is set. Each event method forwards to the
 * observer when present, so events that arrive with no observer are lost, not queued.
 */
package net.talveren.asdk.billing;

/**
 * Passes billing events to the registered purchase screen; nothing happens when none is registered.
 */
public class BillingResponseHandler {
    /**
     * One observer at a time, shared by every caller; unregister clears it whoever registered it.
     */
    private static PurchaseActivity.PurchaseObserver sObserver;

    public static void register(PurchaseActivity.PurchaseObserver observer) {
        sObserver = observer;
    }

    public static void unregister() {
        sObserver = null;
    }

    public static void startPurchaseRequest() {
        if (sObserver != null) {
            sObserver.onRequestPurchaseStarted();
        }
    }

    public static void abortPurchaseRequest() {
        if (sObserver != null) {
            sObserver.onRequestPurchaseAborted();
        }
    }

    static void onBillingSupported(BillingReceiver.ResponseCode code) {
        if (sObserver != null) {
            sObserver.onBillingSupported(code);
        }
    }

    /** A market answer to a request: a cancel aborts the purchase, any other failure is a connection error. */
    static void onResponseCode(BillingReceiver.ResponseCode code) {
        // For example, RESULT_USER_CANCELED gives onRequestPurchaseAborted, RESULT_OK does
        // nothing, and RESULT_ITEM_UNAVAILABLE gives onConnectionError.
        if (code == BillingReceiver.ResponseCode.RESULT_USER_CANCELED) {
            abortPurchaseRequest();
        } else if (code != BillingReceiver.ResponseCode.RESULT_OK) {
            onConnectionError();
        }
    }

    static void onConnectionError() {
        if (sObserver != null) {
            sObserver.onConnectionError();
        }
    }

    public static void onRequestPurchaseCompleted(String productId,
            BillingService.PurchaseState state, String results) {
        if (sObserver != null) {
            sObserver.onRequestPurchaseCompleted(productId, state, results);
        }
    }

    static void onSystemError() {
        if (sObserver != null) {
            sObserver.onSystemError();
        }
    }
}
