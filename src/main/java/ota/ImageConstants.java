package ota;

import java.nio.charset.StandardCharsets;

/**
 * Signatures of firmware image files (written from its callers): a code image starts with its
 * header's signature, a package with the package signature. Both are four ASCII characters read
 * low byte first; the tags are this project's, the first commit names no values.
 */
public final class ImageConstants {

    public static final byte[] codeImageSignature = "CODE".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] packageSignature = "PACK".getBytes(StandardCharsets.US_ASCII);

    /**
     * Image signature (header offset 24, two ASCII characters) of the MCU code, the image whose
     * version the Aero OTA asks the buds for; the values are this project's.
     */
    public static final byte[] CODE_IMAGE_MAGIC = "MC".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] VERSION_PREFIX = CODE_IMAGE_MAGIC;

    private ImageConstants() {
    }

    public static boolean isCodeImage(int signature) {
        int code = (codeImageSignature[0] & 0xFF) | (codeImageSignature[1] & 0xFF) << 8
                | (codeImageSignature[2] & 0xFF) << 16 | (codeImageSignature[3] & 0xFF) << 24;
        return signature == code;
    }

    /** True when an image's first int is a code image header's signature. */
    public static boolean isImageSignature(int signature) {
        return isCodeImage(signature);
    }
}
