/* Stand-in for the Youmi ad SDK's SpotManager: it logs what the app asks for and shows nothing. */
package net.youmi.android.spot;

import android.content.Context;
import android.util.Log;

public class SpotManager {
	private static SpotManager sInstance = new SpotManager();

	public static SpotManager getInstance(Context context) {
		return sInstance;
	}

	public void loadSpotAds() {
		Log.i("SpotManager", "loadSpotAds()");
	}

	public void showSpotAds(Context context) {
		Log.i("SpotManager", "showSpotAds()");
	}
}
