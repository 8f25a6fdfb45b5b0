/*
 * Parcelable holder for a name, an address and an integer type, written as tagged fields between a
 * header and its finish. The CREATOR, a PendingCommand, has to read the same ids back.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelableBase;
import support.ImageUtils;

public final class BarcodeMetadata extends ParcelableBase {
    public static final Parcelable.Creator<BarcodeMetadata> CREATOR = new PendingCommand();
    public String name;
    public String address;
    public int type;

    public BarcodeMetadata() {}

    public BarcodeMetadata(int type, String name, String address) {
        this.name = name;
        this.address = address;
        this.type = type;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The returned value marks where the header was written and must be passed to finishHeader
        // after the last field.
        int i = ImageUtils.beginHeader(out, 20293);
        // Ids 2, 3 and 4 carry name, address and type, and id 1 is not written.
        ImageUtils.writeString(out, 2, this.name);
        ImageUtils.writeString(out, 3, this.address);
        ImageUtils.writeInt(out, 4, this.type);
        ImageUtils.finishHeader(out, i);
    }
}
