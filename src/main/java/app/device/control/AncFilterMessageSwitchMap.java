/*
 * Maps enum constants from the Lorvevel SDK and from LorvevelSdkManager.FlowCommand to fixed small
 * integers, so that switch statements can branch on those integers instead of on raw ordinals.
 * Three public int arrays are filled once, in the static initializer, when the class is first
 * used, and the code here only writes them there. A caller looks up table[constant.ordinal()] and
 * switches on the result, where 0 means the constant has no case. Each entry is written in its own
 * try block, so a constant absent from the runtime enum leaves only its own slot at 0 and the rest
 * are still filled.
 */
package app.device.control;

import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * Ordinal lookup tables used by switches over ANC filters, device request types and Lorvevel message IDs.
 * A constant missing at runtime is skipped and keeps the value 0.
 */
public final class AncFilterMessageSwitchMap {
    /**
     * Allocated by its field initializer, which runs before the static block below because it
     * appears first in the class, so the writes into it there never see null. Its length comes
     * from the runtime enum, so every ordinal of that enum is a valid index. Entries 1 to 8 follow
     * the order OFF, ANC1 to ANC4, PassThrough1 to PassThrough3; for example, if OFF has ordinal
     * 0, slot 0 holds 1 and a switch's case 1 handles OFF.
     */
    public static final int[] ANC_FILTER = new int[LorvevelAncSettings.UI_ANC_FILTER.values().length];
    /**
     * Callers index REQUEST_TYPE by type.ordinal() rather than switching on the ordinal itself.
     * Case numbers 1 to 32 stay tied to constant names even if LorvevelSdkManager.FlowCommand is reordered or
     * grows.
     */
    public static final int[] REQUEST_TYPE;
    /**
     * A blank final like REQUEST_TYPE, so the language requires it to be assigned exactly once
     * inside the static block before class initialization completes.
     */
    public static final int[] MESSAGE_ID;

    static {
        // Only NoSuchFieldError is caught, which the JVM raises when the named constant does not
        // exist in the loaded enum; the empty handler leaves that slot at its default 0 and moves
        // on to the next constant.
        try {
            ANC_FILTER[LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ANC_FILTER[LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ANC_FILTER[LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ANC_FILTER[LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ANC_FILTER[LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ANC_FILTER[LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ANC_FILTER[LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ANC_FILTER[LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // Sized from FlowCommand.values() here, before any of the 32 writes below, so no ordinal
        // of the loaded enum can fall outside the array; as a blank final it is assigned at this
        // point and nowhere else.
        REQUEST_TYPE = new int[LorvevelSdkManager.FlowCommand.values().length];
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_DEVICE_INFO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_ANC_SETTINGS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_MULTI_AI_STATUS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_FIND_MY_BUDS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_GESTURE_STATUS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_RUNNING_OTA_INFO.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_TWS_CONNECT_STATUS.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_SEALING_STATUS.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_BATTERY_INFO.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_SMART_SWITCH_STATUS.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_SHARE_MODE_STATE.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_PAIRING_MODE_STATE.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_LINK_HISTORY.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            // The numbers follow this block's order, not a strict get and set split:
            // SEND_CUSTOM_CMD takes 15 among the get requests, and GET_TOUCH_STATUS takes 31 after
            // the set requests, so a caller cannot tell a read from a write by number range alone.
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SEND_CUSTOM_CMD.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_DEVICE_NAME.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_ANC_SETTINGS.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_MULTI_AI_STATUS.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_FIND_MY_BUDS.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_GESTURE_STATUS.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_SMART_SWITCH_STATUS.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.RESET_GESTURE_STATUS.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SYNC_CRC_WITH_DEVICE.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_SHARE_MODE.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_PAIRING_MODE_STATE.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_DEVICE_LINK.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.GET_TOUCH_STATUS.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            // SET_TOUCH_STATUS takes 32, the highest number; any FlowCommand constant not named in
            // this block reads as 0 and so matches none of the case numbers 1 to 32.
            REQUEST_TYPE[LorvevelSdkManager.FlowCommand.SET_TOUCH_STATUS.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        // Same scheme as REQUEST_TYPE. Only eight message IDs get numbers, and every other
        // LorvevelMessageID ordinal reads as 0.
        MESSAGE_ID = new int[LorvevelMessageID.values().length];
        // Numbering restarts at 1 for this table, so case 1 here means TWS_STATUS while case 1 in
        // REQUEST_TYPE means GET_DEVICE_INFO; a switch must use the table that matches its enum.
        try {
            MESSAGE_ID[LorvevelMessageID.TWS_STATUS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            MESSAGE_ID[LorvevelMessageID.ANC_STATUS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            MESSAGE_ID[LorvevelMessageID.BATTERY_STATUS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            MESSAGE_ID[LorvevelMessageID.SHARE_MODE_STATE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            MESSAGE_ID[LorvevelMessageID.LINK_DEVICE_STATUS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            MESSAGE_ID[LorvevelMessageID.PAIRING_MODE_STATE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            MESSAGE_ID[LorvevelMessageID.ENVIRONMENT_DETECTION_INFO.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        // UNKNOWN_NOTIFY_FROM_DEVICE gets its own case number 8, so a caller can handle it
        // explicitly and keep it apart from the unnumbered IDs that read as 0.
        try {
            MESSAGE_ID[LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
    }
}
