/*
 * Holds seven public final values, five strings and two ConfigItem objects, which are set once by
 * the constructor and written to an Android Parcel under field ids 1 to 7 in that order; reading
 * them back goes through the CREATOR instance.
 */
package app.codec2;

import android.os.Parcel;
import android.os.Parcelable;
import g6.a_2;
import t6.xa_2;

public final class ConfigParcel extends a_2 {
    public static final Parcelable.Creator<ConfigParcel> CREATOR = new ConfigParcelCreator();
    public final String detail;
    public final String label;
    public final ConfigItem primary;
    public final ConfigItem secondary;
    public final String summary;
    public final String tag;
    public final String value;

    public ConfigParcel(String tag, String label, String value, String summary, String detail, ConfigItem primary, ConfigItem secondary) {
        this.tag = tag;
        this.label = label;
        this.value = value;
        this.summary = summary;
        this.detail = detail;
        this.primary = primary;
        this.secondary = secondary;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        // The value returned here is passed to the closing call on the last line, so every field
        // write must sit between these two calls.
        int start = xa_2.L(parcel, 20293);
        xa_2.G(parcel, 1, this.tag);
        xa_2.G(parcel, 2, this.label);
        xa_2.G(parcel, 3, this.value);
        xa_2.G(parcel, 4, this.summary);
        xa_2.G(parcel, 5, this.detail);
        xa_2.F(parcel, 6, this.primary, flags);
        xa_2.F(parcel, 7, this.secondary, flags);
        xa_2.P(parcel, start);
    }
}
