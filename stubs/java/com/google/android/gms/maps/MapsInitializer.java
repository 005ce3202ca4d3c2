// Stand-in for Google Maps' MapsInitializer (Play services): nothing to set up without a renderer.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/** Returns 0 (ConnectionResult.SUCCESS). */
	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
