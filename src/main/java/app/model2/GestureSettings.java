package app.model2;

import com.dorrotia.controlapp.R;

/**
 * Configures what action is triggered by each gesture on each bud.
 *
 * Stores a left-bud ActionConfig and a right-bud ActionConfig.
 * Each ActionConfig maps three gestures (click-x3, long-press, slide)
 * to one of the ACTION_* constants.
 */
public final class GestureSettings {
    /**
     * Action ids are not contiguous. An id not listed here has no display string.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_SKIP_PREVIOUS_NEXT = 2;
    public static final byte ACTION_SWITCH_MUSIC_GAMING_MODE = 7;
    public static final byte ACTION_SWITCH_SURROUND_LEVEL = 12;
    public static final byte ACTION_VOICE_ASSISTANT = 4;
    public static final byte ACTION_VOLUME_UP_DOWN = 5;
    /**
     * Gesture ids are a separate set from action ids, though both are bytes.
     */
    public static final byte GESTURE_CLICK_THRICE = 2;
    public static final byte GESTURE_LONG_PRESS = 3;
    public static final byte GESTURE_SLIDE_UP_DOWN = 4;
    public ActionConfig left;
    public ActionConfig right;

    /**
     * Maps a gesture action ID to the string resource used to display it.
     */
    public static int getActionNameResource(byte actionType) {
        // An unknown action id gives 0, which is no valid resource id, so callers must check
        // before looking it up.
        switch (actionType) {
            case ACTION_NONE: return R.string.none;
            case ACTION_SKIP_PREVIOUS_NEXT: return R.string.skip_previous_next;
            case ACTION_SWITCH_MUSIC_GAMING_MODE: return R.string.switch_music_gaming_mode;
            case ACTION_SWITCH_SURROUND_LEVEL: return R.string.switch_surround_level;
            case ACTION_VOICE_ASSISTANT: return R.string.voice_assistant;
            case ACTION_VOLUME_UP_DOWN: return R.string.volume_up_down;
            default: return 0;
        }
    }

    /**
     * Each field holds one ACTION_* id for that gesture. All three are 0, ACTION_NONE, until set.
     */
    public static final class ActionConfig {
        public byte clickThrice;
        public byte longPress;
        public byte slideUpDown;
    }
}
