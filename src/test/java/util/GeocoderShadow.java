/*
 * Robolectric shadow that stands in for Geocoder: both coordinate and name lookups ignore their
 * query and return the leading entries of one shared static list that tests fill.
 */
package util;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The platform's geocoding service for tests: answers both lookups from the addresses a test sets. */
@Implements(Geocoder.class)
public class GeocoderShadow {
    /**
     * Static and shared by every test, and never cleared here, so a test must reset it. Entries
     * come back in insertion order.
     */
    public static List<Address> addresses = new ArrayList<Address>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns a subList view of the shared list, not a copy. The min caps the count, so
        // maxResults 5 with 2 addresses gives both.
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return getFromLocation(0, 0, maxResults);
    }
}
