/* Stand-in for the Youmi ad SDK's DiyManager: it logs what the app asks for and shows nothing. */
package net.youmi.android.diy;

import android.content.Context;
import android.util.Log;

public class DiyManager {
	public static void showRecommendWall(Context context) {
		Log.i("DiyManager", "showRecommendWall()");
	}
}
