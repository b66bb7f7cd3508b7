/*
 * Stores market orders and their receipts in a local SQLite file, and both tables are keyed by
 * order id. insertOrder writes an order with an uncommitted receipt, markCommitted flags the
 * receipt once the server accepts it, and updateProductTitle fills in titles later. The query
 * methods read the uncommitted receipts and the order history. Each instance opens the database
 * when it is constructed and is released through close.
 */
package net.talveren.asdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.auth.UserInfoUpdater;

/**
 * The market's orders (id, product, title, status, purchase time) and their receipts (signed JSON,
 * signature, whether committed to the server).
 */
public class PurchaseDatabase {
    private static final String ORDERS = "orders";
    private static final String RECEIPTS = "receipts";
    /**
     * The column order matches the indices that getUncompletedReceipt reads.
     */
    private static final String[] RECEIPT_COLUMNS = { "_id", "json", "signature" };

    private final SQLiteOpenHelper mHelper;
    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mHelper = new SQLiteOpenHelper(context, "purchase.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + ORDERS + " (_id TEXT PRIMARY KEY, productId TEXT, title TEXT,"
                        + " status TEXT, purchaseTime INTEGER)");
                db.execSQL("CREATE TABLE " + RECEIPTS + " (_id TEXT PRIMARY KEY, json TEXT, signature TEXT,"
                        + " committed INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening the database here runs onCreate, which creates both tables on first use.
        mDb = mHelper.getWritableDatabase();
    }

    public void close() {
        mHelper.close();
    }

    /** Stores the order and its receipt, not yet committed. */
    public void insertOrder(BillingService.PurchaseStateChanged.Order order, String json, String signature) {
        ContentValues values = new ContentValues();
        values.put("_id", order.orderId);
        values.put("productId", order.productId);
        values.put("status", order.getPurchaseState().name());
        values.put("purchaseTime", order.purchaseTime);
        // replace removes any row with the same order id before inserting. A repeated order
        // therefore resets committed to 0 and, because no title is given, leaves the title null
        // until updateProductTitle sets it.
        mDb.replace(ORDERS, null, values);
        values = new ContentValues();
        values.put("_id", order.orderId);
        values.put("json", json);
        values.put("signature", signature);
        // committed is stored as the integer 0 or 1, and the queries below filter on committed =
        // 0.
        values.put("committed", 0);
        mDb.replace(RECEIPTS, null, values);
    }

    public void markCommitted(String orderId) {
        ContentValues values = new ContentValues();
        values.put("committed", 1);
        // An order id with no receipt row updates nothing.
        mDb.update(RECEIPTS, values, "_id = ?", new String[] { orderId });
    }

    /** Sets the title of the product's orders. */
    public void updateProductTitle(String productId, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Every order of that product stored so far gets the title; orders inserted afterwards
        // arrive with a null title.
        mDb.update(ORDERS, values, "productId = ?", new String[] { productId });
    }

    public boolean hasUncompletedOrder() {
        return DatabaseUtils.queryNumEntries(mDb, RECEIPTS, "committed = 0") > 0;
    }

    /** @return the uncommitted receipts, or null when there are none */
    public List<ReceiptData> getUncompletedReceipt() {
        // The list stays null until the first row is read, so an empty result yields null rather
        // than an empty list.
        List<ReceiptData> receipts = null;
        Cursor cursor = mDb.query(RECEIPTS, RECEIPT_COLUMNS, "committed = 0", null, null, null, null);
        while (cursor.moveToNext()) {
            if (receipts == null) {
                receipts = new ArrayList<ReceiptData>();
            }
            receipts.add(new ReceiptData(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return receipts;
    }

    /** Columns: 0 order id, 1 product id, 2 title, 3 status, 4 purchase time; newest first. */
    public Cursor queryAllOrderHistoryItemOrderByTimeStamp() {
        // The caller owns the returned cursor and closes it.
        return mDb.query(ORDERS, new String[] { "_id", "productId", "title", "status", "purchaseTime" },
                null, null, null, null, "purchaseTime DESC");
    }

    /** Columns: 0 order id, 1 signed JSON, 2 signature. */
    public Cursor queryJSONRow(String orderId) {
        // Because _id is the primary key, the cursor holds at most one row.
        return mDb.query(RECEIPTS, RECEIPT_COLUMNS, "_id = ?", new String[] { orderId }, null, null, null);
    }

    /** True when the order's developerPayload in the signed JSON is the signed-in user's id. */
    public static boolean isMyOrder(String orderId, String json) {
        String userId = UserInfoUpdater.getUserId();
        // Parses the whole signed JSON but checks only the order whose id matches. Other orders in
        // the same receipt do not affect the answer.
        for (BillingService.PurchaseStateChanged.Order order : BillingService.PurchaseStateChanged.parse(json).orders) {
            if (order.orderId.equals(orderId)) {
                return userId != null && userId.equals(order.developerPayload);
            }
        }
        // An order id that does not appear in the JSON counts as not the user's order.
        return false;
    }
}
