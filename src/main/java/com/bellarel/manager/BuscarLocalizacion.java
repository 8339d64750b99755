/*
 * Lets the user pick a place for a game on a Google map, saves it through the API and returns the
 * address and venue id to the caller. A place can come from a tap on the map, reverse geocoded on
 * the UI thread, or from a text search, geocoded in AddressSearchTask. Before either, the device
 * location from onLocationReceived can place a marker. Each path sets the shared selectedLatLng,
 * and the tap and search paths also set address and show the accept button. Accepting trims the
 * coordinates and runs SavePlaceTask, which finishes the activity with RESULT_OK on success. Map
 * setup waits for onMapReady, which checks Play services and the coarse-location permission before
 * enabling my-location and starting LocationTask; onRequestPermissionsResult does the same once
 * the permission is granted.
 */
package com.bellarel.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

import api.ApiRequest;
import api.model.Venue;
import api.client.ResponseParser;
import task.BaseTask;
import task.LocationTask;
import util.AppFlags;
import util.LocationCallback;
import util.StringUtils;
import analytics.AnalyticsHelper;

/*
 * La Actividad BuscarLocalizacion te ayuda a buscar un sitio para un partido.
 * Una vez que encuentras el sitio, lo asignas al partido.
 */

@SuppressLint("NewApi")
public class BuscarLocalizacion extends AppCompatActivity implements OnMapReadyCallback, SearchView.OnQueryTextListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, LocationCallback {

    /**
     * Used as the context and permission-request target inside anonymous listeners, where this
     * refers to the listener.
     */
    private Activity activity;

    private SearchView searchView;

    /**
     * Stays null until a tap or search resolves an address; onLocationReceived checks this so a
     * late device fix does not replace the user's choice.
     */
    private String address;

    /**
     * Stays 0 when the starting intent has no juego_id extra, and is sent that way by
     * SavePlaceTask.
     */
    private int gameId;
    /**
     * Both are filled only when the accept button is pressed, just before SavePlaceTask starts.
     */
    private String latitude;
    private String longitude;

    /*
     * Mapa de Google
     */
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Read by the accept button; set by the device-location, tap and search paths.
     */
    private LatLng selectedLatLng = null;

    /*
     * Vistas de la interfaz
     */
    private TextView addressText;
    /**
     * Hidden on every tap and shown again only once an address is resolved.
     */
    private LinearLayout acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.buscar_localizacion_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;

        // getExtras returns null for an intent without extras, so containsKey would throw; the
        // catch leaves gameId at 0.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("juego_id")) {
                gameId = extras.getInt("juego_id");
            }
        } catch (Exception exception) {
        }

        if (!AppFlags.debug) {
            AppBellarel application = (AppBellarel) getApplication();
            application.getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        this.addressText = (TextView) findViewById(R.id.direccion);
        this.acceptButton = (LinearLayout) findViewById(R.id.aceptar);
        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Concatenating with an empty string gives the double's decimal text, for example
                // "40.4167754".
                String sourceLatitude = selectedLatLng.latitude + "";
                String sourceLongitude = selectedLatLng.longitude + "";

                try {
                    // Keeps the first 9 characters: "40.4167754" becomes "40.416775" and
                    // "-3.7037902" becomes "-3.703790". A shorter text such as "2.5" makes
                    // substring throw, and the catch keeps it whole.
                    latitude = "" + sourceLatitude.substring(0, 9);
                    longitude = "" + sourceLongitude.substring(0, 9);
                } catch (Exception ex) {
                    latitude = "" + sourceLatitude;
                    longitude = "" + sourceLongitude;
                }

                // The task reads address, latitude, longitude and gameId from the activity fields,
                // so they must be set before start.
                SavePlaceTask task = new SavePlaceTask();
                task.start();
            }
        });

        GoogleApiAvailability googleAvailability = GoogleApiAvailability.getInstance();
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        // The map is requested only when Play services report SUCCESS; 1972 is passed as the error
        // dialog's request code. An unavailable, non-resolvable service leaves the map unloaded
        // here.
        int result = googleAvailability.isGooglePlayServicesAvailable(getApplicationContext());

        if (result == ConnectionResult.SUCCESS) {
            mapFragment.getMapAsync(BuscarLocalizacion.this);
        } else if (googleAvailability.isUserResolvableError(result)) {
            googleAvailability.getErrorDialog(this, result, 1972).show();
        }
    }

    // Comprueba si el dispositivo es compatible con el mapa

    private boolean checkPlayServices() {
        // Repeats the availability check once the map exists: it returns true only on SUCCESS, and
        // otherwise shows the resolution dialog or, when that is impossible, closes the activity
        // and returns false.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 1972).show();
            } else {
                AppFlags.log("This device is not supported.");
                finish();
            }
            return false;
        }

        return true;
    }

    // Maneja la respuesta de la Geolocalización

    @Override
    public void onLocationReceived(Location location) {
        // A fix that arrives before the map is ready, or after the user picked a place, is ignored.
        if (googleMap != null && address == null) {
            // Centers at zoom 12 on the fix, then replaces any marker with one at the same point.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 12.0F));

            googleMap.clear();
            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_blue_48dp));
            markerOptions.position(latlng);
            markerOptions.draggable(false);
            googleMap.addMarker(markerOptions);

            // Sets only the coordinates: address stays null and the accept button stays as it was.
            selectedLatLng = latlng;
        }
    }

    @Override
    public void onLocationUnavailable() {
    }

    @Override
    public void onMapReady(GoogleMap googleMapSource) {
        // Saved first, because the tap, search and location callbacks all check googleMap before
        // using it.
        this.googleMap = googleMapSource;

        // Turns off the map toolbar buttons that appear when a marker is tapped.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Registered here rather than in onCreate, so taps can only arrive once the map exists.
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);

        /*
         * Analiza si se puede utilizar la geocodificación
         */

        if (checkPlayServices()) {

            // Three branches: permission already granted starts location right away; a denied
            // request with rationale shows an explanation first; otherwise the system dialog is
            // shown directly.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // True after an earlier denial; the custom dialog asks for the permission only if
                // the user accepts it.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final Dialog dialog = new Dialog(BuscarLocalizacion.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_pregunta);
                    dialog.setCancelable(true);

                    TextView tv_title = (TextView) dialog.findViewById(R.id.titulo_popup);
                    tv_title.setText(getString(R.string.atencion));

                    TextView tv_text = (TextView) dialog.findViewById(R.id.texto_pregunta);
                    tv_text.setText(R.string.msg_permiso_localizacion);

                    FrameLayout button_no = (FrameLayout) dialog.findViewById(R.id.bt_cancelar);
                    TextView tv_button_no = (TextView) dialog.findViewById(R.id.txt_bt_cancelar);
                    button_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    tv_button_no.setTextColor(getResources().getColor(R.color.grisSilverChalice));

                    FrameLayout button_si = (FrameLayout) dialog.findViewById(R.id.bt_aceptar);
                    button_si.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Request code 1 is the only case onRequestPermissionsResult handles.
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                        }
                    });

                    dialog.show();
                } else {
                    // Preguntar
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            } else {
                // Reached only with the permission granted, which setMyLocationEnabled requires.
                googleMap.setMyLocationEnabled(true);
                new LocationTask(this, this).start();
            }

        }

    }

    // Cuando el usuario hace click en un punto del mapa

    @Override
    public void onMapClick(LatLng latLng) {
        if (googleMap != null) {
            AppFlags.log("New marker added@" + latLng.toString());
            // Clears the previous marker and hides the accept button, so a tap that resolves no
            // address leaves nothing selectable.
            googleMap.clear();
            acceptButton.setVisibility(View.GONE);

            Geocoder coder = new Geocoder(getBaseContext());
            List<Address> addresses = null;

            try {
                // Synchronous reverse geocoding on the UI thread, limited to one result, so the
                // loop below runs at most once.
                addresses = coder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null only when geocoding throws. An empty list shows no message and leaves the
            // previous address, with the accept button hidden along with its marker.
            if (addresses == null) {
                Toast.makeText(getBaseContext(), getString(R.string.noresultados), Toast.LENGTH_SHORT).show();
            } else {
                for (int i = 0; i < addresses.size(); i++) {
                    Address location = addresses.get(i);

                    String extra2, extra3;

                    extra2 = "";
                    extra3 = "";

                    if (StringUtils.isNotEmpty(location.getAddressLine(1))) {
                        extra2 = ", " + location.getAddressLine(1);
                    }

                    if (StringUtils.isNotEmpty(location.getAddressLine(2))) {
                        extra3 = ", " + location.getAddressLine(2);
                    }

                    this.address = String.format("%s%s%s", location.getMaxAddressLineIndex() >= 0 ? location.getAddressLine(0) : "", extra2, extra3);

                    addressText.setText(address);

                    // The accept button appears again only together with a new marker and address.
                    acceptButton.setVisibility(View.VISIBLE);

                    MarkerOptions marker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_blue_48dp));
                    marker.position(latLng);
                    marker.draggable(false);
                    googleMap.addMarker(marker);
                    selectedLatLng = latLng;
                }
            }
        }
    }

    // Cuando el usuario deja presionado un punto

    @Override
    public void onMapLongClick(LatLng latLng) {
        if (googleMap != null) {
            // A long press only recenters the camera; it does not select a place.
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /*
     * Manejo del action bar
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /*
         * Inflate the menu; this adds items to the action bar if it is present.
         */

        getMenuInflater().inflate(R.menu.mapa_detalle, menu);

        /*
         * Configura el buscador
         */
        MenuItem item = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(item);

        // The search box is set up only when the menu item provides a SearchView.
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.ejemplo_lugar));
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Manejo individual de las búsquedas
     */

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Empty queries start no geocoding task.
        if (StringUtils.isNotEmpty(s)) {
            AddressSearchTask task = new AddressSearchTask();
            task.start(s);
        }

        // Returning false leaves the SearchView to perform its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permisos, int[] results) {
        switch (requestCode) {
            case 1: {
                // results is empty when the request was cancelled; the map must also be ready
                // before my-location can be enabled.
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED) && (googleMap != null)) {
                    googleMap.setMyLocationEnabled(true);
                    new LocationTask(this, this).start();
                }
                // Any other request code is ignored.
                return;
            }
        }
    }

    /*
     * Implementación de web services
     */

    /*
     * Controla la busqueda de una o varias direcciones a través de la Geolocalización
     */

    private class AddressSearchTask extends BaseTask<String, Void, List<Address>> {

        /**
         * Forward geocodes the submitted text off the UI thread and shows the match on the map.
         */
        @Override
        protected List<Address> doInBackground(String... params) {
            Geocoder coder = new Geocoder(getBaseContext());
            List<Address> addresses = null;

            try {
                // Limited to one result; an IOException leaves addresses null.
                addresses = coder.getFromLocationName(params[0], 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            // Null only after an IOException. An empty list clears the markers but keeps the
            // previous address, selection and accept button.
            if (addresses == null) {
                Toast.makeText(getBaseContext(), getString(R.string.noresultados), Toast.LENGTH_SHORT).show();
            } else {
                if (googleMap != null) {
                    googleMap.clear();

                    for (int i = 0; i < addresses.size(); i++) {
                        Address location = addresses.get(i);

                        LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());

                        String extra2, extra3;

                        extra2 = "";
                        extra3 = "";

                        if (StringUtils.isNotEmpty(location.getAddressLine(1))) {
                            extra2 = ", " + location.getAddressLine(1);
                        }

                        if (StringUtils.isNotEmpty(location.getAddressLine(2))) {
                            extra3 = ", " + location.getAddressLine(2);
                        }

                        String completeAddress = String.format("%s%s%s", location.getMaxAddressLineIndex() >= 0 ? location.getAddressLine(0) : "", extra2, extra3);

                        MarkerOptions marker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_blue_48dp));
                        marker.position(latlng);
                        // Search markers carry the address as their title, unlike tap markers.
                        marker.title(completeAddress);
                        // With several results the last one would become the selection; here the
                        // limit of one makes it the only one.
                        selectedLatLng = latlng;
                        googleMap.addMarker(marker);
                        acceptButton.setVisibility(View.VISIBLE);

                        // The camera moves only to the first result and keeps the current zoom.
                        if (i == 0) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
                        }

                        // The same address text is shown and later sent by SavePlaceTask.
                        address = completeAddress;
                        addressText.setText(address);
                    }
                }
            }
        }
    }

    /*
     * Controla la selección de un lugar al que asistirá el partido
     */

    private class SavePlaceTask extends BaseTask<String, Void, Venue> {

        private final ApiRequest request;

        public SavePlaceTask() {
            // A new request is built for each accept press, since a new task is created every
            // time.
            request = new ApiRequest("juegos/nuevo_lugar_organizador");
        }

        @Override
        protected Venue doInBackground(String... params) {
            try {
                // Sends the fields as they stand when the background thread runs.
                request.putInt("juego_id", gameId);
                request.putString("nombre", address);
                request.putString("latitud", latitude);
                request.putString("longitud", longitude);

                String json = request.send(5);

                return ResponseParser.parseVenue(json);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed request yields null, which leaves the activity open without a message.
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Venue venue) {
            // Only a parsed venue closes the screen; its id and the chosen address go back to the
            // caller as "id_lugar" and "direccion".
            if (venue != null) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("direccion", address);
                returnIntent.putExtra("id_lugar", venue.getId());
                setResult(RESULT_OK, returnIntent);
                BuscarLocalizacion.this.finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are reported in matching pairs, and only outside debug builds.
        if (!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStop(this);
        }
    }

}
