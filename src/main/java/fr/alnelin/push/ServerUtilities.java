/*
 * Registers, unregisters and updates this device with the push server, each on its own AsyncTask
 * so the network work stays off the calling thread. Registration asks GoogleCloudMessaging for an
 * id, POSTs it with the installed version code, and only then stores both in AlnelinPrefs.
 * Unregistration reads the stored id back from there. All three go through post, and any
 * IOException it throws is logged and ends the task.
 */
package fr.alnelin.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.alnelin.utils.LogUtils;
import fr.alnelin.utils.UiUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Push registration: the id handed out by GCM is sent to the app's push server (the config's
 * "PushServer" link) and kept in AlnelinPrefs.
 */
public final class ServerUtilities {

	private static final String TAG = ServerUtilities.class.getSimpleName();

	/** Project number the registration ids are asked for. */
	static final String SENDER_ID = "418260537194";

	public static void registerInBackground(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// register blocks until an id comes back or throws IOException, which is why
					// it runs in doInBackground.
					String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					int versionCode = getVersionCode(context);
					// Storing comes after the POST, so a refused or failed POST leaves the earlier
					// stored values untouched.
					post(context, "register", "regId=" + URLEncoder.encode(regId, "UTF-8") + "&version=" + versionCode);
					SharedPreferences.Editor editor = context.getSharedPreferences("AlnelinPrefs", Context.MODE_PRIVATE).edit();
					editor.putString("registration_id", regId);
					editor.putInt("registered_versionCode", versionCode);
					editor.commit();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "register: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	public static void unregisterInBackground(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SharedPreferences prefs = context.getSharedPreferences("AlnelinPrefs", Context.MODE_PRIVATE);
				try {
					GoogleCloudMessaging.getInstance(context).unregister();
					// The id sent is the one stored at registration, and its key is removed only
					// after both the unregister and the POST succeed.
					post(context, "unregister", "regId=" + URLEncoder.encode(prefs.getString("registration_id", ""), "UTF-8"));
					prefs.edit().remove("registration_id").commit();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "unregister: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	/** Tells the push server that this id now runs the installed version. */
	public static void majRegistrationInBackground(final Context context, final String regId) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					post(context, "update", "regId=" + URLEncoder.encode(regId, "UTF-8") + "&version=" + getVersionCode(context));
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "update: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The running package's own name is looked up, so callers are not made to handle the
			// checked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/** POSTs the form to the push server's action; any answer but 200 is an IOException. */
	private static void post(Context context, String action, String form) throws IOException {
		// The action is appended straight to the configured link, so a link ending in "/" plus
		// "register" gives ".../register"; the link must carry its own trailing separator.
		URL url = new URL(UiUtils.getLinkFromConfig(context, "PushServer") + action);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		try {
			http.setDoOutput(true);
			http.setConnectTimeout(10000);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			byte[] body = form.getBytes("UTF-8");
			// Fixed-length streaming sends the exact byte count as Content-Length, measured on the
			// UTF-8 bytes rather than on the string length.
			http.setFixedLengthStreamingMode(body.length);
			OutputStream out = http.getOutputStream();
			out.write(body);
			out.close();
			// getResponseCode sends the request and waits for the status; a 500, for example,
			// becomes an IOException that the calling task logs.
			int status = http.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) throw new IOException("push server answered " + status);
		} finally {
			// Disconnect runs on success and on failure alike.
			http.disconnect();
		}
	}
}
