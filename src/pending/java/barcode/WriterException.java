package barcode;

import java.io.UnsupportedEncodingException;

/**
 * Thrown when a barcode cannot be encoded.
 */
public final class WriterException extends Exception {

    public WriterException() {
    }

    public WriterException(String message) {
        super(message);
    }

    /**
     * Carries a charset failure as the cause of the encoding error.
     */
    public WriterException(UnsupportedEncodingException e) {
        super(e);
    }
}
