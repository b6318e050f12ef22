/*
 * Rebuilds a k_2 from a parcel by walking its fields until the end position given by b_2.z. Each
 * field is sorted by the id that b_2.k takes from its header: id 2 becomes the first string, 3 the
 * h_2 value, 4 the second string and 5 the long. The four values then go to the k_2 constructor.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.h_2;
import com.google.android.gms.measurement.internal.k_2;

import h0.b_2;

/**
 * Creator that reads {@link k_2} instances from a parcel.
 */
public final class EventParcelCreator implements Parcelable.Creator<k_2> {
    @Override
    public final k_2 createFromParcel(Parcel parcel) {
        String text = null;
        h_2 data = null;
        String secondText = null;
        // Fields absent from the parcel keep these defaults, so a parcel without field 5 yields 0
        // and missing string fields yield null.
        long longValue = 0;
        int end = b_2.z(parcel);
        while (parcel.dataPosition() < end) {
            int header = b_2.s(parcel);
            switch (b_2.k(header)) {
                case 2:
                    text = b_2.e(parcel, header);
                    break;
                case 3:
                    data = b_2.d(parcel, header, h_2.CREATOR);
                    break;
                case 4:
                    secondText = b_2.e(parcel, header);
                    break;
                case 5:
                    longValue = b_2.v(parcel, header);
                    break;
                default:
                    // Unknown field ids are handed to b_2.y so that the loop can continue with the
                    // next field.
                    b_2.y(parcel, header);
                    break;
            }
        }
        b_2.j(parcel, end);
        return new k_2(text, data, secondText, longValue);
    }

    @Override
    public final k_2[] newArray(int i) {
        return new k_2[i];
    }
}
