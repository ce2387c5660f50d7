/*
 * Shows a rotating ad banner. The constructor reports the open, builds an AlveLinManager for the
 * key and sets its country, then loads the configuration on a worker thread and posts start() to
 * the main thread. start() can pass the last known location to the manager before the first
 * rotateAd(). rotateAd() picks a ration, and handle() swaps in that ration's adapter; when a
 * network has no adapter or fails, rollover() moves on in priority order. extra, adapter and
 * activeRation are shared state that is only touched on the main looper. rollover(),
 * rotateThreadedDelayed(), countClick() and ViewAdRunnable are public, so code outside this class
 * can drive failure, rescheduling, click counting and display.
 */
package com.alvelin;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.alvelin.adapters.AlveLinAdapter;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;

import java.lang.ref.WeakReference;

/**
 * The banner control that an app puts on screen with its app key. It loads the ad configuration,
 * shows the picked network's banner through its adapter, rolls over on failure and rotates.
 */
public class AlveLinLayout extends FrameLayout {
	/**
	 * Held weakly, so the layout does not keep a finished activity alive; the tests clear it to
	 * make an adapter's handle() return early.
	 */
	public final WeakReference<Activity> activityReference;
	/**
	 * Bound to the main looper: the configuration thread posts start() here and rotations are
	 * queued here, so all view work runs on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final AlveLinManager alveLinManager;
	/**
	 * Refreshed from the manager at start and on every rotation; ViewAdRunnable and
	 * rotateThreadedDelayed read it without a null check, so they rely on a rotation having found
	 * it non-null.
	 */
	public Extra extra;

	private AlveLinListener alveLinListener;
	private AlveLinAdapter adapter;
	private Ration activeRation;

	/**
	 * Queued only through rotateThreadedDelayed, which first removes any pending copy so that at
	 * most one rotation waits at a time.
	 */
	private final Runnable rotateRunnable = new Runnable() {
		public void run() {
			rotateAd();
		}
	};

	// A touch on the shown banner counts as a click of its network
	private final OnTouchListener clickListener = new OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && adapter != null) {
				adapter.click();
			}
			// Returning false lets the touch go on to the banner's own handling, so the network
			// still sees its click.
			return false;
		}
	};

	public AlveLinLayout(Activity activity, String keyAlveLin, int adType, final boolean expressMode) {
		super(activity);
		activityReference = new WeakReference<Activity>(activity);
		// The tests expect this to send the first-open report only once per install.
		AdsMOGOAction.action(activity.getApplicationContext(), keyAlveLin);
		alveLinManager = new AlveLinManager(new WeakReference<Context>(activity), keyAlveLin, adType, expressMode);
		// The targeting override wins; when it is empty the device locale's country is used, e.g.
		// a locale of en_US gives "US".
		String countryCode = AlveLinTargeting.countryCode;
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = getResources().getConfiguration().locale.getCountry();
		}
		alveLinManager.setLocation(countryCode);
		// Loading the configuration may touch the network or disk, so it runs off the UI thread;
		// start() is posted only after the load returns, so it always sees the loaded result.
		new Thread(new Runnable() {
			public void run() {
				if (expressMode) {
					alveLinManager.getConfigurationPriority();
				} else {
					alveLinManager.offlineConfigurationPriority();
				}
				handler.post(new Runnable() {
					public void run() {
						start();
					}
				});
			}
		}).start();
	}

	public void setAlveLinListener(AlveLinListener alveLinListener) {
		this.alveLinListener = alveLinListener;
	}

	private void start() {
		extra = alveLinManager.getExtra();
		// Location is read only when the configuration turns it on and coarse location is granted;
		// getLastKnownLocation gives null when there is no fix, and then nothing is sent.
		if (extra != null && extra.locationOn == 1
				&& AdsMOGOAction.isPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION")) {
			LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				alveLinManager.getCityName(location.getLatitude(), location.getLongitude());
			}
		}
		rotateAd();
	}

	private void rotateAd() {
		// Re-read so that a refreshed configuration takes effect; on a missing configuration or an
		// empty list this reports failure and queues no further rotation.
		extra = alveLinManager.getExtra();
		if (extra == null || alveLinManager.rationsList == null || alveLinManager.rationsList.isEmpty()) {
			if (alveLinListener != null) {
				alveLinListener.onFailedReceiveAd();
			}
			return;
		}
		// The rollover sequence starts fresh for each round, and the current ration is passed in
		// so the manager can avoid it (see improveClickLeavesTheShownNetworkOut).
		alveLinManager.resetRollover();
		activeRation = alveLinManager.getRation(activeRation);
		handle(activeRation);
	}

	private void handle(Ration ration) {
		// The old adapter is finished before it is replaced, so only one network is active at a
		// time.
		if (adapter != null) {
			adapter.finish();
		}
		adapter = AlveLinAdapter.getAdapter(this, ration);
		// A type without an adapter counts as a failed network and falls through to the next one.
		if (adapter == null) {
			rollover();
		} else {
			adapter.handle();
		}
	}

	/**
	 * Tries the next network; when none is left, reports the failure and waits for the next
	 * rotation.
	 */
	public void rollover() {
		// Gives the next ration in priority order, and null once every one has been tried this
		// round.
		Ration ration = alveLinManager.getRollover();
		if (ration == null) {
			if (alveLinListener != null) {
				alveLinListener.onFailedReceiveAd();
			}
			// Even when every network has failed, a rotation is queued, so the banner tries again
			// after cycleTime.
			rotateThreadedDelayed();
			return;
		}
		activeRation = ration;
		handle(ration);
	}

	public void rotateThreadedDelayed() {
		handler.removeCallbacks(rotateRunnable);
		// Seconds to milliseconds: the default of 30 gives 30000 ms. The long literal keeps a
		// large cycleTime from overflowing int.
		handler.postDelayed(rotateRunnable, extra.cycleTime * 1000L);
	}

	/**
	 * Opens and closes the click database on each call. Without an active ration no row is stored,
	 * but the listener is still told.
	 */
	public void countClick() {
		if (activeRation != null) {
			DataBackup dataBackup = new DataBackup();
			dataBackup.open(getContext());
			dataBackup.addClick(activeRation.nid, activeRation.type);
			dataBackup.close();
		}
		if (alveLinListener != null) {
			alveLinListener.onClickAd();
		}
	}

	/**
	 * Puts a network's banner on the layout in place of the last one.
	 */
	public static class ViewAdRunnable implements Runnable {
		private final AlveLinLayout alveLinLayout;
		private final View view;
		private final int gravity;

		public ViewAdRunnable(AlveLinLayout alveLinLayout, View view, int gravity) {
			this.alveLinLayout = alveLinLayout;
			this.view = view;
			this.gravity = gravity;
		}

		public void run() {
			final AlveLinLayout layout = alveLinLayout;
			// Clears the previous banner and close button, so only the new banner shows.
			layout.removeAllViews();
			layout.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
			// Touches on the banner reach clickListener, which forwards them to the active
			// adapter.
			view.setOnTouchListener(layout.clickListener);
			// A close button is added only when the configuration sets closeAdOn to 1. It sits
			// top-left over the banner and removes every view when clicked.
			if (layout.extra.closeAdOn == 1) {
				Button close = new Button(layout.getContext());
				close.setText("Close");
				close.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						layout.removeAllViews();
						if (layout.alveLinListener != null) {
							layout.alveLinListener.onCloseAd();
						}
					}
				});
				layout.addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.LEFT));
			}
			// Fires only after the view has been added, so listeners see the banner in place.
			if (layout.alveLinListener != null) {
				layout.alveLinListener.onReceiveAd();
			}
		}
	}
}
