// Stand-in for Google Mobile Ads' interstitial (the ads SDK is not served): a requested ad loads at once, and showing it opens it.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads instantly yet never fires onAdLoaded, unlike the real ad.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		listener.onAdOpened();
	}
}
