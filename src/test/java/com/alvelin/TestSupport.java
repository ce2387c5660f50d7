/*
 * Base for the Robolectric tests. One local ad server per test class serves files from stubs/data
 * and records requests. Before each test, the manager's static state, the configuration expiry,
 * the server index and the server's request log and down-host set are put back. The helpers build
 * managers and activities the way the layout does and wait for background work.
 */
package com.alvelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import platform.AdPlatformServer;

/**
 * Starts each test from what it needs: the platform replacement up, and the library's
 * process-wide state as in a new process.
 */
public abstract class TestSupport {
	@BeforeClass
	public static void startServer() throws Exception {
		AdPlatformServer.start(new File("stubs/data"));
	}

	@AfterClass
	public static void stopServer() {
		AdPlatformServer.stop();
	}

	@Before
	public void reset() throws Exception {
		AlveLinManager.clear();
		// 1800000 ms is 30 minutes; a test that sets 0 to force fetches is undone here.
		AlveLinManager.setConfigExpireTimeout(1800000);
		// Written through reflection, so every test's configuration requests start from the same
		// server index.
		setStatic(AlveLinManager.class, "URL_INDEX", 0);
		AdPlatformServer.requests.clear();
		AdPlatformServer.down.clear();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, while the library's threads work. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 seconds. Each round runs queued main-looper tasks,
		// such as the posted start(), because under Robolectric that looper runs its queue only
		// when idled.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** A manager as the layout makes it, for the app's key, ad type and country. */
	public static AlveLinManager manager(String key, int adType, String country, boolean expressMode) {
		// Builds the manager as the layout's constructor does, but without the first-open report
		// or the background fetch.
		AlveLinManager manager = new AlveLinManager(new WeakReference<Context>(RuntimeEnvironment.getApplication()),
				key, adType, expressMode);
		manager.setLocation(country);
		return manager;
	}

	public static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}
}
