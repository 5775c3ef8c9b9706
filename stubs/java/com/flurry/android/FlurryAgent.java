// Stand-in for the Flurry analytics library: session starts/ends and events (with their
// parameters) are recorded in the process-wide list "events" and logged; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent {

	/** Every call, in order, e.g. "start key=abc", "event name=Open params={a=1, b=2}", "end". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		record("start key=" + apiKey);
	}

	public static void onEndSession(Context context) {
		record("end");
	}

	public static void logEvent(String eventName) {
		record("event name=" + eventName);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		// Sorted, so the record does not depend on the map's iteration order.
		record("event name=" + eventName + " params=" + new TreeMap<String, String>(parameters));
	}

	private static void record(String entry) {
		events.add(entry);
		Log.i(TAG, entry);
	}
}
