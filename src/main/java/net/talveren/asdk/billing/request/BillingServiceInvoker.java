package net.talveren.asdk.billing.request;

import android.os.Bundle;

import net.talveren.asdk.billing.BillingResponseHandler;
import net.talveren.asdk.billing.BillingService;
import net.talveren.asdk.billing.BillingService.PurchaseStateChanged;

/**
 * Requests to the market that follow a committed purchase.
 */
public class BillingServiceInvoker {

    /**
     * Confirms the origin's notifications to the market and reports its orders as completed, with
     * the server's message as their results. startId is the request's start id (0 outside a
     * started service).
     */
    public static void confirmNotifications(BillingService service, int startId,
            PurchaseStateChanged origin, String message) {
        // One notification id per order, in list order. An order list with no entries still sends
        // an empty array.
        String[] ids = new String[origin.orders.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = origin.orders.get(i).notificationId;
        }
        Bundle request = service.makeRequest("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", ids);
        // The result of send is ignored; completion is reported whether or not the market was
        // reached.
        service.send(request);
        // Every order is reported with the same server message.
        for (PurchaseStateChanged.Order order : origin.orders) {
            BillingResponseHandler.onRequestPurchaseCompleted(order.productId,
                    order.getPurchaseState(), message);
        }
    }
}
