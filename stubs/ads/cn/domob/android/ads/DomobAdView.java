/* Stand-in for the Domob ad SDK's banner view: it logs what the app asks for and shows a plain
 * banner of the asked size with the word "Ad"; it fetches no ads. */
package cn.domob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class DomobAdView extends TextView {
	public DomobAdView(Context context, String publisherId, String placementId, String size) {
		super(context);
		Log.i("DomobAdView", "new DomobAdView(" + publisherId + ", " + placementId + ", " + size + ")");
		float density = context.getResources().getDisplayMetrics().density;
		String[] wh = size.split("x");
		setMinimumWidth((int) (Integer.parseInt(wh[0]) * density));
		setMinimumHeight((int) (Integer.parseInt(wh[1]) * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xf0, 0xa0, 0x30));
		setTextColor(Color.BLACK);
		setText("Ad");
	}
}
