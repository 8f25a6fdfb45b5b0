package barcode;

import common.BitMatrix;

import java.util.Hashtable;

/**
 * The base interface for all objects which encode/generate a barcode image.
 */
public interface Writer {

    /**
     * Encode a barcode.
     * @param contents    The contents to encode in the barcode
     * @param format      The barcode format to generate
     * @param hints       Encoding hints
     * @return the encoded barcode as a bit matrix
     */
    BitMatrix encode(String contents, BarcodeFormat format,  Hashtable hints) throws WriterException;

}
