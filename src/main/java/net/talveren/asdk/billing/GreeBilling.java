package net.talveren.asdk.billing;

import android.app.Activity;
import android.os.Bundle;

import net.talveren.asdk.core.auth.UserInfoUpdater;

/**
 * The purchase screen's access to the market, through a BillingService running in its context.
 */
public class GreeBilling {
    /**
     * One service per screen, bound to the activity's context. destroy releases it.
     */
    private final BillingService mService = new BillingService();

    public GreeBilling(Activity activity) {
        mService.setContext(activity);
    }

    public BillingService getService() {
        return mService;
    }

    /** False when the market cannot be bound; its answer arrives as the observer's onBillingSupported. */
    public boolean checkBillingSupported() {
        return mService.send(mService.makeRequest("CHECK_BILLING_SUPPORTED"));
    }

    /** Asks the market to buy the product for the signed-in user. */
    public boolean requestPurchase(String productId) {
        Bundle request = mService.makeRequest("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);
        // PurchaseDatabase.isMyOrder later compares this payload with the signed-in user's id.
        request.putString("DEVELOPER_PAYLOAD", UserInfoUpdater.getUserId());
        return mService.send(request);
    }

    /**
     * Call when the activity goes away, so the service does not outlive it.
     */
    public void destroy() {
        mService.release();
    }
}
