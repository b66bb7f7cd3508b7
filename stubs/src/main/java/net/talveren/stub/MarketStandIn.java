/*
 * STAND-IN: the market's billing service, in-process, for the tests. It answers every request with
 * RESULT_OK and never takes payment by itself: a REQUEST_PURCHASE ends as RESULT_USER_CANCELED
 * unless the test's own call pay(true) makes it pay. A paid order is notified (IN_APP_NOTIFY) and
 * its JSON, which this stand-in builds, is sent on GET_PURCHASE_INFORMATION (PURCHASE_STATE_CHANGED).
 */
package net.talveren.stub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketStandIn extends IMarketBillingService.Stub {
	/** The notification ids confirmed by CONFIRM_NOTIFICATIONS. */
	public final List<String> confirmed = new ArrayList<String>();
	private final Context mContext;
	private final Map<String, JSONObject> mNotified = new HashMap<String, JSONObject>();
	private boolean mPay;
	private long mLastId;

	public MarketStandIn(Context context) {
		mContext = context;
	}

	/** Only a test calls this: true makes the following purchases paid. */
	public void pay(boolean pay) {
		mPay = pay;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		long id = ++mLastId;
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", id);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				String item = request.getString("ITEM_ID");
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item))
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE));
				// Sent at once, inside the request and before the purchase intent is launched; the
				// market sends this only after the user checks out.
				broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", id)
						.putExtra("response_code", mPay ? 0 : 1));
				if (mPay) {
					String notificationId = "notify-" + id;
					mNotified.put(notificationId, new JSONObject().put("notificationId", notificationId)
							.put("orderId", "order-" + id).put("packageName", mContext.getPackageName())
							.put("productId", item).put("purchaseTime", System.currentTimeMillis())
							.put("purchaseState", 0).put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
					broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
							.putExtra("notification_id", notificationId));
				}
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
					if (mNotified.containsKey(notificationId)) {
						orders.put(mNotified.get(notificationId));
					}
				}
				String json = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
				broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("inapp_signed_data", json).putExtra("inapp_signature", sign(json)));
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
					mNotified.remove(notificationId);
					confirmed.add(notificationId);
				}
			}
		} catch (JSONException e) {
			response.putInt("RESPONSE_CODE", 6);
		}
		return response;
	}

	private void broadcast(Intent intent) {
		mContext.sendBroadcast(intent.setPackage(mContext.getPackageName()));
	}

	/** The stand-in has no market key: its signature is the JSON's SHA-256 digest. */
	private static String sign(String json) {
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes()), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
