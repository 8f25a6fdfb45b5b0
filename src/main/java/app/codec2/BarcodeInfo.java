/*
 * Abstract view of a decoded barcode, exposing whether it is valid, an integer format code and its
 * raw text.
 */
package app.codec2;

public abstract class BarcodeInfo {

    public abstract boolean isValid();

    public abstract int getFormat();

    public abstract String getRawValue();
}
