/*
 * Launches a dashboard screen for Unity callers. launch turns an optional JSON argument string
 * into a DashboardParam with Gson, and DashboardParam.getTreeMap turns that into the key-value map
 * handed to Dashboard.launch together with the current Unity activity. A single shared instance is
 * reached through getInstance.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.core.GLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class DashboardPlugin {
	private static final String TAG = "DashboardPlugin";

	private static DashboardPlugin plugin = new DashboardPlugin();

	private DashboardPlugin() {
	}

	public static DashboardPlugin getInstance() {
		return plugin;
	}

	/**
	 * Launches the dashboard of the given type.
	 *
	 * @param type
	 *            dashboard Type(net.talveren.asdk.api.ui.Dashboard.Type)
	 * @param argsStr
	 *            argument(JSON)
	 *
	 */
	public void launch(int type, String argsStr) {
		GLog.v(TAG, "launch");

		try {
			// Starts from an all-null parameter set, so a null or empty argsStr still launches the
			// dashboard, with a map that is empty unless type is 8.
			DashboardParam params = new DashboardParam();

			if (argsStr != null && argsStr.length() > 0) {
				Gson gson = new Gson();
				// Gson fills fields whose names match the JSON keys, e.g. {"user_id":"42"} sets
				// user_id; keys with no matching field are ignored.
				params = gson.fromJson(argsStr, DashboardParam.class);
				GLog.v(TAG, params.toString());
			}

			Dashboard.launch(UnityPlayer.currentActivity, type, params.getTreeMap(type));

		} catch (JsonSyntaxException e) {
			// Malformed JSON is only logged, and the dashboard is not launched.
			GLog.printStackTrace(TAG, e);
		}
	}

	/**
	 * Holds the parsed arguments; each field name is also the JSON key Gson reads into it.
	 */
	class DashboardParam {
		public String app_id = null;
		public String user_id = null;
		public String leaderboard_id = null;
		public String extra_url = null;
		public String community_id = null;
		public String community_thread_id = null;

		public DashboardParam() {
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("appId = " + app_id + "¥n");
			sb.append("userId = " + user_id + "¥n");
			sb.append("leaderboardId = " + leaderboard_id + "¥n");
			sb.append("extraUrl = " + extra_url + "¥n");
			sb.append("communityId = " + community_id + "¥n");
			sb.append("communityThreadId = " + community_thread_id + "¥n");
			return new String(sb);
		}

		/**
		 * Copies only fields that are non-null and non-empty, so an empty string counts as absent;
		 * community_thread_id goes out under the key thread_id, and the TreeMap keeps keys in
		 * sorted order.
		 */
		public TreeMap<String, Object> getTreeMap(int type) {
			TreeMap<String, Object> map = new TreeMap<String, Object>();

			if (this.app_id != null && this.app_id.length() > 0) {
				map.put("app_id", this.app_id);
			}
			if (this.user_id != null && this.user_id.length() > 0) {
				map.put("user_id", this.user_id);
			}
			if (this.leaderboard_id != null && this.leaderboard_id.length() > 0) {
				map.put("leaderboard_id", this.leaderboard_id);
			}
			if (this.extra_url != null && this.extra_url.length() > 0) {
				map.put("extra_url", this.extra_url);
			}

			/*pKey	8-community*/
			if (this.community_id != null && this.community_id.length() > 0) {
				// For type 8 both community_id and thread_id are always present, as empty strings
				// when unset, while for other types an unset value leaves its key out.
				map.put("community_id", this.community_id);
			} else if (8 == type) {
				map.put("community_id", "");
			}
			if (this.community_thread_id != null
							&& this.community_thread_id.length() > 0) {
				map.put("thread_id", this.community_thread_id);
			} else if (8 == type) {
				map.put("thread_id", "");
			}

			return map;
		}
	}

}
