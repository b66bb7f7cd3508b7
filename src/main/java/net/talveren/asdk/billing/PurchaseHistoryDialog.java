/*
 * Shows a popup web view that either lists the user's past purchases or, when built with an order
 * id, opens a help page with that order's receipt posted to it. In history mode show() loads a
 * bundled HTML template with the app cache directory as base URL. When that page finishes, the web
 * client localizes it and appends the first ten own orders from PurchaseDatabase through
 * JavaScript calls. Later slices come back from the page as see-more commands, and a contact
 * command posts the chosen order's receipt into the same view. The back key walks away from help
 * pages toward the template.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryDialog extends WebViewPopupDialog {
    /**
     * Receives commands from the loaded page: contact-for-deposit posts an order's receipt to the
     * help page, and see-more appends the next slice of the list.
     */
    protected class OnPurchaseHistoryDialogCommandListener extends OnPopupCommandListener {
        protected OnPurchaseHistoryDialogCommandListener() {
            super();
        }

        public void onContactForDeposit(CommandInterface command, JSONObject param) {
            // A command without an id is ignored and records no performance marker.
            if (param.has(CONTACT_FOR_DEPOSIT_KEY_ID)) {
                mManager.recordData(mPerformData, "contact_start");
                try {
                    inquiry(param.getString(CONTACT_FOR_DEPOSIT_KEY_ID));
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
        }

        public void onSeeMore(CommandInterface command, JSONObject param) {
            try {
                // Both values come from the page's see-more state; a missing or non-integer value
                // is only logged and nothing is appended.
                int offset = param.getInt("offset");
                int limit = param.getInt("limit");
                updateList(offset, limit);
            } catch (JSONException e) {
                GLog.e(TAG, e.getMessage());
            }
        }
    }

    private class PurchaseHistoryDialogWebViewClient extends PopupDialogWebViewClient {
        /**
         * Holds the first dontResend message received, which only marks that one resubmission has
         * already been allowed.
         */
        private Message mDontResend;

        public PurchaseHistoryDialogWebViewClient(Context context) {
            super(context);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the template, loaded with mCacheDir as base URL, triggers setup and the first
            // list slice; help pages and other URLs skip it.
            if (url.startsWith(mCacheDir)) {
                setupHistoryPage();
                updateList(0, 10);
                // Without an order id the view stays invisible from construction until the history
                // page has loaded, so the bare template is never shown.
                mWebView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Empty, so a URL reaching this hook takes no action in this dialog.
         */
        protected void onDialogClose(String url) {
        }

        /**
         * Resubmission is allowed once: the first time the resend message is sent and dontResend is
         * kept; once one is kept, each later time dontResend is sent instead.
         */
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (mDontResend != null) {
                dontResend.sendToTarget();
            } else {
                mDontResend = dontResend;
                if (resend != null) {
                    resend.sendToTarget();
                }
            }
        }
    }

    /**
     * Sent as rnt_type in every receipt post built by getPostData.
     */
    private static final String GREE_IAP_RNT_TYPE = "6,69";
    private static final String CONTACT_FOR_DEPOSIT_KEY_ID = "id";
    private static final String TAG = PurchaseHistoryDialog.class.getSimpleName();

    /**
     * Event codes returned by getOpenedEvent and getClosedEvent.
     */
    public static final int OPENED = 0;
    public static final int CLOSED = 1;

    private PurchaseHistoryDialogWebViewClient mWebViewClient;
    private GreeWebView mWebView;
    private final String mCacheDir;
    /**
     * Null in history mode; when set, the dialog is in contact mode for this order.
     */
    private String mOrderId;

    public PurchaseHistoryDialog(Context context, String orderId) {
        super(context);

        mPerformData = mManager.createData(PerformanceIndexMap.PerformanceFlowIndex.PAYMENT_HISTORY);
        mWebView = getWebView();
        mWebView.addNewListener(new OnPurchaseHistoryDialogCommandListener());
        mCacheDir = "file://" + context.getCacheDir().getAbsolutePath() + "/";
        mWebView.setVisibility(orderId == null ? View.INVISIBLE : View.VISIBLE);
        setTitleType(2);
        if (orderId != null) {
            setTitle(context.getString(RR.string("gree_billing_contact_title")));
            setRequestType(2);
            mOrderId = orderId;
            // The receipt post data is built here from the order's database row, before the dialog
            // is shown.
            setPostData(getPostData(orderId));
        } else {
            setTitle(context.getString(RR.string("gree_billing_history_title")));
        }
    }

    protected void createWebViewClient() {
        mWebViewClient = new PurchaseHistoryDialogWebViewClient(getContext());
    }

    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    protected int getOpenedEvent() {
        return OPENED;
    }

    protected int getClosedEvent() {
        return CLOSED;
    }

    protected String getEndPoint() {
        // Null in history mode, where show() loads the template itself; otherwise the help URL
        // that receipts are posted to.
        return mOrderId == null ? null : BillingUrl.getHelpUrl();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // From a page reached off the template, back heads toward the template; on the
            // template, or with no history, it closes the dialog.
            if (mWebView.canGoBack() && !isDisplayingHistoryPage()) {
                // An index above 1 means at least two entries precede the current page, so one
                // step back may still land on a help page; if it does, stay there.
                if (1 < mWebView.copyBackForwardList().getCurrentIndex()) {
                    mWebView.goBack();
                    if (!isDisplayingHistoryPage())
                        return result;
                }
                // Reloading the template instead of going back runs setup and the first slice
                // again through onPageFinished, and clearing history leaves the next back press to
                // close the dialog.
                loadHistoryPage();
                mWebView.clearHistory();
            } else {
                dismiss();
            }
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    private boolean isDisplayingHistoryPage() {
        // The history template is recognised by the about:blank URL the WebView reports for it.
        return mWebView.getUrl().equals("about:blank");
    }

    @Override
    public void show() {
        super.show();
        // Only history mode loads the template here; contact mode relies on the post data set in
        // the constructor.
        if (mOrderId == null) {
            mManager.recordData(mPerformData, "history_start");
            loadHistoryPage();
        }
    }

    private void loadHistoryPage() {
        mWebView.loadDataWithBaseURL(mCacheDir, BillingResource.getInstance().getHistoryData(), "text/html", "utf-8", null);
    }

    private void setupHistoryPage() {
        String js;
        // Collation texts are sent empty; the two calls run in order, so localize fills the texts
        // and then hideCollation hides that section.
        js = "javascript:localize({" + "'collation-message':'" + ""
                + "','collation-button':'" + ""
                + "','sub-title':'" + getContext().getString(RR.string("gree_billing_history_subtitle")) + "'"
                + ",'sub-message':'" + getContext().getString(RR.string("gree_billing_history_description")) + "'"
                + ",'see-more-message':'" + getContext().getString(RR.string("gree_billing_history_see_more")) + "'"
                + ",'see-more-loading-message':'" + getContext().getString(RR.string("gree_billing_history_see_more_loading_message")) + "'" + ",})";
        mWebView.loadUrl(js);
        mWebView.loadUrl("javascript:hideCollation()");
    }

    private void updateList(int offset, int limit) {
        int myOrderCount = 0;
        PurchaseDatabase purchaseDatabase = new PurchaseDatabase(getContext());
        // Rows come in timestamp order; columns 0 to 4 are passed to appendItem as id, product id,
        // title, status and timestamp.
        Cursor cursor = purchaseDatabase.queryAllOrderHistoryItemOrderByTimeStamp();

        if (cursor != null) {
            // offset only advances when an item is appended, so the loop stops after limit items
            // or at the end of the cursor.
            int targetLimit = offset + limit;
            // Only the user's own orders are counted; those before the offset are skipped
            while (offset < targetLimit && cursor.moveToNext()) {
                String orderId = cursor.getString(0);
                Cursor jsonCursor = purchaseDatabase.queryJSONRow(orderId);
                if (jsonCursor != null) {
                    jsonCursor.moveToFirst();
                    // Ownership is decided from the order's stored JSON, column 1 of its JSON row.
                    if (PurchaseDatabase.isMyOrder(orderId, jsonCursor.getString(1))) {
                        ++myOrderCount;
                        // myOrderCount counts matching orders from the start, so orders before
                        // the requested offset are counted but not shown; e.g. with offset 10 and
                        // limit 10, matches 11 to 20 are shown.
                        if (offset < myOrderCount) {
                            ++offset;
                            appendItem(cursor.getString(0), cursor.getString(1),
                                    cursor.getString(2), cursor.getString(3),
                                    cursor.getLong(4));
                        }
                    }
                    jsonCursor.close();
                }
            }
            // hasNext only checks that another row exists after the last one read, not whether it
            // is an own order.
            boolean hasNext = cursor.moveToNext();
            cursor.close();

            // The page gets the advanced offset, e.g. 10 after a first slice of ten, to send back
            // with its next see-more command.
            String js = String.format(Locale.US, "javascript:updateSeeMore(%d, %d, %s)", offset, limit, hasNext);
            mWebView.loadUrl(js);
        }
        purchaseDatabase.close();

        // Runs for any call that matched no own order, whatever the offset, and replaces the whole
        // container contents.
        if (myOrderCount == 0) {
            addNoHistoryDescription();
        }
    }

    private void addNoHistoryDescription() {
        String js;
        js = "javascript:document.getElementById(\"container\").innerHTML=\"<div class='list-item more center'>"
                + getContext().getString(RR.string("gree_billing_history_no_history")) + "</div>\";";
        mWebView.loadUrl(js);
    }

    private void appendItem(String id, String productId, String title, String status, long timestamp) {
        String js;
        // The date uses the device's default locale and time zone.
        DateFormat df = DateFormat.getDateTimeInstance();
        Date purchaseDate = new Date(timestamp);
        String date = df.format(purchaseDate);
        // An empty title falls back to the product id, and ProductList.requestUntilSuccess is
        // called for that product.
        if (TextUtils.isEmpty(title)) {
            title = productId;
            ProductList.requestUntilSuccess(productId);
        }
        js = "javascript:appendItem({'id':'" + escapeJs(id) + "','title':'" + escapeJs(title) + "'"
                + ",'status':'" + escapeJs(status) + "'"
                + ",'date':'" + date + "'"
                + ",'button-title':'" + getContext().getString(RR.string("gree_billing_history_button_title")) + "'"
                + "})";
        mWebView.loadUrl(js);
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the ones added before quotes are not doubled again;
        // e.g. a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void reloadHistoryPage() {
        // Only reloads when the template is current, so a help page being viewed is not replaced.
        if (isDisplayingHistoryPage()) {
            loadHistoryPage();
        }
    }

    private void inquiry(String orderId) {
        // Posts into the same WebView, replacing the list; back then returns through onKeyUp.
        mWebView.postUrl(BillingUrl.getHelpUrl(), getPostData(orderId).getBytes());
    }

    private String getPostData(String orderId) {
        String json;
        String signature;
        PurchaseDatabase db = new PurchaseDatabase(getContext());
        Cursor cursor = db.queryJSONRow(orderId);
        // Expects a JSON row for the order; column 1 holds the receipt JSON and column 2 its
        // signature.
        cursor.moveToFirst();

        json = cursor.getString(1);
        signature = cursor.getString(2);
        cursor.close();
        db.close();

        Gson gson = new Gson();
        // The receipt is serialized with Gson, then URL-encoded into the payment_receiptdata form
        // field.
        String receiptData = gson.toJson(new ReceiptData(orderId, json, signature));
        String postData = "rnt_type=" + GREE_IAP_RNT_TYPE;
        postData += "&payment_receiptdata=" + URLEncoder.encode(receiptData);

        return postData;
    }
}
