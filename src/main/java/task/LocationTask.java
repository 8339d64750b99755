package task;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import util.LocationCallback;

/**
 * Finds the device location once and hands it to the callback on the main thread. The caller
 * must already hold the location permission.
 */
public class LocationTask {

    private final Activity activity;
    private final LocationCallback callback;

    public LocationTask(Activity activity, LocationCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Uses the newest last known fix; without one, waits for a single fix from the network
     * provider. With neither, onLocationUnavailable is called.
     */
    public void start() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                callback.onLocationReceived(best);
                return;
            }
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onLocationReceived(location);
                    }
                }, Looper.getMainLooper());
                return;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        callback.onLocationUnavailable();
    }
}
