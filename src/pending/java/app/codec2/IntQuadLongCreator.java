/*
 * Rebuilds an IntQuadLongParcelable by walking field headers up to the bound that g6.b_2.n
 * returned. It reads ids 1 to 4 as ints and id 5 as a long, and hands any other id to g6.b_2.m.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntQuadLongCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = g6.b_2.n(parcel);
        // Fields missing from the parcel keep these zero defaults.
        int fourth = 0;
        long longValue = 0;
        int first = 0;
        int second = 0;
        int third = 0;
        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // The low 16 bits of the header hold the field id
            switch ((char) readInt) {
                case 1:
                    first = g6.b_2.j(parcel, readInt);
                    break;
                case 2:
                    second = g6.b_2.j(parcel, readInt);
                    break;
                case 3:
                    third = g6.b_2.j(parcel, readInt);
                    break;
                case 4:
                    fourth = g6.b_2.j(parcel, readInt);
                    break;
                case 5:
                    longValue = g6.b_2.k(parcel, readInt);
                    break;
                default:
                    g6.b_2.m(parcel, readInt);
                    break;
            }
        }
        g6.b_2.g(parcel, readHeader);
        // The constructor takes the long first, so the argument order differs from the field ids:
        // id 5 goes first and ids 1 to 4 follow.
        return new IntQuadLongParcelable(longValue, first, second, third, fourth);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new IntQuadLongParcelable[size];
    }
}
