package com.moe.pushlibrary.models;

/**
 * A latitude and longitude pair.
 */
public class GeoLocation {
	public double latitude;
	public double longitude;

	/**
	 * Coordinates are kept exactly as given; nothing checks their range.
	 */
	public GeoLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
