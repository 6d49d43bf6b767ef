// Stand-in for Vungle's video ad SDK (not served): an ad is playable once initialised, and playing one logs it with its sound setting.
package com.vungle.publisher;

import android.content.Context;
import android.util.Log;

public class VunglePub {
	private static final VunglePub INSTANCE = new VunglePub();
	private final AdConfig globalAdConfig = new AdConfig();
	private boolean initialised;

	public static class AdConfig {
		private boolean soundEnabled = true;

		public void setSoundEnabled(boolean soundEnabled) {
			this.soundEnabled = soundEnabled;
		}
	}

	public static VunglePub getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String appId) {
		initialised = true;
	}

	/**
	 * True as soon as init runs; the real SDK waits until an ad is downloaded.
	 */
	public boolean isAdPlayable() {
		return initialised;
	}

	public AdConfig getGlobalAdConfig() {
		return globalAdConfig;
	}

	public void playAd() {
		Log.i("VunglePub", "video ad played, sound " + globalAdConfig.soundEnabled);
	}

	public void onPause() {
		Log.i("VunglePub", "paused");
	}

	public void onResume() {
		Log.i("VunglePub", "resumed");
	}
}
