/*
 * Rebuilds a StringPairParcelable by reading field headers until the data position reaches the
 * bound that g6.b_2.n returned. It keeps string fields 2 and 3 as first and second and passes any
 * other id to g6.b_2.m.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringPairCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = g6.b_2.n(parcel);
        String first = null;
        String second = null;
        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // The low 16 bits of the header hold the field id
            switch ((char) readInt) {
                case 2:
                    first = g6.b_2.c(parcel, readInt);
                    break;
                case 3:
                    second = g6.b_2.c(parcel, readInt);
                    break;
                default:
                    g6.b_2.m(parcel, readInt);
                    break;
            }
        }
        g6.b_2.g(parcel, readHeader);
        // Strings missing from the parcel stay null, and an id of 1 is not stored anywhere.
        return new StringPairParcelable(first, second);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new StringPairParcelable[size];
    }
}
