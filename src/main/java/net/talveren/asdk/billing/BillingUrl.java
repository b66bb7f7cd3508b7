package net.talveren.asdk.billing;

import android.net.Uri;

import net.talveren.asdk.core.util.CoreData;

/**
 * The coin shop's pages, from the serverUrl setting.
 */
public class BillingUrl {
    private static String getCoinUrl() {
        // All pages share this prefix, so a serverUrl of S gives S/coin/?action=shop.
        return CoreData.get("serverUrl") + "/coin/?action=";
    }

    public static String getCoinShopUrl() {
        return getCoinUrl() + "shop";
    }

    /** The shop's page after a purchase; "act=google_iab_ok" marks the end of the deposit flow. */
    public static String getPurchaseCompletedUrl(String productId) {
        // productId is encoded, so characters such as & or a space stay inside the value. For
        // example, "a b" becomes "a%20b".
        return getCoinUrl() + "purchase_completed&act=google_iab_ok&product_id=" + Uri.encode(productId);
    }

    /** The contact page that takes a receipt. */
    public static String getHelpUrl() {
        return getCoinUrl() + "contact";
    }
}
