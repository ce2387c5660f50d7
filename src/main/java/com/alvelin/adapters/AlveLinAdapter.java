/*
 * The base for per-network adapters. getAdapter maps a ration's type to a subclass; the layout
 * then calls handle() to start it, click() on a touch and finish() before replacing it. The layout
 * is held weakly.
 */
package com.alvelin.adapters;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;

import java.lang.ref.WeakReference;

/**
 * Shows one ad network's banner on the layout.
 */
public abstract class AlveLinAdapter {
	protected final WeakReference<AlveLinLayout> alveLinLayoutReference;
	protected Ration ration;

	public AlveLinAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		this.alveLinLayoutReference = new WeakReference<AlveLinLayout>(alveLinLayout);
		this.ration = ration;
	}

	/**
	 * The adapter for the ration's network, or null when there is none here.
	 */
	public static AlveLinAdapter getAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		switch (ration.type) {
		case 1:
			return new GoogleAdMobAdsAdapter(alveLinLayout, ration);
		case 2:
			return new MobWINAdapter(alveLinLayout, ration);
		// Any other type, e.g. 5, gives null, which the layout treats as a failed network and
		// rolls over.
		default:
			return null;
		}
	}

	public abstract void handle();

	public abstract void finish();

	public abstract void click();
}
