/*
 * Builds the platform's HTTP end points from the serverUrl and secureServerUrl settings in
 * CoreData, read again on every call. Identity and OAuth URLs sit under /id/ and REST calls under
 * /api/rest.
 */
package net.talveren.asdk.core.util;

/**
 * The platform's end points, from the settings.
 */
public class Url {
	private static String getServerUrl() {
		return CoreData.get("serverUrl");
	}

	private static String getSecureServerUrl() {
		String url = CoreData.get("secureServerUrl");
		// The serverUrl fallback applies only when secureServerUrl is null.
		return url != null ? url : getServerUrl();
	}

	public static String getIdUrl() {
		return getServerUrl() + "/id/";
	}

	public static String getSecureApiEndpointWithAction(String action) {
		// The action is appended without a separator, so callers pass a leading slash:
		// /generateuuid gives the secure base plus /api/rest/generateuuid.
		return getSecureServerUrl() + "/api/rest" + action;
	}

	public static String getApiEndpointWithAction(String action) {
		return getServerUrl() + "/api/rest" + action;
	}

	public static boolean isSandbox() {
		return "sandbox".equals(CoreData.get("server"));
	}

	public static String getEnterAsLiteUserWithoutUI() {
		return getIdUrl() + "?action=enter_as_lite_user_without_ui&app_id=" + CoreData.get("applicationId");
	}

	public static String getEnterAsLiteUser() {
		return getIdUrl() + "?action=enter_as_lite_user&app_id=" + CoreData.get("applicationId");
	}

	public static String getOAuthRequestTokenEndpoint() {
		return getIdUrl() + "oauth/request_token";
	}

	public static String getOAuthAuthorizeEndpoint() {
		return getIdUrl() + "oauth/authorize";
	}

	public static String getOAuthAccessTokenEndpoint() {
		return getIdUrl() + "oauth/access_token";
	}
}
