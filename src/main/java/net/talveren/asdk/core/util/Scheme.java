package net.talveren.asdk.core.util;

/**
 * The app's URL scheme, greeapp followed by the application id, and its hosts.
 */
public class Scheme {
	public static String getAppScheme() {
		return "greeapp" + CoreData.get("applicationId");
	}

	public static String getCurrentAppScheme() {
		return getAppScheme();
	}

	public static String getAccessTokenScheme() {
		return getAppScheme() + "://get-accesstoken";
	}

	public static String getSsoRequireScheme() {
		return getAppScheme() + "://sso-require";
	}

	public static String getStartAuthorizationScheme() {
		return getAppScheme() + "://start-authorization";
	}

	public static String getChooseAccount() {
		return getAppScheme() + "://choose-account";
	}

	/**
	 * This returns a bare host with no scheme, unlike the methods above.
	 */
	public static String getWalletDepositHistoryHost() {
		return "wallet-deposit-history";
	}
}
