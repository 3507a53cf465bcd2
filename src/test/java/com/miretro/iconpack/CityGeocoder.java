/*
 * Robolectric shadow for Geocoder that reports the service as present and answers city searches
 * from a fixed table of three places, two of which have the locality Lisbon. Tests turn it on with
 * @Config(shadows = CityGeocoder.class).
 */
package com.miretro.iconpack;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoding service: answers a city search from a small table of places. */
@Implements(Geocoder.class)
public class CityGeocoder {
    static final List<Address> PLACES = new ArrayList<>();

    static {
        place("Oslo", "Oslo", "Norway", 59.91, 10.75);
        place("Lisbon", "Lisboa", "Portugal", 38.72, -9.14);
        place("Lisbon", "Iowa", "United States", 41.92, -91.39);
    }

    private static void place(String locality, String region, String country, double lat, double lon) {
        Address address = new Address(Locale.ROOT);
        address.setLocality(locality);
        address.setAdminArea(region);
        address.setCountryName(country);
        address.setLatitude(lat);
        address.setLongitude(lon);
        PLACES.add(address);
    }

    /**
     * Returning true makes the code under test use the geocoder path.
     */
    @Implementation protected static boolean isPresent() { return true; }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
        // Matches a case-insensitive prefix of the locality, in table order, and stops at max
        // results; "lis" finds both Lisbon entries. The listener is called at once, with an empty
        // list when nothing matches.
        List<Address> found = new ArrayList<>();
        for (Address place : PLACES) {
            if (found.size() < max && place.getLocality().toLowerCase(Locale.ROOT)
                    .startsWith(name.toLowerCase(Locale.ROOT))) found.add(place);
        }
        listener.onGeocode(found);
    }
}
