// Stand-in for Play Services' LocationClient: hands on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager lm;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final List<android.location.LocationListener> listeners = new ArrayList<android.location.LocationListener>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failed) {
		// The failure listener is dropped, so onConnectionFailed never fires.
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		// Calls onConnected at once with a null hint, unlike Play Services, which connects
		// asynchronously.
		callbacks.onConnected(null);
	}

	public void disconnect() {
		for (android.location.LocationListener l : listeners)
			lm.removeUpdates(l);
		listeners.clear();
	}

	public Location getLastLocation() {
		Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		Location last = getLastLocation();
		if (last != null)
			listener.onLocationChanged(last);
		android.location.LocationListener pl = listener::onLocationChanged;
		listeners.add(pl);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				lm.requestLocationUpdates(p, request.interval, request.smallestDisplacement, pl, Looper.getMainLooper());
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
