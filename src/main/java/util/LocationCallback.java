package util;

import android.location.Location;

/**
 * Receives the result of a LocationTask.
 */
public interface LocationCallback {

    void onLocationReceived(Location location);

    void onLocationUnavailable();
}
