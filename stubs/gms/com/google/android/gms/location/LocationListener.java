// Stand-in for Play Services' LocationListener: receives the fixes of a LocationClient.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
