/*
 * Stand-in for Google Cloud Messaging and Google's push server: register() hands out this app's
 * registration id (made once, kept until unregister()), as the push server would; both calls
 * block, fail on the main thread and fail when Play services is missing from the device. No
 * message is ever pushed.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

	public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		check();
		if (senderIds == null || senderIds.length == 0) throw new IllegalArgumentException("No senderIds");
		SharedPreferences registrations = registrations();
		String regId = registrations.getString("regId", null);
		if (regId == null) {
			SecureRandom random = new SecureRandom();
			StringBuilder sb = new StringBuilder("APA91b");
			for (int i = 0; i < 134; i++) sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
			regId = sb.toString();
			registrations.edit().putString("regId", regId).commit();
		}
		return regId;
	}

	public void unregister() throws IOException {
		check();
		registrations().edit().remove("regId").commit();
	}

	private void check() throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException(ERROR_MAIN_THREAD);
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
			throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
	}

	/** What Google's push server keeps for this app on this device. */
	private SharedPreferences registrations() {
		return context.getSharedPreferences("com.google.android.gms.gcm.registrations", Context.MODE_PRIVATE);
	}
}
