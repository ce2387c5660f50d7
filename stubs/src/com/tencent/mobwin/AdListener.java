// Stand-in for the MobWIN SDK, which can't be had here: what an AdView tells its listener.
package com.tencent.mobwin;

public interface AdListener {
	void onReceiveAd();

	void onReceiveFailed(int errorId);

	void onAdClick();
}
