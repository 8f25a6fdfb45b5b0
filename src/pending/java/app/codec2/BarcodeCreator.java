/*
 * Rebuilds a StringFieldsParcel from a parcel by scanning tagged fields up to the end position
 * taken from the header. Each field id from 2 to 8 fills one string slot, and the slots are passed
 * to the constructor in id order.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelReader;

public final class BarcodeCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String field2 = null;
        String field3 = null;
        String field4 = null;
        String field5 = null;
        String field6 = null;
        String field7 = null;
        String field8 = null;
        // n is the parcel position where this object's data ends, and the loop stops once the read
        // position reaches it.
        int n = ParcelReader.readHeader(parcel);
        while (parcel.dataPosition() < n) {
            int readInt = parcel.readInt();
            // The char cast keeps only the low 16 bits of the field header as the id, while the
            // full header still goes to each read. A repeated id overwrites the earlier value, and
            // ids that never appear leave their slot null.
            switch ((char) readInt) {
                case 2:
                    field2 = ParcelReader.readString(parcel, readInt);
                    break;
                case 3:
                    field3 = ParcelReader.readString(parcel, readInt);
                    break;
                case 4:
                    field4 = ParcelReader.readString(parcel, readInt);
                    break;
                case 5:
                    field5 = ParcelReader.readString(parcel, readInt);
                    break;
                case 6:
                    field6 = ParcelReader.readString(parcel, readInt);
                    break;
                case 7:
                    field7 = ParcelReader.readString(parcel, readInt);
                    break;
                case 8:
                    field8 = ParcelReader.readString(parcel, readInt);
                    break;
                default:
                    // Ids outside 2 to 8, such as 1, are passed to skipField instead of failing,
                    // so scanning continues.
                    ParcelReader.skipField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, n);
        return new StringFieldsParcel(field2, field3, field4, field5, field6, field7, field8);
    }

    @Override
    public final Object[] newArray(int i) {
        // The array holds StringFieldsParcel, the type that createFromParcel returns.
        return new StringFieldsParcel[i];
    }
}
