/* Stand-in for the Youmi ad SDK's banner view: it logs what the app asks for and shows a plain
 * banner of the asked height with the word "Ad"; it fetches no ads. */
package net.youmi.android.diy.banner;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class DiyBanner extends TextView {
	public DiyBanner(Context context, DiyAdSize size) {
		super(context);
		Log.i("DiyBanner", "new DiyBanner(" + size + ")");
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (size.mHeight * context.getResources().getDisplayMetrics().density)));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0x40, 0xb0, 0xb0));
		setTextColor(Color.BLACK);
		setText("Ad");
	}
}
