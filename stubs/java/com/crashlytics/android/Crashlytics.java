/*
 * Stand-in for the Crashlytics crash reporting service: start() only notes that reporting was
 * asked for; no report is ever sent.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
		Log.i("Crashlytics", "crash reporting stand-in started for " + context.getPackageName());
	}
}
