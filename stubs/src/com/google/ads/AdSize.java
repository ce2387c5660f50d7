// Stand-in for the Google AdMob Ads SDK, which can't be had here: a banner's size in dp.
package com.google.ads;

public class AdSize {
	/**
	 * This stub has only BANNER, while the SDK also has IAB_MRECT, IAB_LEADERBOARD and other
	 * sizes.
	 */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
