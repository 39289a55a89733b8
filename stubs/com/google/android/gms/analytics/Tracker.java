/*
 * Stand-in for the analytics service's tracker: with no analytics service, each hit is logged.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {

	private static final String LOG_TAG = "Tracker";
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void send(Map<String, String> hit) {
		Log.i(LOG_TAG, mTrackingId + " " + hit);
	}
}
