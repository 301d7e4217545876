/* Stand-in for the Youmi ad SDK's AdManager: it logs what the app asks for and fetches nothing. */
package net.youmi.android;

import android.content.Context;
import android.util.Log;

public class AdManager {
	private static AdManager sInstance = new AdManager();

	public static AdManager getInstance(Context context) {
		return sInstance;
	}

	public void init(String appId, String appSecret, boolean testMode) {
		Log.i("AdManager", "init(" + appId + ", " + appSecret + ", " + testMode + ")");
	}
}
