// Plays the phone that the app runs on under Robolectric: line number and SIM, location on with a
// fix, and the contacts provider.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Phone {
	public static void play(String number, double lat, double lon) {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setLine1Number(number);
		shadowOf(tm).setSimOperatorName("SKTelecom");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		fix(lat, lon);
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	/** Gives the phone a new GPS fix, as its last known location and to every listener. */
	public static void fix(double lat, double lon) {
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
	}
}
