/*
 * Builds a screen whose only content is one AlveLinLayout banner. The banner gets the app key and
 * a listener that prints each of its five event names to standard output, which is how
 * ExampleRunner shows them.
 */
package com.alvelin.example;

import android.app.Activity;
import android.os.Bundle;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinListener;

/**
 * An app's screen with the banner control on it, as an app developer writes it. Its app key is
 * example0key unless the starting intent gives another as "key".
 */
public class ExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getStringExtra gives null when the intent has no "key" extra, so the next line picks the
		// fallback.
		String key = getIntent().getStringExtra("key");
		AlveLinLayout banner = new AlveLinLayout(this, key == null ? "example0key" : key, 1, false);
		banner.setAlveLinListener(new AlveLinListener() {
			public void onReceiveAd() {
				System.out.println("onReceiveAd");
			}

			public void onFailedReceiveAd() {
				System.out.println("onFailedReceiveAd");
			}

			public void onClickAd() {
				System.out.println("onClickAd");
			}

			public void onCloseAd() {
				System.out.println("onCloseAd");
			}

			public void onCloseMogoDialog() {
				System.out.println("onCloseMogoDialog");
			}
		});
		// This makes the banner child 0 of android.R.id.content, which is where ExampleRunner
		// looks for it.
		setContentView(banner);
	}
}
