/*
 * Shows the terms of use in a popup web view that the back key cannot close. Its web view client
 * watches for the application's agree-callback URL. On a match, it stores the agreed version from
 * the query under the key LatestTermsOfUse reads, then dismisses the dialog. Every other URL is
 * handed to the parent client.
 */
package net.talveren.asdk.core.tou;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.CoreData;

public class TermsOfUseDialog extends WebViewPopupDialog {

	public static final int OPENED = 0;
	public static final int CLOSED = 1;

	private PopupDialogWebViewClient mWebViewClient;
	private String mEndPoint;

	public TermsOfUseDialog(Context context, String endPoint) {
		super(context);
		switchDismissButton(false);
		setTitleType(0);
		mEndPoint = endPoint;
	}

	@Override
	protected void createWebViewClient() {
		mWebViewClient = new TermsOfUseWebViewClient(getContext());
	}

	@Override
	protected PopupDialogWebViewClient getWebViewClient() {
		return mWebViewClient;
	}

	@Override
	protected int getOpenedEvent() {
		return OPENED;
	}

	@Override
	protected int getClosedEvent() {
		return CLOSED;
	}

	@Override
	protected String getEndPoint() {
		return mEndPoint;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so it never reaches the parent and cannot close
		// the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// WebViewPopupDialogのWebViewClient
	protected class TermsOfUseWebViewClient extends PopupDialogWebViewClient {

		public TermsOfUseWebViewClient(Context context) {
			super(context);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldReturn = false;
			String applicationId = CoreData.get("applicationId");
			String format = String
					.format(ConstString.FORMAT_ACTION_RESPONSE_AGREE_TOS,
							applicationId);
			// This is a prefix match, so a query string after the agree URL is allowed.
			if (url.startsWith(format)) {
				shouldReturn = true;
				LocalStorage localStorage = Injector
						.getInstance(LocalStorage.class);
				String version = null;
				try {
					Uri uri = Uri.parse(url);
					version = uri.getQueryParameter("latest_version_agreed");
				} catch (UnsupportedOperationException e) {
					version = null;
				} finally {
					// An empty or missing version leaves the stored value unchanged, but the
					// dialog is still dismissed.
					if (TextUtils.isEmpty(version) == false) {
						localStorage.putString(
								ConstString.GREE_TOS_LATEST_VERSION_AGREED,
								version);
					}
				}
				TermsOfUseDialog.this.dismiss();
			} else {
				shouldReturn = super.shouldOverrideUrlLoading(view, url);
			}
			return shouldReturn;
		}

		@Override
		protected void onDialogClose(String url) {
			// 現在は何もやること無し。
		}

	}

}
