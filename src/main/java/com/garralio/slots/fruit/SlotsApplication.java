/*
 * Creates the analytics Tracker on first request; the method is synchronized, so concurrent first
 * calls still share one instance.
 */
package com.garralio.slots.fruit;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/** Holds the one analytics Tracker of the app. */
public class SlotsApplication extends Application {
	private Tracker tracker;

	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = new Tracker();
		}
		return tracker;
	}
}
