/*
 * Stand-in for the old Google Analytics for Android SDK, which no package registry serves. Nothing
 * leaves the device: tracked hits are kept until dispatch, which writes them to the log.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private final List<String> hits = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		hits.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String page) {
		hits.add("page " + page);
	}

	public synchronized boolean dispatch() {
		for (String hit : hits) {
			Log.i("GoogleAnalytics", accountId + " " + hit);
		}
		hits.clear();
		return true;
	}

	public synchronized void stop() {
		accountId = null;
	}
}
