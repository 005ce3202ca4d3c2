// Stand-in for Google Maps' SupportMapFragment (Play services): a support-library fragment that
// holds one GoogleMap stand-in, which keeps what the app puts on the map; it draws no map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty view in place of the rendered map.
		return new FrameLayout(inflater.getContext());
	}

	/** Hands the map to the callback on the main thread, as the real map does once it is ready. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
