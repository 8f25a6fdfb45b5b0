/*
 * Mutable parcelable barcode result that adds a confidence score and an inversion flag to the
 * decoded values, along with typed data for wifi, driver licence, email, metadata, contact, phone,
 * SMS, URL and geo point. Its fields can be filled through the full constructor, or set one by one
 * after the no-argument constructor, and writeToParcel writes them all as numbered fields for
 * BarcodeResultCreator.
 */
package app.codec2;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelableBase;
import support.ImageUtils;

public final class BarcodeResult extends ParcelableBase {

    public int format;

    public double confidence;

    public String rawValue;

    public String displayValue;

    public int valueType;

    public byte[] rawBytes;

    public Point[] cornerPoints;

    public WifiData wifi;

    public DriverLicenseData driverLicense;

    public EmailData email;

    public BarcodeMetadata metadata;

    public ConnectionInfo contactInfo;

    public PhoneData phone;

    public SmsData sms;

    public UrlData url;

    public GeoPointData geoPoint;

    public boolean isInverted;

    public static final Parcelable.Creator<BarcodeResult> CREATOR = new BarcodeResultCreator();

    /**
     * The int argument named value becomes valueType. The argument order differs from the parcel
     * order: rawBytes is the fifteenth argument here but is written as id 16, after geoPoint.
     */
    public BarcodeResult(
            int format,
            String rawValue,
            String displayValue,
            int value,
            Point[] cornerPoints,
            WifiData wifi,
            DriverLicenseData driverLicense,
            EmailData email,
            BarcodeMetadata metadata,
            ConnectionInfo contactInfo,
            PhoneData phone,
            SmsData sms,
            UrlData url,
            GeoPointData geoPoint,
            byte[] rawBytes,
            boolean isInverted,
            double confidence) {
        this.format = format;
        this.rawValue = rawValue;
        this.rawBytes = rawBytes;
        this.displayValue = displayValue;
        this.valueType = value;
        this.cornerPoints = cornerPoints;
        this.isInverted = isInverted;
        this.confidence = confidence;
        this.wifi = wifi;
        this.driverLicense = driverLicense;
        this.email = email;
        this.metadata = metadata;
        this.contactInfo = contactInfo;
        this.phone = phone;
        this.sms = sms;
        this.url = url;
        this.geoPoint = geoPoint;
    }

    /**
     * Leaves every field at its Java default of zero, false or null, for callers that fill fields
     * afterwards.
     */
    public BarcodeResult() {}

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Ids start at 2 and run to 18, so this layout differs from BarcodeParcel's. For example,
        // format is id 1 there and id 2 here.
        int i = ImageUtils.beginHeader(out, 20293);
        int format = this.format;
        ImageUtils.writeInt(out, 2, format);
        ImageUtils.writeString(out, 3, this.rawValue);
        ImageUtils.writeString(out, 4, this.displayValue);
        int valueType = this.valueType;
        ImageUtils.writeInt(out, 5, valueType);
        ImageUtils.writeTypedArray(out, 6, this.cornerPoints, flags);
        ImageUtils.writeParcelable(out, 7, this.wifi, flags);
        ImageUtils.writeParcelable(out, 8, this.driverLicense, flags);
        ImageUtils.writeParcelable(out, 9, this.email, flags);
        ImageUtils.writeParcelable(out, 10, this.metadata, flags);
        ImageUtils.writeParcelable(out, 11, this.contactInfo, flags);
        ImageUtils.writeParcelable(out, 12, this.phone, flags);
        ImageUtils.writeParcelable(out, 13, this.sms, flags);
        ImageUtils.writeParcelable(out, 14, this.url, flags);
        ImageUtils.writeParcelable(out, 15, this.geoPoint, flags);
        // rawBytes, isInverted and confidence take ids 16, 17 and 18 and are the last three fields
        // in the block.
        ImageUtils.writeByteArray(out, 16, this.rawBytes);
        boolean inverted = this.isInverted;
        ImageUtils.writeBoolean(out, 17, inverted);

        double confidence = this.confidence;
        ImageUtils.writeDouble(out, 18, confidence);
        ImageUtils.finishHeader(out, i);
    }
}
