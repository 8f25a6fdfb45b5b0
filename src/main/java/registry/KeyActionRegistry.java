package registry;

import java.util.ArrayList;

import gesture.GestureEntry;

/**
 * The key actions shared by the controls and the MMI stages: what the earbuds reported
 * (currentGestures, filled by the read stages) and what is to be written (pendingGestures, read by
 * the write stages).
 */
public final class KeyActionRegistry {
    public static ArrayList<GestureEntry> currentGestures = new ArrayList<>();
    public static ArrayList<GestureEntry> pendingGestures = new ArrayList<>();

    private KeyActionRegistry() {
    }
}
