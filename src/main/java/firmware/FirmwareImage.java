package firmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import com.lorvevel.liblogger.LorvevelLogger;

/**
 * An NVR image (written from its callers): NV key records one after the other, each the key id
 * and the data length (two bytes each, low first) and the data. parse fills parts; an unreadable
 * or cut-off file leaves parts null.
 */
public final class FirmwareImage {
    public final String path;
    public ArrayList<FirmwarePart> parts;

    public FirmwareImage(String path) {
        this.path = path;
    }

    public void parse() {
        byte[] data;
        try (InputStream in = new FileInputStream(new File(path))) {
            data = in.readAllBytes();
        } catch (IOException e) {
            LorvevelLogger.getInstance().e(e);
            return;
        }
        ArrayList<FirmwarePart> found = new ArrayList<>();
        int at = 0;
        while (at + 4 <= data.length) {
            int id = (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
            int length = (data[at + 2] & 0xFF) | (data[at + 3] & 0xFF) << 8;
            at += 4;
            if (at + length > data.length) {
                return;
            }
            byte[] payload = new byte[length];
            System.arraycopy(data, at, payload, 0, length);
            found.add(new FirmwarePart(id, payload));
            at += length;
        }
        if (at == data.length) {
            parts = found;
        }
    }
}
