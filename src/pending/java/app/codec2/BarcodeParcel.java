/*
 * Immutable parcelable scan result holding format, raw and display text, raw bytes, corner points,
 * a value type and one nested parcelable per structured kind. writeToParcel lays these out as
 * numbered fields inside a header block, and the BarcodeParcelCreator set as CREATOR is the
 * Parcelable hook that turns such a parcel back into an object.
 */
package app.codec2;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelableBase;
import support.ImageUtils;

public final class BarcodeParcel extends ParcelableBase {
    public static final Parcelable.Creator<BarcodeParcel> CREATOR = new BarcodeParcelCreator();

    public final int format;

    public final String rawValue;

    public final String displayValue;

    public final byte[] rawBytes;

    public final Point[] cornerPoints;

    public final int valueType;

    public final WifiParcel wifi;

    public final DriverLicenseParcel driverLicense;

    public final EmailParcel email;

    public final PhoneParcel phone;

    public final SmsParcel sms;

    public final UrlParcel url;

    public final GeoPointParcel geoPoint;

    public final CalendarEventParcel calendarEvent;

    public final ContactInfoParcel contactInfo;

    /**
     * Stores each argument as given. rawBytes and cornerPoints are kept by reference, so later
     * changes the caller makes to those arrays show through. Nothing here rejects null for any
     * object argument.
     */
    public BarcodeParcel(
            int format,
            String rawValue,
            String displayValue,
            byte[] rawBytes,
            Point[] cornerPoints,
            int valueType,
            WifiParcel wifi,
            DriverLicenseParcel driverLicense,
            EmailParcel email,
            PhoneParcel phone,
            SmsParcel sms,
            UrlParcel url,
            GeoPointParcel geoPoint,
            CalendarEventParcel calendarEvent,
            ContactInfoParcel contactInfo) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.rawBytes = rawBytes;
        this.cornerPoints = cornerPoints;
        this.valueType = valueType;
        this.wifi = wifi;
        this.driverLicense = driverLicense;
        this.email = email;
        this.phone = phone;
        this.sms = sms;
        this.url = url;
        this.geoPoint = geoPoint;
        this.calendarEvent = calendarEvent;
        this.contactInfo = contactInfo;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids run from 1 to 15 in declaration order, with format first and contactInfo last.
        // The creator must use the same ids, so renumbering any write breaks reading of parcels
        // written with the old layout.
        int i = ImageUtils.beginHeader(out, 20293);
        ImageUtils.writeInt(out, 1, this.format);
        ImageUtils.writeString(out, 2, this.rawValue);
        ImageUtils.writeString(out, 3, this.displayValue);
        ImageUtils.writeByteArray(out, 4, this.rawBytes);
        // Corner points and the nested parcelables receive the caller's flags, while rawBytes and
        // the scalar fields are written without them.
        ImageUtils.writeTypedArray(out, 5, this.cornerPoints, flags);
        ImageUtils.writeInt(out, 6, this.valueType);
        ImageUtils.writeParcelable(out, 7, this.wifi, flags);
        ImageUtils.writeParcelable(out, 8, this.driverLicense, flags);
        ImageUtils.writeParcelable(out, 9, this.email, flags);
        ImageUtils.writeParcelable(out, 10, this.phone, flags);
        ImageUtils.writeParcelable(out, 11, this.sms, flags);
        ImageUtils.writeParcelable(out, 12, this.url, flags);
        ImageUtils.writeParcelable(out, 13, this.geoPoint, flags);
        ImageUtils.writeParcelable(out, 14, this.calendarEvent, flags);
        ImageUtils.writeParcelable(out, 15, this.contactInfo, flags);
        // Closes the block opened by beginHeader, so it has to come after the last field write.
        ImageUtils.finishHeader(out, i);
    }
}
