/*
 * Passes sendRequest dialog results from messages to a single listener, running on the handler's
 * looper thread.
 */
package net.talveren.asdk.core.ui;

import android.os.Handler;
import android.os.Message;

/**
 * sendRequest時に使用されるイベントを拾うためのハンドラです
 * 
 */
public class RequestDialogHandler extends Handler {

	public static interface OnRequestDialogListener {
		/**
		 * @fn onAction
		 *     sendRequestダイアログ動作における成功、キャンセル
		 * @param(action)
		 *     1 - 成功
		 *     2 - キャンセル
		 * @param(data)
		 *     メッセージのデータ
		 */
	    public void onAction(int action, Object data);
	}

    private OnRequestDialogListener mRequestDialogListener = null;

	@Override
	public void handleMessage(Message message) {
		// what 1 means success and 2 means cancel, and both are forwarded with message.obj; other
		// codes, and any message received before a listener is set, are ignored.
		switch (message.what) {
		case 1:
			if (mRequestDialogListener != null)
				mRequestDialogListener.onAction(
						1, message.obj);
			break;
		case 2:
			if (mRequestDialogListener != null)
				mRequestDialogListener.onAction(
						2, message.obj);
			break;
		default:
			break;
		}
	}

	/**
	 * Request Dialog のイベントを設定します。
	 *
	 * @param requestDialogListener OnRequestDialogListener
	 */
	public void setOnRequestDialogListener(OnRequestDialogListener requestDialogListener) {
		// Replaces any earlier listener, and passing null stops delivery.
		mRequestDialogListener = requestDialogListener;
	}
}
