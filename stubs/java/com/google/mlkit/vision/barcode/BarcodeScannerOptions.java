package com.google.mlkit.vision.barcode;

/**
 * Stands in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions, which no registry
 * serves: the formats that a scanner looks for, as a bit set of Barcode.FORMAT_* values (0 for
 * every format the scanner reads).
 */
public class BarcodeScannerOptions {
    private final int barcodeFormats;

    private BarcodeScannerOptions(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    public int getBarcodeFormats() {
        return barcodeFormats;
    }

    public static class Builder {
        private int barcodeFormats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            int formats = format;
            for (int more : moreFormats) {
                formats |= more;
            }
            barcodeFormats = formats;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(barcodeFormats);
        }
    }
}
