// Stand-in for Google Mobile Ads' AdListener (the ads SDK is not served): the callbacks the launcher overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
