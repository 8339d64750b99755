/*
 * Tests the venue map screen BuscarLocalizacion with the map fragment and the geocoder replaced by
 * shadows whose static state (map, markers, camera, places) the tests read and set. open starts
 * the screen for a match id and waits until the map is ready. Taps and searches then go through
 * the shadows. Results are checked through the address text, the marker list and, on accept, the
 * result intent and the server's list of venues.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import com.google.android.gms.maps.model.LatLng;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Area E: the venue map (jobs E21-E24). The map and the geocoder are the host's (ShadowMapFragment, ShadowDeviceGeocoder). */
@RunWith(RobolectricTestRunner.class)
public class BuscarLocalizacionTest {

    @Before
    public void newDevice() {
        // The shadow state is static, so without these resets markers and places from an earlier
        // test would carry over.
        ShadowMapFragment.reset();
        ShadowDeviceGeocoder.reset();
    }

    private BuscarLocalizacion open(int gameId) throws InterruptedException {
        // Tests that never accept pass 0, since they need no real match.
        Intent intent = new Intent(AppBellarel.getInstance(), BuscarLocalizacion.class).putExtra("juego_id", gameId);
        BuscarLocalizacion activity = Robolectric.buildActivity(BuscarLocalizacion.class, intent).setup().get();
        // The map arrives later than setup, and taps made before it exists would have nothing to
        // act on.
        assertTrue(Screens.idleUntil(() -> ShadowMapFragment.map != null, 5000));
        return activity;
    }

    private static String address(Activity activity) {
        return ((TextView) activity.findViewById(R.id.direccion)).getText().toString();
    }

    /** E21: with location permitted, the map centres on the device location and marks it. */
    @Test
    public void mapCentresOnDeviceLocation() throws Exception {
        // Only coarse location is granted; the test expects that to be enough to centre the map
        // and enable the my-location layer.
        shadowOf(AppBellarel.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) AppBellarel.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The fix is served as the network provider's last known location, with that provider
        // enabled.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        open(0);
        // The test waits for the marker because the location is handled after the map is ready.
        assertTrue(Screens.idleUntil(() -> ShadowMapFragment.markers.size() == 1, 5000));
        assertTrue(ShadowMapFragment.myLocationEnabled);
        assertEquals(new LatLng(40.4168, -3.7038), ShadowMapFragment.camera);
        assertEquals(new LatLng(40.4168, -3.7038), ShadowMapFragment.markers.get(0).getPosition());
    }

    /** E22: a tap on the map shows the geocoder's address (a one-line address too) and a marker there. */
    @Test
    public void tapShowsAddressAndMarker() throws Exception {
        ShadowDeviceGeocoder.addPlace("Calle Mayor 1, 28013 Madrid, España", 40.4155, -3.7074);
        BuscarLocalizacion activity = open(0);
        // The tap point differs slightly from the geocoder's place. The address shown is the
        // place's, but the marker stays at the tapped point, not at the place's coordinates.
        ShadowMapFragment.tap(new LatLng(40.4156, -3.7073));
        assertEquals("Calle Mayor 1, 28013 Madrid, España", address(activity));
        assertEquals(new LatLng(40.4156, -3.7073), ShadowMapFragment.markers.get(0).getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.aceptar).getVisibility());
    }

    /** E22: a device location fix that arrives after a tap leaves the tapped place selected. */
    @Test
    public void lateLocationKeepsTappedPlace() throws Exception {
        ShadowDeviceGeocoder.addPlace("Calle Mayor 1, 28013 Madrid, España", 40.4155, -3.7074);
        BuscarLocalizacion activity = open(0);
        ShadowMapFragment.tap(new LatLng(40.4156, -3.7073));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        // Calling the location callback directly stands for a late fix. The marker count stays at
        // 1 and its position stays at the tap.
        activity.onLocationReceived(here);
        assertEquals(1, ShadowMapFragment.markers.size());
        assertEquals(new LatLng(40.4156, -3.7073), ShadowMapFragment.markers.get(0).getPosition());
    }

    /** E23: searching an address puts a marker titled with it and moves the camera there. */
    @Test
    public void searchPutsMarker() throws Exception {
        ShadowDeviceGeocoder.addPlace("Estadio de Vallecas, Madrid", 40.3919, -3.6588);
        BuscarLocalizacion activity = open(0);
        // The search icon opens the SearchView, which PartidoTest.find then locates in the decor
        // view.
        activity.findViewById(R.id.search).performClick();
        SearchView search = PartidoTest.find(activity.getWindow().getDecorView(), SearchView.class);
        // The lower-case part "vallecas" still finds the place, so searching by part of a name
        // works regardless of case.
        search.setQuery("vallecas", true);
        assertTrue(Screens.idleUntil(() -> ShadowMapFragment.markers.size() == 1, 5000));
        assertEquals("Estadio de Vallecas, Madrid", ShadowMapFragment.markers.get(0).getTitle());
        // A search moves the camera to the place's own coordinates, unlike a tap, which keeps the
        // tapped point.
        assertEquals(new LatLng(40.3919, -3.6588), ShadowMapFragment.camera);
        assertEquals("Estadio de Vallecas, Madrid", address(activity));
    }

    /** E24: accept saves the place as a venue of the match's organizer and returns it to the match. */
    @Test
    public void acceptSavesVenue() throws Exception {
        // Seeds a league whose first match becomes juego_id, so accept can attach the venue to
        // that match's organizer.
        PartidoTest.Liga liga = PartidoTest.Liga.seed();
        ShadowDeviceGeocoder.addPlace("Polideportivo Norte, Getafe", 40.3080, -3.7320);
        BuscarLocalizacion activity = open(liga.games.get(0));
        // The coordinates carry more than six decimals so the assertion on the stored latitude can
        // show how they are cut.
        ShadowMapFragment.tap(new LatLng(40.308012345, -3.732098765));
        activity.findViewById(R.id.aceptar).performClick();
        // Accept finishes the screen only after the save, so the test waits for isFinishing.
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Polideportivo Norte, Getafe", result.getStringExtra("direccion"));
        JSONArray venues = PartidoTest.api("juegos/lugares_organizador", "juego_id", liga.games.get(0)).getJSONArray("lugares");
        assertEquals(1, venues.length());
        // The id returned to the match equals the saved venue's id, so the match screen can refer
        // to that venue.
        assertEquals(result.getIntExtra("id_lugar", 0), venues.getJSONObject(0).getInt("id"));
        assertEquals("Polideportivo Norte, Getafe", venues.getJSONObject(0).getString("nombre"));
        // The latitude is stored with six decimals: 40.308012345 becomes "40.308012". Here the
        // seventh digit is 3, so cutting and rounding give the same result.
        assertEquals("40.308012", venues.getJSONObject(0).getString("latitud"));
    }
}
