// Stand-in for Play Services' LocationRequest: the interval and distance handed to the platform.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	long interval = 1000;
	float smallestDisplacement;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Ignores the priority, as setFastestInterval ignores its value, unlike Play Services.
	 */
	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}
}
