// Stand-in for Google Mobile Ads' banner view (the ads SDK is not served): a requested ad loads at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Fires onAdLoaded at once; the real load is asynchronous.
	 */
	public void loadAd(AdRequest request) {
		listener.onAdLoaded();
	}
}
