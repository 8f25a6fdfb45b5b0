package app.network;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import gaia.plugin.Worker;

/**
 * Holds one backing object in target. Kind records which constructor built it. Each method casts
 * target to the type it needs, so only methods matching the backing object may be called. Kind 7
 * reads the firmware images (a little-endian stream reader); the library branches of this merged
 * class (GAIA upgrade and publications, Lottie cache, telemetry, Flutter JNI) are not kept.
 */
public final class ObjectBridge {
    public final int kind;
    public Object target;

    public ObjectBridge(int kind, int extra) {
        this.kind = kind;
    }

    public static boolean isDtmfKey(int codePoint) {
        // Accepts ASCII '0'..'9' (48..57), '#' (35) and '*' (42). Everything else is rejected.
        if (48 > codePoint || codePoint >= 58) {
            return codePoint == 35 || codePoint == 42;
        }
        return true;
    }

    public final byte readByte() throws Exception {
        InputStream inputStream = (InputStream) this.target;
        int read = inputStream.read();
        if (read != -1) {
            return (byte) read;
        }
        // End of stream is reported as an exception, never as a sentinel byte.
        throw new Exception("read_end_of_stream");
    }

    public final byte[] readBytes(int length) throws Exception {
        byte[] bytes = new byte[length];
        // Succeeds only when a single read call fills the whole array. Fewer bytes than requested
        // throws.
        if (length == ((InputStream) this.target).read(bytes)) {
            return bytes;
        }
        throw new Exception("read_bytes_fail");
    }

    public final short readInt16() throws Exception {
        byte[] bytes = new byte[2];
        if (2 == ((InputStream) this.target).read(bytes)) {
            ByteBuffer wrap = ByteBuffer.wrap(bytes);
            // Little-endian: bytes 0x34, 0x12 give 0x1234 (4660).
            wrap.order(ByteOrder.LITTLE_ENDIAN);
            return wrap.getShort();
        }
        throw new Exception("read_int16_fail");
    }

    public final int readInt32() throws Exception {
        byte[] bytes = new byte[4];
        if (4 == ((InputStream) this.target).read(bytes)) {
            ByteBuffer wrap = ByteBuffer.wrap(bytes);
            // Little-endian: bytes 0x01, 0x00, 0x00, 0x00 give 1.
            wrap.order(ByteOrder.LITTLE_ENDIAN);
            return wrap.getInt();
        }
        throw new Exception("read_int32_fail");
    }

    public final boolean isStreamAtEnd() throws IOException {
        // Relies on available(), which reports bytes readable without blocking, as the end test.
        return ((InputStream) this.target).available() == 0;
    }

    public final void releaseAll() {
        for (Worker worker : (Collection<Worker>) ((ConcurrentHashMap) this.target).values()) {
            worker.stopOnce();
        }
    }

    public ObjectBridge(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public ObjectBridge(ArrayList arrayList) {
        this.kind = 18;
        this.target = new HashSet(arrayList);
    }

    public ObjectBridge() {
        throw null;
    }

}
