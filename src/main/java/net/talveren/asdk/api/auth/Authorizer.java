package net.talveren.asdk.api.auth;

import android.content.Context;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * The game's way in to sign-in; every signed call needs it first.
 */
public class Authorizer {
	public interface AuthorizeListener {
		void onAuthorized();

		void onCancel();

		void onError();
	}

	/**
	 * @param targetGrade 1 lite user, 2 normal user, -2 sign in again, anything else asks first
	 */
	public static void authorize(Context context, int targetGrade, AuthorizeListener listener) {
		// The grade goes last. The second argument is always null here.
		Injector.getInstance(IAuthorizer.class).authorize(context, null, listener, targetGrade);
	}
}
