// Stand-in for the Google AdMob Ads SDK, which can't be had here. The banner is a plain blue bar
// with the network's name on it. A request for a non-empty ad unit id gets an ad, an empty one a
// failure; the listener hears it on the main thread.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private final String adUnitId;
	private AdListener adListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.width * density));
		setMinimumHeight((int) (adSize.height * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(26, 115, 232));
		setTextColor(Color.WHITE);
		setText("AdMob");
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * The AdRequest is ignored and nothing goes over the network, while the SDK fetches an ad
	 * using the request's targeting.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener == null) {
					return;
				}
				if (adUnitId == null || adUnitId.length() == 0) {
					adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INVALID_REQUEST);
				} else {
					adListener.onReceiveAd(AdView.this);
				}
			}
		});
	}
}
