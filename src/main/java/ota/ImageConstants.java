package ota;

import firmware.image.FileSystemTable;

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

    /**
     * The section type of an image signature (two ASCII characters read low byte first); UNKNOW
     * for any other value.
     */
    public static FileSystemTable.SectionType sectionTypeOf(short imageSignature) {
        String tag = new String(new byte[] {(byte) imageSignature, (byte) (imageSignature >> 8)}, StandardCharsets.US_ASCII);
        switch (tag) {
            case "MC": return FileSystemTable.SectionType.MCU_CODE;
            case "DS": return FileSystemTable.SectionType.DSP_CODE;
            case "AD": return FileSystemTable.SectionType.AUDIO_DATA;
            case "DH": return FileSystemTable.SectionType.DHA_CODE;
            case "MP": return FileSystemTable.SectionType.MP_DATA;
            case "CD": return FileSystemTable.SectionType.CUST_DEFAULT;
            case "DP": return FileSystemTable.SectionType.DSP_PARAM;
            case "DY": return FileSystemTable.SectionType.DSP1_DYNAMIC_CODE;
            case "C0": return FileSystemTable.SectionType.Customer0;
            case "C1": return FileSystemTable.SectionType.Customer1;
            case "C2": return FileSystemTable.SectionType.Customer2;
            case "C3": return FileSystemTable.SectionType.Customer3;
            case "NV": return FileSystemTable.SectionType.NVDS;
            case "OT": return FileSystemTable.SectionType.OTA_Tmp;
            default: return FileSystemTable.SectionType.UNKNOW;
        }
    }
}
