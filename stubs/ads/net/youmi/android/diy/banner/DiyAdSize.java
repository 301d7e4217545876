/* Stand-in for the Youmi ad SDK's banner sizes: the one size the app asks for. */
package net.youmi.android.diy.banner;

public enum DiyAdSize {
	SIZE_MATCH_SCREENx32(32);

	final int mHeight;

	DiyAdSize(int height) {
		mHeight = height;
	}
}
