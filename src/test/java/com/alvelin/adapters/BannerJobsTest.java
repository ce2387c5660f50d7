/*
 * Exercises layouts and adapters end to end. show() builds a layout for a key, ad type and
 * country, records listener callbacks as strings and waits for the first one. The tests then
 * advance the main looper's clock to drive rotation, touch or click views, and read the click
 * database and the server's record log. Targeting statics are reset after each test because they
 * are process-wide.
 */
package com.alvelin.adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinListener;
import com.alvelin.AlveLinManager;
import com.alvelin.AlveLinTargeting;
import com.alvelin.DataBackup;
import com.alvelin.TestSupport;
import com.alvelin.obj.Ration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.AdPlatformServer;

/** Picking, showing, rotating, clicking and closing banners. */
@RunWith(RobolectricTestRunner.class)
public class BannerJobsTest extends TestSupport {
	/**
	 * Listener callbacks in order; a shown banner followed by one rotation reads receive, receive.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private Activity activity;

	@Before
	public void openActivity() {
		activity = activity();
	}

	@After
	public void resetTargeting() {
		AlveLinTargeting.setGender(null);
		AlveLinTargeting.setBirthDate(null);
	}

	/** A layout as an app makes it, once its first banner has come or failed. */
	private AlveLinLayout show(String key, int adType, String country) throws InterruptedException {
		// countryCode is static and read in the constructor, so it must be set before the layout
		// is made.
		AlveLinTargeting.countryCode = country;
		AlveLinLayout layout = new AlveLinLayout(activity, key, adType, true);
		layout.setAlveLinListener(new AlveLinListener() {
			public void onReceiveAd() {
				events.add("receive");
			}

			public void onFailedReceiveAd() {
				events.add("failed");
			}

			public void onClickAd() {
				events.add("click");
			}

			public void onCloseAd() {
				events.add("close");
			}

			public void onCloseMogoDialog() {
			}
		});
		activity.setContentView(layout);
		// The first callback marks the first banner as shown or failed.
		waitFor(() -> !events.isEmpty());
		return layout;
	}

	private static int gravity(View view) {
		return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity;
	}

	@Test
	public void picksWeightedAdFirstAndRollsOverInPriorityOrder() {
		AlveLinManager manager = manager("test0key", 6, "cn", true);
		manager.getConfigurationPriority();
		// The adFirst ration t-f comes first. After setAdFirst(false), the weighted draw never
		// gives t-f and gives t-m2 about 70% of the time. Over 1000 draws the expected count is
		// 700 with a standard deviation near 14.5, so 620 to 780 leaves room for chance.
		assertEquals("t-f", manager.getRation(null).nid);
		int mobwin = 0;
		for (int i = 0; i < 1000; i++) {
			manager.setAdFirst(false);
			Ration ration = manager.getRation(null);
			assertNotEquals("t-f", ration.nid);
			mobwin += ration.nid.equals("t-m2") ? 1 : 0;
		}
		assertTrue("70% expected, got " + mobwin, mobwin > 620 && mobwin < 780);
		// Without setAdFirst(false) just before, getRation(null) returns t-f again.
		assertEquals("t-f", manager.getRation(null).nid);

		// After a random pick of t-m2 the rollover offers only t-n, and after t-n only t-m2. So
		// the current ration and t-f are left out, and each remaining one is offered once.
		while (!manager.getRandomRation(null).nid.equals("t-m2")) {
		}
		manager.resetRollover();
		assertEquals("t-n", manager.getRollover().nid);
		assertNull(manager.getRollover());
		while (!manager.getRandomRation(null).nid.equals("t-n")) {
		}
		manager.resetRollover();
		assertEquals("t-m2", manager.getRollover().nid);
		assertNull(manager.getRollover());
	}

	@Test
	public void improveClickLeavesTheShownNetworkOut() {
		AlveLinManager manager = manager("example0key", 1, "us", true);
		manager.getConfigurationPriority();
		// With example0key's configuration, getRandomRation(shown) never returns the ration passed
		// in, across 300 draws.
		Ration shown = manager.getRandomRation(null);
		for (int i = 0; i < 300; i++) {
			Ration next = manager.getRandomRation(shown);
			assertNotEquals(shown.nid, next.nid);
			shown = next;
		}
	}

	@Test
	public void bannerShowsAfterRolloverAndRotatesOrFailsWhenNoneIsLeft() throws Exception {
		AlveLinLayout layout = show("test0key", 1, "us");
		assertEquals(Collections.singletonList("receive"), events);
		View first = layout.getChildAt(0);
		assertTrue(first instanceof com.google.ads.AdView);

		// With a cycle of 30 seconds, nothing happens at 29 seconds, and at 30 a second receive
		// arrives with a new banner view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(1, events.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, events.size());
		assertNotSame(first, layout.getChildAt(0));

		events.clear();
		// The same key with country cn ends in a single failed event and nothing else.
		show("test0key", 1, "cn");
		assertEquals(Collections.singletonList("failed"), events);
	}

	@Test
	public void adMobBannerCarriesTargetingAndShowsCentred() throws Exception {
		AlveLinLayout layout = show("test0key", 1, "us");
		assertEquals(Gravity.CENTER_HORIZONTAL, gravity(layout.getChildAt(0)));

		GoogleAdMobAdsAdapter adapter = new GoogleAdMobAdsAdapter(layout, new Ration());
		// Unset targeting maps to null. The calendar month argument 2 is zero-based, so the
		// formatted month reads 03.
		assertNull(adapter.genderForAlveLinTargeting());
		assertNull(adapter.birthdayForAlveLinTargeting());
		AlveLinTargeting.setGender(AlveLinTargeting.Gender.FEMALE);
		AlveLinTargeting.setBirthDate(new GregorianCalendar(1990, 2, 5));
		assertEquals(com.google.ads.AdRequest.Gender.FEMALE, adapter.genderForAlveLinTargeting());
		assertEquals("19900305", adapter.birthdayForAlveLinTargeting());
	}

	@Test
	public void mobWinBannerTakesConfigColourTopRight() throws Exception {
		AlveLinLayout layout = show("test0key", 6, "us");
		View banner = layout.getChildAt(0);
		assertTrue(banner instanceof com.tencent.mobwin.AdView);
		assertEquals(Gravity.TOP | Gravity.RIGHT, gravity(banner));
		// The MobWIN banner goes top-right, with a background built from the configuration colours
		// 200, 40, 40.
		assertEquals(Color.rgb(200, 40, 40), ((ColorDrawable) banner.getBackground()).getColor());

		// with the activity gone, handle() returns early and the timeout finds nothing to roll over
		layout.activityReference.clear();
		new MobWINAdapter(layout, new Ration()).handle();
		Thread.sleep(12500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clickIsStoredThenUploadedSigned() throws Exception {
		AlveLinLayout layout = show("test0key", 6, "us");
		// ACTION_DOWN reaches clickListener, and the click is stored as nid t-m with type 2 before
		// the listener's click event.
		layout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("click", events.get(events.size() - 1));
		DataBackup dataBackup = new DataBackup();
		dataBackup.open(activity);
		assertTrue(dataBackup.getDataList().startsWith("t-m,2,"));

		// With the ad host down the upload fails and the rows stay. Once the host is back, a
		// second upload gets 200 and the table ends up empty.
		AlveLinManager.setConfigExpireTimeout(0);
		AdPlatformServer.down.add("ad.adhost.example");
		layout.alveLinManager.getConfigurationPriority();
		waitFor(() -> !AdPlatformServer.requests("/record").isEmpty());
		assertTrue(dataBackup.getDataList().startsWith("t-m,2,"));

		AdPlatformServer.down.clear();
		layout.alveLinManager.getConfigurationPriority();
		waitFor(() -> AdPlatformServer.requests("/record").size() == 2);
		AdPlatformServer.Request upload = AdPlatformServer.requests("/record").get(1);
		assertEquals(200, upload.status);
		assertTrue(upload.params.get("data").startsWith("t-m,2,"));
		waitFor(() -> dataBackup.getDataList().isEmpty());
		dataBackup.close();
	}

	@Test
	public void closeButtonRemovesTheBanner() throws Exception {
		AlveLinLayout layout = show("test0key", 6, "us");
		// The close button is the second child because it is added after the banner.
		Button close = (Button) layout.getChildAt(1);
		assertEquals("Close", close.getText().toString());
		close.performClick();
		assertEquals(0, layout.getChildCount());
		assertEquals("close", events.get(events.size() - 1));
	}
}
