// Stand-in for the platform geocoder of a phone with no geocoding backend installed: getFromLocation throws
// IOException("Service not Available") as such a phone does. Registered for every run in robolectric.properties.
package phone;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class NoGeocoderBackend {
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		throw new IOException("Service not Available");
	}
}
