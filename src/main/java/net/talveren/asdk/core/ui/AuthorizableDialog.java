/*
 * Base class for dialogs that may need sign-in first. When opting out is allowed and no OAuth
 * access token exists, show starts authorization and opens the dialog only after authorization
 * succeeds; otherwise it opens at once. Subclasses supply the service code and an onShow step that
 * runs just before the dialog appears.
 */
package net.talveren.asdk.core.ui;

import android.content.Context;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.util.Util;

/**
 * 認証機能を手助けするSocial
 * Dialog基底クラスです。OptOut可能で未認証のときにshowメソッドを呼び出すと内部で認証フローに入ります。
 */
public abstract class AuthorizableDialog extends WebViewPopupDialog {

    public AuthorizableDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        // OptOutのとき、未認証だったら認証フローに入る。
        if (Util.canOptOutOfGREE() && !mAuthorizer.hasOAuthAccessToken()) {
            mAuthorizer.authorize(getContext(), getServiceCode(),
                    new Authorizer.AuthorizeListener() {
                        @Override
                        public void onAuthorized() {
                            // onShow and the real show are posted to the UI thread, while cancel
                            // and error leave the dialog unshown.
                            Util.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onShow();
                                    AuthorizableDialog.super.show();
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError() {
                        }
                    }, null);
        } else {
            onShow();
            super.show();
        }
    }

    /**
     * show()の処理過程を補助します。
     */
    protected abstract void onShow();

    protected abstract String getServiceCode();
}
