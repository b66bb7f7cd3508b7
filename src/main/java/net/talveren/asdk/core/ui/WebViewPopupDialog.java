package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.util.Scheme;

/**
 * A dialog showing one web page under an optional title bar with a close button. Opening and
 * closing send the subclass's events to the handler given with {@link #setHandler(Handler)}.
 */
public abstract class WebViewPopupDialog extends Dialog {
	protected IPerformanceManager mManager;
	protected PerformanceData mPerformData;
	protected IAuthorizer mAuthorizer;

	private final GreeWebView mWebView;
	private final TextView mTitle;
	private final ImageButton mDismissButton;
	private Handler mHandler;
	private int mRequestType;
	private String mPostData;

	public WebViewPopupDialog(Context context) {
		super(context);
		// This must precede setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mManager = Injector.getInstance(IPerformanceManager.class);
		mAuthorizer = Injector.getInstance(IAuthorizer.class);

		LinearLayout bar = new LinearLayout(context);
		mTitle = new TextView(context);
		// Width 0 with weight 1 gives the title all the width the button leaves.
		bar.addView(mTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mDismissButton = new ImageButton(context);
		mDismissButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		mDismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		bar.addView(mDismissButton);
		mWebView = new GreeWebView(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(bar);
		layout.addView(mWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setContentView(layout);

		// Runs from this constructor, before any subclass field initializers, so
		// createWebViewClient may rely only on what this class has set.
		createWebViewClient();
		mWebView.setWebViewClient(getWebViewClient());
	}

	public GreeWebView getWebView() {
		return mWebView;
	}

	/** Shows or hides the close button. */
	public void switchDismissButton(boolean show) {
		mDismissButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** 0: no title; anything else shows the title. */
	public void setTitleType(int type) {
		mTitle.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	/** 2: the end point is POSTed with the post data; anything else loads it with GET. */
	public void setRequestType(int type) {
		mRequestType = type;
	}

	public void setPostData(String postData) {
		mPostData = postData;
	}

	/** The handler that gets the opened and closed events. */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void show() {
		super.show();
		// The page is loaded on every show(), so showing the dialog again reloads it.
		String endPoint = getEndPoint();
		if (endPoint != null) {
			if (mRequestType == 2) {
				mWebView.postUrl(endPoint, mPostData.getBytes());
			} else {
				mWebView.loadUrl(endPoint);
			}
		}
		// The opened event is sent even when there is no end point.
		sendEvent(getOpenedEvent());
	}

	@Override
	protected void onStop() {
		// Dismissing stops the dialog, so the closed event follows every dismiss, whether from the
		// close button or the close URL.
		super.onStop();
		sendEvent(getClosedEvent());
	}

	private void sendEvent(int event) {
		// Without a handler, the events are dropped.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(event);
		}
	}

	/** Makes the client that {@link #getWebViewClient()} returns; called by the constructor. */
	protected abstract void createWebViewClient();

	protected abstract PopupDialogWebViewClient getWebViewClient();

	protected abstract int getOpenedEvent();

	protected abstract int getClosedEvent();

	/** The page loaded by show(), or null for none. */
	protected abstract String getEndPoint();

	/** Closes the dialog on the app's {@code ://close} URL. */
	protected abstract class PopupDialogWebViewClient extends WebViewClient {
		public PopupDialogWebViewClient(Context context) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(Scheme.getAppScheme() + "://close")) {
				dismiss();
				onDialogClose(url);
				return true;
			}
			// Every other URL loads in the view.
			return false;
		}

		protected abstract void onDialogClose(String url);
	}

	/** The base of the listeners of the page's commands (see {@link CommandInterface}). */
	protected class OnPopupCommandListener {
	}
}
