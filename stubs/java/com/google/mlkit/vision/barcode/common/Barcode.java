package com.google.mlkit.vision.barcode.common;

/**
 * Stands in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode, which no registry serves:
 * one code found in an image, with the text it holds.
 */
public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The text encoded in the code, or null when it holds no text. */
    public String getRawValue() {
        return rawValue;
    }
}
