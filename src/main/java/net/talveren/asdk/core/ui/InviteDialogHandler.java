/*
 * Passes invite dialog results from messages to a single listener, running on the handler's looper
 * thread.
 */
package net.talveren.asdk.core.ui;

import android.os.Handler;
import android.os.Message;

/**
 * invite時に使用されるイベントを拾うためのハンドラです
 * 
 */
public class InviteDialogHandler extends Handler {

	public static interface OnInviteDialogListener {
		/**
		 * @fn onAction
		 *     ダイアログ動作における成功、キャンセル
		 * @param(action)
		 *     1 - 成功
		 *     2 - キャンセル
		 * @param(data)
		 *     メッセージのデータ
		 */
	    public void onAction(int action, Object data);
	}

    private OnInviteDialogListener mInviteDialogListener = null;

	@Override
	public void handleMessage(Message message) {
		// what 1 means success and 2 means cancel, and both are passed on with message.obj; other
		// codes, and any message that arrives while no listener is set, are dropped.
		switch (message.what) {
		case 1:
			if (mInviteDialogListener != null)
				mInviteDialogListener.onAction(
						1, message.obj);
			break;
		case 2:
			if (mInviteDialogListener != null)
				mInviteDialogListener.onAction(
						2, message.obj);
			break;
		default:
			break;
		}
	}

	/**
	 * Invite Dialog のイベントを設定します。
	 *
	 * @param inviteDialogListener OnInviteDialogListener
	 */
	public void setOnInviteDialogListener(OnInviteDialogListener inviteDialogListener) {
		// Replaces any earlier listener, and null stops delivery.
		mInviteDialogListener = inviteDialogListener;
	}
}
