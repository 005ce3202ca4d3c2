package fr.alnelin.storelocator;

import android.location.Location;

/**
 * Represents a store of the store file, as read from the stores table of ConfigProvider.
 */
public class StoreItem {

	private String id, label, address, postCode, city, country, phone, fax, url, visual, week;
	private double lat, lng;
	/**
	 * Distance in km from the last location given to setDistance, rounded to 0.1 km. Null when no
	 * location was given.
	 */
	private Double distance;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVisual() {
		return visual;
	}

	public void setVisual(String visual) {
		this.visual = visual;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public Double getDistance() {
		return distance;
	}

	/**
	 * Sets the distance in km from the given location to this store, for example 2.5 for 2 480 m.
	 * Must be called after setLat and setLng. A null location leaves no distance.
	 */
	public void setDistance(Location location) {
		if (location == null) {
			distance = null;
			return;
		}
		float[] results = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, results);
		distance = Math.round(results[0] / 100.0) / 10.0;
	}
}
