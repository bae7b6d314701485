/*
 * Wraps the Firebase Analytics instance for one context and sends screen views and events through
 * it. Each event helper builds a Bundle of string parameters and passes it to logEvent, so every
 * event goes through the same call.
 */
package app.base.lib.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

	Context context;
	FirebaseAnalytics analytics;

	public AnalyticsTracker(Context context) {

		this.context = context;
		analytics = FirebaseAnalytics.getInstance(context);
	}

	// Get the analytics instance
	private FirebaseAnalytics getAnalytics() {
		return this.analytics;
	}


	public void logScreen(Activity activity, String className) {
		// The class name is passed both as the screen name and as the screen class override.
		getAnalytics().setCurrentScreen(activity, className, className);
	}

	public void logSearch(final String search) {


		Bundle params = new Bundle();
		params.putString("search_term", search);
		logEvent("search", params);

	}

	public void logEvent(String event_category, Bundle data) {

		getAnalytics().logEvent(event_category, data);
	}

	public void logAction(String event_category,String action, String title) {
		Bundle params = new Bundle();
		params.putString( "action", action );
		params.putString("label", title);
		logEvent(event_category, params);
	}

	public void logSearchResults(final String search) {


		Bundle params = new Bundle();
		// Uses the same search_term key as logSearch, so both events can be matched on one
		// parameter.
		params.putString("search_term", search);
		logEvent("view_search_results", params);
	}
}
