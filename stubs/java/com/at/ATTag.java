// Stand-in for the AT Internet (XiTi) analytics library: init keeps the tag configuration in
// static state, and every hit is recorded in the process-wide list "hits" and logged; nothing is
// sent anywhere.
package com.at;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ATTag {

	/** Every init and hit, in order, e.g. "init subdomain=x site=1", "page site=1 name=Home". */
	public static final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

	private static final String TAG = "ATTag";

	private static ATTag current;

	private final String subdomain;
	private final String siteId;
	private final String subsite;

	private ATTag(String subdomain, String siteId, String subsite) {
		this.subdomain = subdomain;
		this.siteId = siteId;
		this.subsite = subsite;
	}

	public static synchronized ATTag init(Context context, String subdomain, String siteId, String subsite) {
		current = new ATTag(subdomain, siteId, subsite);
		record("init subdomain=" + subdomain + " site=" + siteId + " subsite=" + subsite);
		return current;
	}

	/** Records a hit against the tag set up by init; a hit before init is kept as queued. */
	static synchronized void send(String hit) {
		if (current == null) {
			record(hit + " (queued: no init yet)");
		} else {
			record(hit.replaceFirst(" ", " site=" + current.siteId + " "));
		}
	}

	private static void record(String entry) {
		hits.add(entry);
		Log.i(TAG, entry);
	}
}
