/*
 * Plays an earbud for the update tests: writePacket takes each outgoing command, logs its id and
 * hands its payload to the subclass's answer, which changes the flash array or the update state
 * and calls reply. Replies are posted to the main looper, so the host's data listeners see them
 * only when run advances that looper. The static helpers read and build little-endian fields and
 * make the image and file that tests flash.
 */
package fota;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import app.host.AbstractHost;
import app.host.TxScheduler;
import packet2.CommandPacket;

/**
 * An earbud of the update tests: answers each command it is written from its update state and
 * flash, on the main looper, as a link would. Each engine's earbud answers its own commands.
 */
abstract class FlashEarbud extends AbstractHost {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final int PARTITION = 0x00200000;

    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The constructor fills this with the subclass's blank byte, but blank and eraseStatus count a
     * region as erased only when it holds 0xFF.
     */
    final byte[] flash = new byte[64 * 1024];
    /**
     * Starts at 0xFFFF and holds whatever value a subclass last stored from its state-setting
     * command.
     */
    int state = 0xFFFF;
    int battery = 100;
    final List<Integer> commands = new ArrayList<>();

    FlashEarbud(Context context, byte blank) {
        super(context);
        Arrays.fill(flash, blank);
    }

    /** Answers the command id with payload p. */
    abstract void answer(int id, byte[] p);

    @Override
    public boolean writePacket(byte[] raw) {
        // The id is the little-endian pair at bytes 4 and 5, so bytes 0x02, 0x04 give 0x0402; the
        // payload starts at byte 6.
        int id = (raw[4] & 0xFF) | (raw[5] & 0xFF) << 8;
        commands.add(id);
        answer(id, Arrays.copyOfRange(raw, 6, raw.length));
        return true;
    }

    void eraseStatus(byte[] p) {
        int address = readInt(p, 2) - PARTITION;
        int length = readInt(p, 6);
        // One bit per whole 4096-byte block, rounded up to whole bytes: a length of 20480 gives 5
        // blocks in 1 byte, and a trailing partial block is not reported.
        byte[] bits = new byte[(length / 4096 + 7) / 8];
        for (int block = 0; block < length / 4096; block++) {
            if (blank(address + block * 4096, 4096)) {
                // Bits fill from the top of each byte, so a blank block 2 sets 0x20 in byte 0.
                bits[block / 8] |= (byte) (0x80 >> (block % 8));
            }
        }
        // A zero status, the echoed p[0] and p[1], the absolute address, the length, then a
        // two-byte count of bitmap bytes.
        int[] head = concat(new int[]{0, p[0], p[1]}, le(address + PARTITION), le(length),
                new int[]{bits.length & 0xFF, bits.length >> 8});
        reply(0x5D, 0x0433, concat(head, ints(bits)));
    }

    void compare(byte[] p) {
        int address = readInt(p, 2);
        int length = readInt(p, 6);
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(
                    Arrays.copyOfRange(flash, address - PARTITION, address - PARTITION + length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        reply(0x5D, 0x0431, concat(new int[]{0, p[0], p[1]}, le(address), le(length), ints(digest)));
    }

    boolean blank(int from, int length) {
        for (int i = from; i < from + length; i++) {
            if (flash[i] != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    void reply(int type, int id, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        byte[] raw = new CommandPacket((byte) type, id, bytes).getRaw((byte) 0);
        // The answer reaches listeners after writePacket has returned, on a later turn of the main
        // looper.
        main.post(() -> dataListeners.dispatchPacket(raw));
    }

    @Override public void setDeviceName(String name) { }
    @Override public boolean isReady() { return true; }
    @Override public void reopen() { }
    @Override public void init() { }
    @Override public void setDataCallback(TxScheduler.TxData callback) { }
    @Override public void closeBus() { }
    @Override public boolean isConnected() { return true; }

    static int readInt(byte[] p, int at) {
        return (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8 | (p[at + 2] & 0xFF) << 16 | (p[at + 3] & 0xFF) << 24;
    }

    static int[] le(int v) {
        return new int[]{v & 0xFF, (v >> 8) & 0xFF, (v >> 16) & 0xFF, (v >> 24) & 0xFF};
    }

    /**
     * Bytes are sign-extended here and reply casts each back to a byte, so values round-trip
     * unchanged.
     */
    static int[] ints(byte[] bytes) {
        int[] out = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[i];
        }
        return out;
    }

    static int[] concat(int[]... parts) {
        int[] out = new int[0];
        for (int[] part : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + part.length);
            System.arraycopy(part, 0, out, at, part.length);
        }
        return out;
    }

    /** Runs the main looper for the given seconds of its clock. */
    static void run(int seconds) {
        // Ten 100 ms steps per second, so run(5) takes 50 steps.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A 20000-byte image whose third 4 KB block is blank. */
    static byte[] image() {
        byte[] image = new byte[20000];
        new Random(7).nextBytes(image);
        // 20000 bytes is four whole blocks plus 3616 bytes, or 79 pages of 256 with the last one
        // partial.
        Arrays.fill(image, 8192, 12288, (byte) 0xFF);
        return image;
    }

    static String file(byte[] image) throws Exception {
        File file = File.createTempFile("image", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        return file.getPath();
    }
}
