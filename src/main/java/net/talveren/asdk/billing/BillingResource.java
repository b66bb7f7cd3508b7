/*
 * Singleton that reads purchase_history.html from the assets into a string the first time it is
 * asked for, and keeps it.
 */
package net.talveren.asdk.billing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;

/**
 * The billing screens' local pages, read once from the assets.
 */
public class BillingResource {
    private static final String TAG = BillingResource.class.getSimpleName();
    private static final BillingResource sInstance = new BillingResource();

    private String mHistoryData;

    public static BillingResource getInstance() {
        return sInstance;
    }

    /** The purchase history page (assets/purchase_history.html). */
    public String getHistoryData() {
        // The string is kept only after a successful read; if opening fails, the error is logged,
        // null is returned and the next call tries again.
        if (mHistoryData == null) {
            try (InputStream in = Core.getInstance().getContext().getAssets().open("purchase_history.html")) {
                // The "\\A" delimiter matches only at the start of the input, so next() returns
                // the whole stream as one token; an empty file makes next() throw
                // NoSuchElementException.
                mHistoryData = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
        return mHistoryData;
    }
}
