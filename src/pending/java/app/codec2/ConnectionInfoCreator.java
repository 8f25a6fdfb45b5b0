/*
 * Rebuilds a ConnectionInfo from a parcel by reading field headers until the data position reaches
 * the bound that g6.b_2.n returned. It keeps string fields 2 and 3 and passes every other id to
 * g6.b_2.m.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionInfoCreator implements Parcelable.Creator {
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
        // A field missing from the parcel leaves its argument null, and an id of 1 is not stored
        // anywhere.
        return new ConnectionInfo(first, second);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        // Creates an empty array of the requested length for Parcelable array restoring.
        return new ConnectionInfo[size];
    }
}
