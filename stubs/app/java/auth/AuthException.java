/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthException (play-services-auth): an
 * unrecoverable failure of the Google sign-in token service (see AuthTokens).
 */
package auth;

public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }
}
