package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import oauth.signpost.exception.OAuthException;

/**
 * Tells the user about a failed OAuth step.
 */
public class OAuthUtil {
	private static final String TAG = OAuthUtil.class.getSimpleName();

	public interface OnCloseOAuthAlertListener {
		void onClose();
	}

	/**
	 * Shows an alert (default texts for null title / message) on an Activity context, else only
	 * logs; the listener (may be null) hears when it closes.
	 */
	public static void handleException(OAuthException e, Context context, String title, String message,
			final OnCloseOAuthAlertListener listener) {
		GLog.printStackTrace(TAG, e);
		// A dialog needs an Activity window. Elsewhere the listener hears the close at once.
		if (!(context instanceof Activity)) {
			if (listener != null) {
				listener.onClose();
			}
			return;
		}
		// An unknown resource name resolves to 0, and getString then throws
		// Resources.NotFoundException.
		new AlertDialog.Builder(context)
				.setTitle(title != null ? title : context.getString(RR.string("gree_oauth_error_title")))
				.setMessage(message != null ? message : context.getString(RR.string("gree_oauth_error_message")))
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (listener != null) {
							listener.onClose();
						}
					}
				}).show();
	}
}
