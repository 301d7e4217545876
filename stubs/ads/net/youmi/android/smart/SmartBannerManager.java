/* Stand-in for the Youmi ad SDK's SmartBannerManager: it logs what the app asks for and shows nothing. */
package net.youmi.android.smart;

import android.content.Context;
import android.util.Log;

public class SmartBannerManager {
	public static void init(Context context) {
		Log.i("SmartBannerManager", "init()");
	}

	public static void show(Context context) {
		Log.i("SmartBannerManager", "show()");
	}
}
