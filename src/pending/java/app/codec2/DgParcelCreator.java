/*
 * Rebuilds a DgParcel from a Parcel by reading tagged fields until the end position obtained at
 * the start, then builds the object from whatever fields were found.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import g6.b_2;

public final class DgParcelCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.n(parcel);
        String text = null;
        int number = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Only the low 16 bits of the header pick the field: id 1 fills number, id 2 fills
            // text, and any other id goes to b_2.m; a field that never appears stays null or 0.
            switch ((char) header) {
                case 1:
                    number = b_2.j(parcel, header);
                    break;
                case 2:
                    text = b_2.c(parcel, header);
                    break;
                default:
                    b_2.m(parcel, header);
                    break;
            }
        }
        b_2.g(parcel, end);
        return new DgParcel(text, number);
    }

    public final Object[] newArray(int size) {
        return new DgParcel[size];
    }
}
