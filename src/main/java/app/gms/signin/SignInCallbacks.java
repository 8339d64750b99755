/*
 * Binder interface with a single callback that takes a zak response.
 */
package app.gms.signin;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface {
    void onResolveAccount(zak response);
}
