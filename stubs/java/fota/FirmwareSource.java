package fota;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the GAIA client library's firmware image source: a file the user picked (Uri) or
 * downloaded bytes.
 */
public final class FirmwareSource {
    private final Uri uri;
    private final byte[] bytes;

    public FirmwareSource(Uri uri) {
        this.uri = uri;
        this.bytes = null;
    }

    public FirmwareSource(byte[] bytes) {
        this.uri = null;
        this.bytes = bytes;
    }

    /** The image, or null if the file can't be read. */
    public byte[] read(Context context) {
        if (bytes != null)
            return bytes;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1)
                out.write(buffer, 0, length);
            return out.toByteArray();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
