/*
 * Checks two sign-in pieces against real Parcels under Robolectric: SignInCreator, which reads a
 * safe-parcel object, and SignInCallbacksStub, which dispatches incoming binder transactions by
 * code. Each test builds its input with SafeParcelWriter and rewinds it to position 0. It then
 * passes the parcel in and inspects the result or the reply with SafeParcelReader or plain Parcel
 * reads. The parcels are recycled at the end of each test.
 */
package app.gms.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The play-services-base 18.1.0 sign-in pieces: SignInCreator and SignInCallbacksStub. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInTest {

    @Test
    public void creatorReadsListAndStringAndSkipsAnUnknownField() {
        Parcel parcel = Parcel.obtain();
        // The header's length is filled in by finishObjectHeader below. Fields are written in the
        // order 1, 7, 2, so the creator has to find fields by id rather than by position and has
        // to step over id 7, which it does not know.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeStringList(parcel, 1, Arrays.asList("email", "profile"), false);
        SafeParcelWriter.writeInt(parcel, 7, 42);
        SafeParcelWriter.writeString(parcel, 2, "cuenta", false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // Rewinds so the creator reads from the header just written; without this it would start
        // reading at the end of the data.
        parcel.setDataPosition(0);

        zag read = (zag) new SignInCreator().createFromParcel(parcel);
        // A read position equal to the data size shows that the creator consumed the whole object,
        // including the unknown field 7, instead of stopping early.
        assertEquals(parcel.dataSize(), parcel.dataPosition());

        // zag writes field 1 (the list) and field 2 (the string) back out
        Parcel out = Parcel.obtain();
        read.writeToParcel(out, 0);
        out.setDataPosition(0);
        // validateObjectHeader returns the offset where the object ends, and that offset bounds
        // the field loop below.
        int end = SafeParcelReader.validateObjectHeader(out);
        List<String> list = null;
        String string = null;
        while (out.dataPosition() < end) {
            int field = SafeParcelReader.readHeader(out);
            if (SafeParcelReader.getFieldId(field) == 1) {
                list = SafeParcelReader.createStringList(out, field);
            } else {
                // Any field other than 1 is taken to be the string; the assertion on "cuenta"
                // confirms that writeToParcel writes no other field.
                string = SafeParcelReader.createString(out, field);
            }
        }
        assertEquals(Arrays.asList("email", "profile"), list);
        assertEquals("cuenta", string);
        parcel.recycle();
        out.recycle();
    }

    @Test
    public void callbacksStubHandsCode8ToOnResolveAccountAndAnswersFalseToUnknownCodes() throws Exception {
        // A one-element array lets the anonymous subclass hand back the response it receives,
        // because locals captured by it must stay effectively final.
        zak[] received = new zak[1];
        SignInCallbacksStub stub = new SignInCallbacksStub() {
            @Override public void onResolveAccount(zak response) {
                received[0] = response;
            }
        };

        Parcel data = Parcel.obtain();
        // The token is written first, in the order a binder caller writes a transaction.
        data.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
        data.writeInt(1); // a zak follows
        int header = SafeParcelWriter.beginObjectHeader(data);
        // Field 1 holds the int 1 and field 2 holds a ConnectionResult with SIGN_IN_REQUIRED. The
        // assertion after onTransact reads that error code back through the object the stub
        // delivered.
        SafeParcelWriter.writeInt(data, 1, 1);
        SafeParcelWriter.writeParcelable(data, 2, new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), 0, false);
        SafeParcelWriter.finishObjectHeader(data, header);
        data.setDataPosition(0);
        Parcel reply = Parcel.obtain();

        assertTrue(stub.onTransact(8, data, reply, 0));
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, received[0].zaa().getErrorCode());
        reply.setDataPosition(0);
        reply.readException(); // throws if an exception was written
        // Once readException has consumed the no-exception marker, a position equal to the size
        // shows the stub wrote nothing more to the reply.
        assertEquals(reply.dataSize(), reply.dataPosition());

        received[0] = null;
        Parcel unknown = Parcel.obtain();
        unknown.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
        unknown.setDataPosition(0);
        Parcel unknownReply = Parcel.obtain();
        // An unknown code returns false, does not reach onResolveAccount and leaves the reply
        // empty, so its size stays 0.
        assertFalse(stub.onTransact(99, unknown, unknownReply, 0));
        assertNull(received[0]);
        assertEquals(0, unknownReply.dataSize());
        data.recycle();
        reply.recycle();
        unknown.recycle();
        unknownReply.recycle();
    }
}
