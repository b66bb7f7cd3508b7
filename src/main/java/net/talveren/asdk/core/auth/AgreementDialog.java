package net.talveren.asdk.core.auth;

import android.content.Context;
import android.content.DialogInterface;

import net.talveren.asdk.core.tou.TermsOfUseDialog;
import net.talveren.asdk.core.util.Util;

/**
 * Shows the terms of use from any thread: a {@link TermsOfUseDialog} is shown on the UI thread and
 * its dismiss is passed on.
 */
public class AgreementDialog {
	/**
	 * Volatile: set on the caller's thread, read on the UI thread.
	 */
	private volatile DialogInterface.OnDismissListener mListener;

	public AgreementDialog(final Context context, final String url) {
		// Returns before the dialog exists. A dismiss that comes before setOnDismissListener goes
		// unheard.
		Util.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TermsOfUseDialog dialog = new TermsOfUseDialog(context, url);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// With no listener set, the dismiss is dropped.
						if (mListener != null) {
							mListener.onDismiss(dialog);
						}
					}
				});
				dialog.show();
			}
		});
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mListener = listener;
	}
}
