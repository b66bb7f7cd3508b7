package net.talveren.asdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.auth.UserInfoUpdater;

/**
 * The app and user that started the purchase screen, from its intent extras.
 */
public class CallerInfo {
    /**
     * Set only by initialize and static, so the intent read last applies to every caller in the
     * process.
     */
    private static String sAppId;
    private static String sUserId;

    /** @return false when the extra "app_id" is missing or empty */
    public static boolean initialize(Intent intent) {
        sAppId = intent.getStringExtra("app_id");
        sUserId = intent.getStringExtra("user_id");
        // A missing user_id still returns true here; isValidUserId then gives false.
        return !TextUtils.isEmpty(sAppId);
    }

    public static void showIntentError(Activity activity, DialogInterface.OnClickListener listener) {
        // Not cancelable, so the dialog can only be closed with OK, and OK always reaches the
        // listener.
        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(RR.string("gree_alert_error_title"))
                .setMessage(RR.string("gree_billing_intent_error_message"))
                .setPositiveButton(android.R.string.ok, listener).setCancelable(false).show();
    }

    /** True when the caller's user is the signed-in user. */
    public static boolean isValidUserId() {
        String userId = UserInfoUpdater.getUserId();
        // Null on either side gives false, so a missing user_id never matches.
        return userId != null && userId.equals(sUserId);
    }

    public static String getAppId() {
        return sAppId;
    }
}
