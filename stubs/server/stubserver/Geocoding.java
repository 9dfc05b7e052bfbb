// Stands in for the device's reverse geocoding service (android.location.Geocoder): the nearest place of the seed's "geocoder" list.
package stubserver;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class Geocoding {

	/**
	 * Returns a single address whatever maxResults is, and does not range-check the coordinates,
	 * unlike Android's Geocoder, which throws IllegalArgumentException for latitude or longitude
	 * out of range.
	 */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		JsonObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (JsonElement e : JsonParser.parseReader(new InputStreamReader(Geocoding.class.getResourceAsStream("/tms-data.json"), StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonArray("geocoder")) {
			JsonObject p = e.getAsJsonObject();
			double d = Math.hypot(p.get("Latitude").getAsDouble() - latitude, p.get("Longitude").getAsDouble() - longitude);
			if (d < bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		Address a = new Address(Locale.US);
		for (int i = 0; i < best.getAsJsonArray("AddressLines").size(); i++)
			a.setAddressLine(i, best.getAsJsonArray("AddressLines").get(i).getAsString());
		a.setLocality(best.get("Locality").getAsString());
		a.setAdminArea(best.get("AdminArea").getAsString());
		a.setPostalCode(best.get("PostalCode").getAsString());
		a.setLatitude(latitude);
		a.setLongitude(longitude);
		return List.of(a);
	}
}
