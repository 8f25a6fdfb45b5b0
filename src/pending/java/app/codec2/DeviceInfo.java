/*
 * A parcelable record of an int code and three strings, written as a header-framed object with
 * field ids 1 to 4 in that order. CREATOR is a StringTripleCreator.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.AbstractSafeParcelable;
import util.ImageUtils;

public final class DeviceInfo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new StringTripleCreator();
    public final int code;
    public final String title;
    public final String description;
    public final String note;

    public DeviceInfo(int code, String title, String description, String note) {
        this.code = code;
        this.title = title;
        this.description = description;
        this.note = note;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The position returned here goes to finishObjectHeader, so every field write must come
        // between the two calls.
        int startHeader = ImageUtils.beginObjectHeader(dest, 20293);
        ImageUtils.writeInt(dest, 1, this.code);
        ImageUtils.writeString(dest, 2, this.title);
        ImageUtils.writeString(dest, 3, this.description);
        ImageUtils.writeString(dest, 4, this.note);
        ImageUtils.finishObjectHeader(dest, startHeader);
    }
}
