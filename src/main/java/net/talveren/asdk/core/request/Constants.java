/*
 * The HTTP method and OAuth signing mode of a GreeRequest.
 */
package net.talveren.asdk.core.request;

public class Constants {
	public enum HTTP_METHOD {
		GET, POST, PUT, DELETE
	}

	public enum OAUTH_TYPE {
		_NONE, _3LEGGED
	}
}
