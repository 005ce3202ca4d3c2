/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the availability check looks for the
 * Play services package (com.google.android.gms) on the device; when it is missing, the error
 * dialog offers to install it from the store.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GooglePlayServicesUtil {

	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/** A missing Play services package can be installed by the user. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Cette application a besoin des services Google Play, absents de votre appareil.")
				.setPositiveButton("Installer", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
						activity.startActivityForResult(intent, requestCode);
					}
				})
				.create();
	}
}
