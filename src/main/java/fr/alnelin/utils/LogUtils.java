/*
 * Forwards debug, info and error messages to android.util.Log, and builds tags from a class name
 * behind a fixed prefix.
 */
package fr.alnelin.utils;

import android.util.Log;

/**
 * Thin wrappers on android.util.Log under the app's tags.
 */
public class LogUtils {

	private static final String LOG_PREFIX = "alnelin_";
	private static final int MAX_LOG_TAG_LENGTH = 23;

	public static String makeLogTag(Class<?> cls) {
		String tag = LOG_PREFIX + cls.getSimpleName();
		// A tag longer than 23 characters keeps only its first 23, so a 30-character tag loses its
		// last 7.
		return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
	}

	public static void LOGD(String tag, String message) {
		Log.d(tag, message);
	}

	public static void LOGD(String tag, String message, Throwable cause) {
		Log.d(tag, message, cause);
	}

	public static void LOGI(String tag, String message) {
		Log.i(tag, message);
	}

	public static void LOGE(String tag, String message) {
		Log.e(tag, message);
	}
}
