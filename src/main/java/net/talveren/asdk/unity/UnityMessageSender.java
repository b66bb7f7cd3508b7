package net.talveren.asdk.unity;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a plugin's answer to a Unity game object as {"guid":…,"data":…}, to its OnSuccess or
 * OnFailure method.
 */
public abstract class UnityMessageSender {
	protected void sendSuccessMessage(String gameObjectName, String guid, Object data) {
		send(gameObjectName, "OnSuccess", guid, data);
	}

	protected void sendFailureMessage(String gameObjectName, String guid, String body) {
		send(gameObjectName, "OnFailure", guid, body);
	}

	private void send(String gameObjectName, String method, String guid, Object data) {
		// LinkedHashMap keeps guid before data in the JSON text.
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("guid", guid);
		message.put("data", data);
		// The JSON string becomes the argument of the named method on the named Unity game object.
		UnityPlayer.UnitySendMessage(gameObjectName, method, new Gson().toJson(message));
	}
}
