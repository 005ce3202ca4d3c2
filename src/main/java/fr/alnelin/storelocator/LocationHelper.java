package fr.alnelin.storelocator;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Finds the device's location from Android's GPS and network providers and hands it to a
 * LocationResult. The caller must hold the location permission.
 */
public class LocationHelper {

	LocationManager lm;
	LocationResult locationResult;

	/**
	 * Receives the location found.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/**
	 * Hands the newest last known location to the result at once. Without one, waits for the
	 * first fix of the enabled providers and hands that over. Returns false when no provider is
	 * enabled, and nothing is handed over then.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gpsEnabled && !networkEnabled) {
			return false;
		}
		Location gpsLocation = gpsEnabled ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
		Location networkLocation = networkEnabled ? lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
		Location last = gpsLocation;
		if (last == null || (networkLocation != null && networkLocation.getTime() > last.getTime())) {
			last = networkLocation;
		}
		if (last != null) {
			locationResult.gotLocation(last);
			return true;
		}
		if (gpsEnabled) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
		if (networkEnabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
		return true;
	}

	/**
	 * Takes the first fix of either provider, then stops listening.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lm.removeUpdates(this);
			locationResult.gotLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
}
