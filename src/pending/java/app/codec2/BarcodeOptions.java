/*
 * Immutable snapshot of barcode option values, taken from a BarcodeOptionsBuilder in a single
 * constructor call.
 */
package app.codec2;

public final class BarcodeOptions {

    public final String format;

    public final String rawValue;

    public final String displayValue;

    public final String url;

    public final FixedList geoPoint;

    public final String email;

    public final Boolean isEncrypted;

    public final Boolean isValid;

    public final Boolean isSigned;

    public final Integer width;

    public final Integer height;

    /**
     * Copies each builder field's current value, so reassigning a builder field later does not
     * reach this object, though the FixedList instance itself is shared. The boxed Boolean and
     * Integer fields stay null when the builder held null.
     */
    public BarcodeOptions(BarcodeOptionsBuilder builder) {
        this.format = builder.format;
        this.rawValue = builder.rawValue;
        this.displayValue = builder.displayValue;
        this.url = builder.url;
        this.geoPoint = builder.geoPoint;
        this.email = builder.email;
        this.isEncrypted = builder.isEncrypted;
        this.isValid = builder.isValid;
        this.isSigned = builder.isSigned;
        this.width = builder.width;
        this.height = builder.height;
    }
}
