package keyaction;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.List;

import gesture.GestureEntry;

/**
 * The key actions as an earbud keeps them: one record per key, the gesture id (one byte) and the
 * action id (two bytes, low first). An earbud keeps only its own keys: the right earbud the even
 * gesture ids, the left one the odd ids. The static flags name the earbud the bytes belong to;
 * stages set them before each call.
 */
public final class KeyActionStore {
    public static final int RECORD_SIZE = 3;
    /** Gesture ids of the keys of both earbuds. */
    public static final int GESTURE_COUNT = 6;

    /** The bytes are the partner's (relayed), not the agent's. */
    public static boolean relay;
    /** The agent is the right earbud (so the partner is the left one). */
    public static boolean partner;
    /** serialize logs each record it writes. */
    public static boolean verbose;

    private KeyActionStore() {
    }

    static boolean rightEarbud() {
        return relay != partner;
    }

    static boolean ownKey(GestureEntry entry, boolean right) {
        return entry.gestureId % 2 == (right ? 0 : 1);
    }

    static byte[] records(List<GestureEntry> entries, boolean right) {
        ArrayList<GestureEntry> own = new ArrayList<>();
        for (GestureEntry entry : entries) {
            if (ownKey(entry, right)) {
                own.add(entry);
            }
        }
        byte[] out = new byte[own.size() * RECORD_SIZE];
        for (int i = 0; i < own.size(); i++) {
            GestureEntry entry = own.get(i);
            out[i * RECORD_SIZE] = (byte) entry.gestureId;
            out[i * RECORD_SIZE + 1] = (byte) entry.actionId;
            out[i * RECORD_SIZE + 2] = (byte) (entry.actionId >> 8);
            if (verbose) {
                LorvevelLogger.getInstance().d("KeyActionStore", "record: gesture " + entry.gestureId + ", action " + entry.actionId);
            }
        }
        return out;
    }

    /**
     * The records of the earbud's own keys among entries.
     */
    public static byte[] serialize(List<GestureEntry> entries) {
        return records(entries, rightEarbud());
    }

    /**
     * The records of the other earbud's keys among entries (the peer's key map).
     */
    public static byte[] serializePeer(List<GestureEntry> entries) {
        return records(entries, !rightEarbud());
    }

    /**
     * The entries of the records in data; a partial record at the end is left out.
     */
    public static ArrayList<GestureEntry> parse(byte[] data) {
        ArrayList<GestureEntry> entries = new ArrayList<>();
        for (int at = 0; at + RECORD_SIZE <= data.length; at += RECORD_SIZE) {
            entries.add(new GestureEntry(data[at] & 0xFF, (data[at + 1] & 0xFF) | (data[at + 2] & 0xFF) << 8));
        }
        return entries;
    }

    /**
     * The keys of an earbud that keeps no key actions: each of its gestures with no action (0).
     */
    public static ArrayList<GestureEntry> loadDefaults() {
        ArrayList<GestureEntry> entries = new ArrayList<>();
        for (int id = rightEarbud() ? 0 : 1; id < GESTURE_COUNT; id += 2) {
            entries.add(new GestureEntry(id, 0));
        }
        return entries;
    }
}
