/*
 * Stand-in for com.google.android.gms.auth.GooglePlayServicesAvailabilityException
 * (play-services-auth): the token service needs Play services to be installed or updated first.
 * Like the real class it is a UserRecoverableAuthException, whose intent opens the fix, and it
 * carries the ConnectionResult status code for GooglePlayServicesUtil.getErrorDialog.
 */
package auth;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

public class PlayServicesException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public PlayServicesException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
