/*
 * Stand-in for Google Analytics: makes trackers from the app's tracker settings (res/xml) that
 * record their hits on this device and send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final Context context;
	private boolean dryRun;

	private GoogleAnalytics(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new GoogleAnalytics(context);
		}
		return instance;
	}

	/** A tracker with the ga_trackingId of the given XML settings. */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		try {
			XmlResourceParser parser = context.getResources().getXml(configResId);
			for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlResourceParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
					trackingId = parser.nextText();
				}
			}
			parser.close();
		} catch (Exception e) {
			throw new IllegalArgumentException("unreadable tracker settings", e);
		}
		return new Tracker(trackingId);
	}

	/** Nothing is sent either way. */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}
}
