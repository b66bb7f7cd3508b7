/*
 * Passes shareEvent dialog results from messages to a single listener, running on the handler's
 * looper thread.
 */
package net.talveren.asdk.core.ui;

import android.os.Handler;
import android.os.Message;

/**
 * shareEvent時に使用されるイベントを拾うためのハンドラです
 * 
 */
public class ShareDialogHandler extends Handler {

	public static interface OnShareDialogListener {
		/**
		 * @fn onAction
		 *     shareEventダイアログ動作における成功、キャンセル
		 * @param(action)
		 *     1 - 成功
		 *     2 - キャンセル
		 * @param(data)
		 *     メッセージのデータ
		 */
	    public void onAction(int action, Object data);
	}

    private OnShareDialogListener mShareDialogListener = null;

	@Override
	public void handleMessage(Message message) {
		// what 1 means success and 2 means cancel, and both are passed on with message.obj; other
		// codes, and any message that arrives while no listener is set, are dropped.
		switch (message.what) {
		case 1:
			if (mShareDialogListener != null)
				mShareDialogListener.onAction(
						1, message.obj);
			break;
		case 2:
			if (mShareDialogListener != null)
				mShareDialogListener.onAction(
						2, message.obj);
			break;
		default:
			break;
		}
	}

	/**
	 * Share Dialog のイベントを設定します。
	 *
	 * @param shareDialogListener OnShareDialogListener
	 */
	public void setOnShareDialogListener(OnShareDialogListener shareDialogListener) {
		// Replaces any earlier listener, and null stops delivery.
		mShareDialogListener = shareDialogListener;
	}
}
