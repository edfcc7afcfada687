/*
 * Stand-in for Google Analytics' Tracker (an analytics service, not rebuilt): it only logs.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void trackView(String screen) {
		Log.d(EasyTracker.TAG, "view " + screen);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Log.d(EasyTracker.TAG, "event " + category + " " + action + " " + label + " " + value);
	}
}
