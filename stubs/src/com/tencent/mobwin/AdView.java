// Stand-in for the MobWIN SDK, which can't be had here. The banner is a plain bar with the
// network's name on it; it asks for its ad when created, and the listener hears on the main thread
// an ad for a non-empty app id, failure code 10 for an empty one.
package com.tencent.mobwin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener adListener;

	public AdView(Activity activity, final String appId, String channel, String key) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (320 * density));
		setMinimumHeight((int) (50 * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0, 140, 70));
		setTextColor(Color.WHITE);
		setText("MobWIN");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener == null) {
					return;
				}
				if (appId == null || appId.length() == 0) {
					adListener.onReceiveFailed(10);
				} else {
					adListener.onReceiveAd();
				}
			}
		});
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}
}
