// Stand-in for Google Maps' BitmapDescriptor (Play services): names the image of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	/** The drawable resource id of the image. */
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
