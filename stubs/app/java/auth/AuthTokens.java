/*
 * Stand-in for the Google sign-in token service, com.google.android.gms.auth.GoogleAuthUtil
 * (play-services-auth): getToken(context, account, scope) and getAccountId(context, account).
 * It asks no server and no Play services: the account id and the token are worked out from the
 * account name alone, so the same account always gives the same pair.
 *  - account id: the first 8 bytes of SHA-256 over the lower-cased, trimmed account name, as an
 *    unsigned decimal number;
 *  - token: "standin." followed by that account id.
 * An empty account, or one that is not an email address, throws AuthException, as the real
 * service does for an unknown account.
 */
package auth;

import android.content.Context;
import android.util.Patterns;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

public final class AuthTokens {

    private static final String TOKEN_PREFIX = "standin.";

    private AuthTokens() {
    }

    /**
     * The OAuth2 token of the account for the scope.
     */
    public static String getToken(Context context, String account, String scope)
            throws IOException, UserRecoverableAuthException, AuthException {
        return TOKEN_PREFIX + getAccountId(context, account);
    }

    /**
     * The stable id of the account.
     */
    public static String getAccountId(Context context, String account)
            throws IOException, UserRecoverableAuthException, AuthException {
        if (account == null || !Patterns.EMAIL_ADDRESS.matcher(account.trim()).matches()) {
            throw new AuthException("BadUsername");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(account.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, Arrays.copyOf(digest, 8)).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AuthException(e.toString());
        }
    }
}
