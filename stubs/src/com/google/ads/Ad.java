// Stand-in for the Google AdMob Ads SDK, which can't be had here: an ad that a listener hears of.
package com.google.ads;

/**
 * This stub declares no methods, while the SDK's Ad declares loadAd, setAdListener, isReady and
 * stopLoading.
 */
public interface Ad {
}
