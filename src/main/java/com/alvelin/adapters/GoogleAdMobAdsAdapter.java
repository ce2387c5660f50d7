/*
 * Shows an AdMob banner inside an AlveLinLayout. handle() builds an AdView for the layout's
 * activity with ration.key and registers this adapter as its listener. It then loads a request
 * carrying test mode and the gender, birthday and keywords from AlveLinTargeting. The SDK calls
 * back afterwards. On failure the layout rolls over to another source. On success rollover is
 * reset, the view is posted for display on the layout's handler and the next rotation is
 * scheduled.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdRequest.Gender;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GoogleAdMobAdsAdapter extends AlveLinAdapter implements AdListener {
	public GoogleAdMobAdsAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	private AdView adView;
	private Activity activity;

	/**
	 * Gender values other than MALE and FEMALE leave null, so no gender is sent.
	 */
	protected Gender genderForAlveLinTargeting() {
		// Convert from AlveLin gender to AdMob gender
		Gender gender = null;
		switch (AlveLinTargeting.getGender()) {
		case MALE:
			gender = AdRequest.Gender.MALE;
			break;
		case FEMALE:
			gender = AdRequest.Gender.FEMALE;
			break;
		}
		return gender;
	}

	/**
	 * Example: a birth date of 5 March 1990 becomes "19900305"; no birth date gives null.
	 */
	protected String birthdayForAlveLinTargeting() {
		// Convert from AlveLin birth date to AdMob birthday
		String birthString = null;
		Calendar birthDate = AlveLinTargeting.getBirthDate();
		if (birthDate != null) {
			// YYYYMMDD format.
			SimpleDateFormat birthdayFormat = new SimpleDateFormat("yyyyMMdd");
			birthString = birthdayFormat.format(birthDate.getTime());
		}
		return birthString;
	}

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		// The layout or its activity may already be gone; then nothing is requested and no
		// callback follows.
		if (alveLinLayout == null) {
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		try {
			adView = new AdView(activity, AdSize.BANNER, ration.key);
		} catch (Exception e) {
			Log.e("AdsMOGO SDK", e.toString());
			alveLinLayout.rollover();
			return;
		}

		adView.setAdListener(this);
		AdRequest request = requestForAlveLinLayout(alveLinLayout);

		adView.loadAd(request);
	}

	protected void log(String message) {
		Log.d("AdsMOGO SDK", "GoogleAdapter " + message);
	}

	protected AdRequest requestForAlveLinLayout(AlveLinLayout alveLinLayout) {
		AdRequest request = new AdRequest();
		// Test mode comes from the ration, not from a global setting.
		request.setTesting(ration.testmodel);
		request.setGender(genderForAlveLinTargeting());
		request.setBirthday(birthdayForAlveLinTargeting());
		request.setKeywords(AlveLinTargeting.getKeywordSet());
		return request;
	}

	@Override
	public void onDismissScreen(Ad ad) {

	}

	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {
		Log.d("AdsMOGO SDK", "GoogleAdMob failure , code is" + errorCode);
		AdView adView = (AdView) ad;
		// 取消AdListener类型的监听器的引用，以便垃圾回收器回收内存
		adView.setAdListener(null);

		// Callbacks that arrive after the activity starts finishing are ignored, so a closing
		// screen triggers no rollover.
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onLeaveApplication(Ad ad) {

	}

	@Override
	public void onPresentScreen(Ad ad) {

	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("AdsMOGO SDK", "GoogleAdMob success");
		AdView adView = (AdView) ad;
		// 取消AdListener类型的监听器的引用，以便垃圾回收器回收内存
		adView.setAdListener(null);

		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			if (!(ad instanceof AdView)) {
				log("invalid AdView");
				return;
			}
			alveLinLayout.removeView(adView);
			// Success clears the rollover state before the view is posted and the next rotation is
			// scheduled.
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(
					alveLinLayout, adView, Gravity.CENTER_HORIZONTAL));

			alveLinLayout.rotateThreadedDelayed();
		}

	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "AdMob Finished");
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		// Clicks are counted through the layout, not by this adapter.
		alveLinLayout.countClick();
	}

}
