package app.gms.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zag;

import parcels.ParcelUtils;

import java.util.ArrayList;

public final class SignInCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end marks where this object's data stops; fields are read only up to it.
        int end = ParcelUtils.validateObjectHeader(parcel);
        ArrayList arrayList = null;
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelUtils.readHeader(parcel);
            // Field 1 is the list and field 2 is the string. A field that is absent leaves its
            // value null, and unknown ids are skipped, so extra fields do not break parsing.
            switch (ParcelUtils.getFieldId(header)) {
                case 1:
                    arrayList = ParcelUtils.createArrayList(parcel, header);
                    break;
                case 2:
                    str = ParcelUtils.createString(parcel, header);
                    break;
                default:
                    ParcelUtils.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at end before the object is built.
        ParcelUtils.ensureAtEnd(parcel, end);
        return new zag(arrayList, str);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns a typed zag array so callers can cast the result.
        return new zag[size];
    }
}
