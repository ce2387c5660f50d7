/*
 * Runs the example app under Robolectric against the replacement server. Log output is cut down to
 * failure lines, and the server starts before the activity is built and stops in finally. The main
 * looper then moves on one virtual second at a time, and each new view that the banner holds
 * counts as one rotation.
 */
package com.alvelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import platform.AdPlatformServer;

/**
 * Does the host's part for the example app, and no more: starts the platform replacement,
 * launches ExampleActivity and runs the main looper on virtual time until -Drotations banners
 * (default 10) have shown, printing each listener event, each network failure that rolls over,
 * and the network whose banner the layout then shows. -Dkey gives another stored config key.
 * Not one of the tests: run it with mvn -q test -Dtest=ExampleRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
	@Test
	public void run() throws Exception {
		// Robolectric writes android.util.Log output to ShadowLog.stream; this println drops every
		// line without "failure" and prefixes the rest.
		ShadowLog.stream = new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				if (line.contains("failure")) {
					super.println("  rollover after " + line);
				}
			}
		};
		AdPlatformServer.start(new File("stubs/data"));
		try {
			Intent intent = new Intent().putExtra("key", System.getProperty("key", "example0key"));
			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
			ViewGroup banner = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			int rotations = Integer.getInteger("rotations", 10);
			View shown = null;
			// The second counter allows at most 120 virtual seconds per rotation asked for, so
			// with the default 10 the loop ends after 1200 seconds even if fewer banners showed.
			for (int shownCount = 0, second = 0; shownCount < rotations && second < rotations * 120; second++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				// idleFor runs only main-looper tasks on virtual time, so this real pause gives
				// work on other threads, such as the server's, time to finish.
				Thread.sleep(5);
				View now = banner.getChildAt(0);
				if (now != null && now != shown) {
					shown = now;
					shownCount++;
					// The cast holds for the stub ad views, which extend TextView. A change seen
					// in the first pass prints "after 1 s".
					System.out.println("  after " + (second + 1) + " s the layout shows " + ((TextView) now).getText());
				}
			}
		} finally {
			AdPlatformServer.stop();
		}
	}
}
