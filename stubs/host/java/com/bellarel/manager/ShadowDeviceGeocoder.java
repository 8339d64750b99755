package com.bellarel.manager;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part under Robolectric: the device's geocoding service behind Geocoder. It knows the
 * places a test adds. (Robolectric's own ShadowGeocoder keeps its answers on each Geocoder object,
 * and the app makes a new Geocoder for every look-up.) A point gets the nearest known place; a
 * name gets the places whose address contains it.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    private static final List<Address> places = new ArrayList<>();

    /** A place the geocoder knows: its one-line address and position. */
    public static void addPlace(String addressLine, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, addressLine);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> nearest = new ArrayList<>(places);
        nearest.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return new ArrayList<>(nearest.subList(0, Math.min(maxResults, nearest.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address a : places)
            if (found.size() < maxResults && a.getAddressLine(0).toLowerCase(Locale.ROOT).contains(locationName.trim().toLowerCase(Locale.ROOT)))
                found.add(a);
        return found;
    }

    /** Forgets the places of an earlier test (a test calls it first). */
    public static void reset() {
        places.clear();
    }
}
