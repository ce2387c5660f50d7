/*
 * Drives AdsMOGOAction, AlveLinManager and AlveLinLayout against the local ad server that
 * TestSupport starts, and checks the requests it records and the preferences left behind. Every
 * test starts from reset state, so the counts of recorded requests per path are exact. The library
 * sends from background threads, so last() and waitFor poll rather than read at once.
 */
package com.alvelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alvelin.obj.Mogo;
import com.alvelin.obj.PublicCustom;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.AdPlatformServer;
import platform.AdPlatformServer.Request;

/**
 * First-open report, config loading, house and custom ads, location report and country, against
 * the platform replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest extends TestSupport {
	/**
	 * These match the four templates in AlveLinUtil.urlConfigs; putting them in down makes every
	 * configuration fetch fail.
	 */
	private static final String[] CONFIG_HOSTS = { "cfg.config-a.example", "cfg.config-b.example",
			"cfg.config-c.example", "cfg.config-d.example" };
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Joins nids in list order, e.g. "e1,e2,e3", so the assertions check the order of rationsList
	 * as well as its contents.
	 */
	private static String nids(AlveLinManager manager) {
		StringBuilder nids = new StringBuilder();
		for (Ration ration : manager.rationsList) {
			nids.append(nids.length() == 0 ? "" : ",").append(ration.nid);
		}
		return nids.toString();
	}

	/**
	 * Polls until at least one request for the path has arrived, then returns the newest one.
	 */
	private static Request last(String path) throws InterruptedException {
		waitFor(() -> !AdPlatformServer.requests(path).isEmpty());
		List<Request> requests = AdPlatformServer.requests(path);
		return requests.get(requests.size() - 1);
	}

	@Test
	public void firstOpenIsReportedOnce() throws Exception {
		AdsMOGOAction.action(context, "pub1");
		Request request = last("/Action.ashx");
		assertEquals("pub1", request.params.get("cid"));
		assertEquals(AdsMOGOAction.convertToHex(AdsMOGOAction.getDeviceID(context)), request.params.get("uid"));
		// The first-open flag turning false marks the report as done. Only after that must a
		// second call send nothing, and the sleep gives any wrongly started send time to show up.
		waitFor(() -> !context.getSharedPreferences("AdsMogo Action SDK", 0).getBoolean("is_aciton", true));
		AdsMOGOAction.action(context, "pub1");
		Thread.sleep(300);
		assertEquals(1, AdPlatformServer.requests("/Action.ashx").size());
	}

	@Test
	public void firstOpenTriesEachActionServerOnceWhenAllFail() throws Exception {
		for (char c = 'a'; c <= 'd'; c++) {
			AdPlatformServer.down.add("cfg.action-" + c + ".example");
		}
		AdsMOGOAction.action(context, "pub1");
		waitFor(() -> AdPlatformServer.requests("/Action.ashx").size() == 4);
		Thread.sleep(300);
		List<Request> requests = AdPlatformServer.requests("/Action.ashx");
		// Each of the four action hosts gets exactly one attempt, and the flag keeps its default
		// of true, so a later start tries again.
		assertEquals(4, requests.stream().map(r -> r.host).distinct().count());
		assertEquals(4, requests.size());
		assertTrue(context.getSharedPreferences("AdsMogo Action SDK", 0).getBoolean("is_aciton", true));
	}

	@Test
	public void configComesFromServerThenCacheThenEmptyKeepsIt() throws Exception {
		AlveLinManager manager = manager("example0key", 1, "us", true);
		// The first fetch goes to the server. The result is stored in the key's preferences, and
		// one entry is kept in memory.
		manager.getConfigurationPriority();
		assertEquals("e1,e2,e3", nids(manager));
		assertEquals("us", last("/config").params.get("country"));
		assertTrue(context.getSharedPreferences("example0key", 0).getString("example0key1enconfig", "").contains("\"e3\""));
		assertEquals(1, AlveLinManager.tempConfig.size());

		// A second fetch within the expiry is served from memory, so the server still counts one
		// request.
		manager.getConfigurationPriority();
		assertEquals(1, AdPlatformServer.requests("/config").size());

		// An expiry of 0 forces a fetch that carries the cached configuration's timestamp. The
		// server has nothing newer, so both the rations and the stored configuration stay as they
		// were.
		AlveLinManager.setConfigExpireTimeout(0);
		manager.getConfigurationPriority();
		assertEquals(2, AdPlatformServer.requests("/config").size());
		assertEquals("2026-12-01 10:00:00", last("/config").params.get("timestamp"));
		assertEquals("e1,e2,e3", nids(manager));
		assertTrue(context.getSharedPreferences("example0key", 0).getString("example0key1enconfig", "").contains("\"e3\""));
	}

	@Test
	public void configServersFailOverThenOfflineFileIsRead() throws Exception {
		Collections.addAll(AdPlatformServer.down, CONFIG_HOSTS);
		AlveLinManager manager = manager("example0key", 1, "us", true);
		// With all four down, rationsList stays null and each host is tried once.
		manager.getConfigurationPriority();
		assertNull(manager.rationsList);
		assertEquals(4, AdPlatformServer.requests("/config").stream().map(r -> r.host).distinct().count());

		// after all four failed, a later fetch starts over and moves on to the one that answers
		AdPlatformServer.down.remove(CONFIG_HOSTS[3]);
		manager.getConfigurationPriority();
		assertEquals("e1,e2,e3", nids(manager));
		// The recorded host shows that the fourth server, index 3, answered.
		assertEquals(CONFIG_HOSTS[3], last("/config").host);

		AdPlatformServer.down.add(CONFIG_HOSTS[3]);
		// clear() drops the in-memory cache, so the non-express manager for ad type 6 and country
		// cn reads its offline file, which holds only of1.
		AlveLinManager.clear();
		AlveLinManager offline = manager("example0key", 6, "cn", false);
		offline.offlineConfigurationPriority();
		assertEquals("of1", nids(offline));
	}

	@Test
	public void countryPicksConfigAndExpiryAndClearTakeEffect() throws Exception {
		// The same key with a different country gives a different list, so the country is part of
		// both the request and the cache.
		AlveLinManager english = manager("test0key", 1, "us", true);
		english.getConfigurationPriority();
		assertEquals("t-e,t-a", nids(english));
		AlveLinManager chinese = manager("test0key", 1, "cn", true);
		chinese.getConfigurationPriority();
		assertEquals("t-x,t-e1,t-e2", nids(chinese));

		int requests = AdPlatformServer.requests("/config").size();
		chinese.getConfigurationPriority();
		assertEquals(requests, AdPlatformServer.requests("/config").size());
		AlveLinManager.setConfigExpireTimeout(0);
		chinese.getConfigurationPriority();
		assertEquals(requests + 1, AdPlatformServer.requests("/config").size());

		// clear() resets countryCode, isSendLocation and tempConfig, the process-wide state that
		// TestSupport.reset depends on.
		AlveLinTargeting.countryCode = "cn";
		AlveLinManager.isSendLocation = true;
		AlveLinManager.clear();
		assertEquals("", AlveLinTargeting.countryCode);
		assertFalse(AlveLinManager.isSendLocation);
		assertTrue(AlveLinManager.tempConfig.isEmpty());
	}

	@Test
	public void uploadWithBadSignatureIsRefused() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(AlveLinUtil.urlRecordData).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write("appid=example0key&data=x,2,1&nid=0123".getBytes());
		assertEquals(403, connection.getResponseCode());
	}

	@Test
	public void houseAdComesWithImageOrNull() throws Exception {
		AlveLinManager manager = manager("example0key", 1, "us", true);
		// h1 comes with its image loaded; h2 gives null, so callers must check for it.
		Mogo mogo = manager.getMogo("h1");
		assertEquals(1, mogo.type);
		assertEquals("http://shop.example/h1", mogo.link);
		assertEquals("Our own app", mogo.description);
		assertNotNull(mogo.image);
		assertNull(manager.getMogo("h2"));
	}

	@Test
	public void customExchangePremiumAndRecommendAdsCarryTheCity() throws Exception {
		AlveLinManager manager = manager("example0key", 1, "us", true);
		// ifGetInfo lets getCityName send the audience report. Waiting for that report means the
		// city is known before the ad requests below, which must carry it as area.
		manager.ifGetInfo = true;
		manager.getCityName(30.6, 104.1);
		last("/audience");

		// Each row holds an ad type, the path it must reach and the cid expected back.
		String[][] cases = { { "0", "/custom", "cu1" }, { "45", "/exchange", "ex1" }, { "48", "/premium", "pr1" },
				{ "54", "/recommend", "re1" } };
		for (String[] c : cases) {
			PublicCustom ad = manager.getPublicCustom("n1", Integer.parseInt(c[0]));
			assertEquals(c[2], ad.cid);
			assertEquals("App " + c[2], ad.appName);
			assertNotNull(ad.image);
			assertEquals("Sichuan,Chengdu", last(c[1]).params.get("area"));
		}
		// An empty nid still returns the exchange ad, with linkType 2, a sized icon link and the
		// icon loaded; premium for n2 gives null.
		PublicCustom exchange = manager.getPublicCustom("", 45);
		assertEquals(2, exchange.linkType);
		assertEquals("http://ad.adhost.example/img/ex1-icon-38x38.png", exchange.iconLink);
		assertNotNull(exchange.appIcon);
		assertNull(manager.getPublicCustom("n2", 48));
	}

	@Test
	public void audienceReportCarriesLocationOnlyWhenOn() throws Exception {
		// A seeded network fix lets start() send it. That implies the test0key configuration has
		// locationOn set to 1, and that coarse location is granted.
		Activity activity = activity();
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(31.2);
		location.setLongitude(121.5);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		AlveLinTargeting.countryCode = "us";
		AlveLinLayout layout = new AlveLinLayout(activity, "test0key", 1, true);
		// The report carries the city looked up from the fix, the coordinates joined by a comma,
		// the manager's deviceIDHash as uuid, and the package name.
		Request report = last("/audience");
		assertEquals("Shanghai,Shanghai", report.params.get("city"));
		assertEquals("31.2,121.5", report.params.get("ll"));
		assertEquals(layout.alveLinManager.deviceIDHash, report.params.get("uuid"));
		assertEquals(context.getPackageName(), report.params.get("pkg"));

		// After clear(), a fetch for example0key sends a second report with an empty city, and
		// sendLocationData(false) sends no third one.
		AlveLinManager.clear();
		AlveLinManager off = manager("example0key", 1, "us", true);
		off.getConfigurationPriority();
		waitFor(() -> AdPlatformServer.requests("/audience").size() == 2);
		assertEquals("", last("/audience").params.get("city"));
		off.sendLocationData(false);
		Thread.sleep(300);
		assertEquals(2, AdPlatformServer.requests("/audience").size());
	}
}
