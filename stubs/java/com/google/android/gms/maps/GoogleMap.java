// Stand-in for Google Maps' GoogleMap (Play services): keeps the markers, the info-window
// listener and the last camera move the app asks for, so a run can read them; it draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnInfoWindowClickListener infoWindowClickListener;
	private CameraUpdate camera;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	/** The markers on the map, in the order they were added (read by runs and tests). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** The last camera move asked for, or null (read by runs and tests). */
	public CameraUpdate getCameraUpdate() {
		return camera;
	}

	/** What a tap on the marker's info window does: hands the marker to the listener. */
	public void performInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
