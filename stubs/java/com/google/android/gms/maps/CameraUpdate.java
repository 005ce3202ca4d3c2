// Stand-in for Google Maps' CameraUpdate (Play services): the area the camera is asked to show.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	public final LatLngBounds bounds;
	/** Pixels kept between the bounds and the map's edges. */
	public final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}
}
