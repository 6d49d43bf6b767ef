// Stand-in for Google Analytics' Tracker (the analytics SDK is not served): a hit is logged with its screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private String screenName;

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Only logs; the real tracker sends hits to Analytics.
	 */
	public void send(Map<String, String> hit) {
		Log.i("Tracker", screenName + " " + hit);
	}
}
