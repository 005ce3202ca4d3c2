/*
 * Stand-in for Google Play services' ConnectionResult: the result codes the availability check
 * of GooglePlayServicesUtil (stand-in) answers.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
