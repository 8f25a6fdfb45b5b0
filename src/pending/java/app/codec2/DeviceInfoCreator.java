/*
 * Reads a DeviceSummary from a header-framed parcel, dispatching each field on its id until it
 * reaches the end position taken from the header.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelReader;

public final class DeviceInfoCreator implements Parcelable.Creator {
    public DeviceInfoCreator() {
    }

    @Override
    public Object createFromParcel(Parcel in) {
        int endPos = ParcelReader.readHeader(in);
        int code = 0;
        String mTitle = null;
        String mDesc = null;

        while (in.dataPosition() < endPos) {
            int header = in.readInt();
            // Casting to char keeps the low 16 bits as the field id, so a header of 0x00040002
            // selects id 2, the description. Ids other than 1 to 3 are skipped, and missing fields
            // stay 0 or null.
            switch ((char) header) {
                case 1:
                    mTitle = ParcelReader.readString(in, header);
                    break;
                case 2:
                    mDesc = ParcelReader.readString(in, header);
                    break;
                case 3:
                    code = ParcelReader.readInt(in, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(in, header);
            }
        }
        ParcelReader.finishReading(in, endPos);
        return new DeviceSummary(code, mTitle, mDesc);
    }

    @Override // android.os.Parcelable.Creator
    public Object[] newArray(int size) {
        return new DeviceSummary[size];
    }
}
