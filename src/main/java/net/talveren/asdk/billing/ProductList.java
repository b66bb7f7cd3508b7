package net.talveren.asdk.billing;

import java.util.HashSet;
import java.util.Set;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Titles of the app's products for orders stored without one. Called on the main thread.
 */
public class ProductList {
    private static final String TAG = ProductList.class.getSimpleName();
    /** Product ids whose titles are not stored yet. */
    private static final Set<String> sPending = new HashSet<String>();
    /**
     * True while a request is in flight. Later calls only add their id, and that answer will match
     * it.
     */
    private static boolean sRequesting;

    /**
     * Asks the server for the app's products ({@code {"entry":[{"productId","title"}]}}) and stores
     * the title of each pending id on its orders with PurchaseDatabase.updateProductTitle(productId,
     * title). An id not answered stays pending and is asked again on the next call.
     */
    public static void requestUntilSuccess(String productId) {
        // Added before the in-flight check, so an id asked for during a request is matched against
        // its answer.
        sPending.add(productId);
        if (sRequesting) {
            return;
        }
        sRequesting = true;
        new Request().oauthGree("/product/@app", "get", null, null, false, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int status, HeaderIterator headers, String response) {
                // Cleared first so that a call made after this answer starts a new request.
                sRequesting = false;
                PurchaseDatabase db = new PurchaseDatabase(Core.getInstance().getContext());
                try {
                    JSONArray products = new JSONObject(response).getJSONArray("entry");
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject product = products.getJSONObject(i);
                        // remove is true only for pending ids. Products nobody asked for are
                        // skipped, and each id is written once.
                        if (sPending.remove(product.getString("productId"))) {
                            db.updateProductTitle(product.getString("productId"), product.getString("title"));
                        }
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
                db.close();
            }

            @Override
            public void onFailure(int status, HeaderIterator headers, String response) {
                sRequesting = false;
            }
        });
    }
}
