/*
 * Parcelable pair of name and address strings, written as ids 2 and 3 and read back through its
 * HcParcelCreator.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelableBase;
import support.ImageUtils;

public final class ConnectionInfo extends ParcelableBase {
    public static final Parcelable.Creator<ConnectionInfo> CREATOR = new HcParcelCreator();
    public String name;
    public String address;

    public ConnectionInfo() {
    }

    public ConnectionInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The header position returned here must reach finishHeader after the last string is
        // written, and id 1 is not used.
        int header = ImageUtils.beginHeader(parcel, 20293);
        ImageUtils.writeString(parcel, 2, this.name);
        ImageUtils.writeString(parcel, 3, this.address);
        ImageUtils.finishHeader(parcel, header);
    }
}
