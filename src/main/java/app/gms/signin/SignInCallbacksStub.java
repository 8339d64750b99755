/*
 * Receives binder transactions for sign-in callbacks and dispatches on the transaction code. Code
 * 8 reads a zak value and passes it to onResolveAccount, which concrete subclasses supply. Codes
 * 3, 4, 6, 7 and 9 read their arguments and then drop them. Each recognised code writes an empty
 * no-exception reply and returns true, while any other code returns false without touching the
 * reply.
 */
package app.gms.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {

    /**
     * Passes the ISignInCallbacks interface descriptor to the base class.
     */
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override // com.google.android.gms.internal.base.zab
    protected final boolean zaa(int code, Parcel parcel, Parcel reply, int flags) {
        // Each case reads its arguments in the order the sender wrote them, then calls zac.zab on
        // the parcel.
        switch (code) {
            case 3:
                ConnectionResult connectionResult = (ConnectionResult) zac.zaa(parcel, ConnectionResult.CREATOR);
                zaa signInResult = (zaa) zac.zaa(parcel, zaa.CREATOR);
                zac.zab(parcel);
                break;
            case 4:
                Status status = (Status) zac.zaa(parcel, Status.CREATOR);
                zac.zab(parcel);
                break;
            case 6:
                Status resultStatus = (Status) zac.zaa(parcel, Status.CREATOR);
                zac.zab(parcel);
                break;
            case 7:
                Status accountStatus = (Status) zac.zaa(parcel, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) zac.zaa(parcel, GoogleSignInAccount.CREATOR);
                zac.zab(parcel);
                break;
            case 8:
                zak response = (zak) zac.zaa(parcel, zak.CREATOR);
                zac.zab(parcel);
                // The callback runs only after the whole argument list has been read.
                onResolveAccount(response);
                break;
            case 9:
                zag result = (zag) zac.zaa(parcel, zag.CREATOR);
                zac.zab(parcel);
                break;
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }
}
