/*
 * Builds three lookup tables that turn an enum constant's ordinal into a small fixed int label, so
 * code can dispatch on numbers that do not depend on where each constant sits in its enum. The
 * arrays are created first by the field initializers, each sized from its enum's values() length
 * at runtime, and the static block then fills them once when the class is initialized. A label is
 * read as table[constant.ordinal()]; slots left unassigned read 0, which no listed constant uses.
 * Each table belongs to one enum and must only be indexed with that enum's ordinals.
 */
package app.device.control;

import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * Provides shared mapping tables for enum-to-switch dispatch.
 */
public final class SwitchMaps {

    /** Maps {@link LorvevelSdkManager.FlowCommand} ordinals → switch labels. */
    public static final int[] flowCommandMap =
            new int[LorvevelSdkManager.FlowCommand.values().length];

    /** Maps {@link LorvevelAncSettings.UI_ANC_FILTER} ordinals → switch labels. */
    public static final int[] ancFilterMap =
            new int[LorvevelAncSettings.UI_ANC_FILTER.values().length];

    /** Maps {@link LorvevelMessageID} ordinals → switch labels. */
    public static final int[] messageIdMap =
            new int[LorvevelMessageID.values().length];

    // Constants missing at runtime are skipped, leaving their label at 0.
    static {
        // FlowCommand — 66 entries
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_DEVICE_INFO.ordinal()]                                   = 1;  } catch (NoSuchFieldError ignored) {}
        // Labels are the literal numbers written on each line, not positions: if GET_ANC_SETTINGS
        // sat at ordinal 0 at runtime, flowCommandMap[0] would become 2, and reading
        // flowCommandMap[GET_ANC_SETTINGS.ordinal()] still yields 2, so reordering the enum leaves
        // every label unchanged.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_ANC_SETTINGS.ordinal()]                                   = 2;  } catch (NoSuchFieldError ignored) {}
        // Each assignment has its own try block, so a NoSuchFieldError for one name still lets the
        // statements after it run; merging several lines into one block would drop every later
        // label in that block whenever an earlier name failed.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS.ordinal()]                         = 3;  } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_AUTO_POWER_OFF_STATUS.ordinal()]                          = 4;  } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_MULTI_AI_STATUS.ordinal()]                                = 5;  } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_FIND_MY_BUDS.ordinal()]                                   = 6;  } catch (NoSuchFieldError ignored) {}
        // Labels within one table must stay unique, since two constants given the same number
        // could not be told apart by anything switching on the label, while the same number reused
        // across the three tables is fine because each table is read separately.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_GESTURE_STATUS.ordinal()]                                 = 7;  } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_RUNNING_OTA_INFO.ordinal()]                               = 8;  } catch (NoSuchFieldError ignored) {}
        // An index here can never run past the end of the array, because its length was taken from
        // the same enum's values() and every ordinal is smaller than that length.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_TWS_CONNECT_STATUS.ordinal()]                             = 9;  } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_SEALING_STATUS.ordinal()]                                 = 10; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_SEALING_STATUS_WITH_MUSIC.ordinal()]                      = 11; } catch (NoSuchFieldError ignored) {}
        // The array stores only the label, not the constant, so this list is the only place that
        // ties a label back to its command name.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_BATTERY_INFO.ordinal()]                                   = 12; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_SMART_SWITCH_STATUS.ordinal()]                            = 13; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_TOUCH_STATUS.ordinal()]                                   = 14; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SEND_CUSTOM_CMD.ordinal()]                                    = 15; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_SDK_VERSION.ordinal()]                                    = 16; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_SHARE_MODE_STATE.ordinal()]                               = 17; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_SIDETONE_STATUS.ordinal()]                                = 18; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_GAME_CHAT_MIX_RATIO.ordinal()]                            = 19; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_GAME_MIC_VOLUME.ordinal()]                                = 20; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_ADVANCED_PASSTHROUGH_STATUS.ordinal()]                    = 21; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO.ordinal()]                     = 22; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS.ordinal()]                   = 23; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS.ordinal()]                  = 24; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_DETECTION_STATUS.ordinal()]                   = 25; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS.ordinal()]           = 26; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_INDEX.ordinal()]                              = 27; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_FULL_ADAPTIVE_ANC_STATUS.ordinal()]                       = 28; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS.ordinal()]        = 29; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS.ordinal()]              = 30; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_FULL_ADAPTIVE_ANC_PERFORMANCE.ordinal()]                  = 31; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_WIND_INFO.ordinal()]                                      = 32; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_BIS_STATE.ordinal()]                                      = 33; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.GET_AUDIO_FEATURE_CAPABILITY.ordinal()]                        = 34; } catch (NoSuchFieldError ignored) {}
        // From label 35 on, no name starts with GET_: labels 1 to 34 are all GET_ commands except
        // SEND_CUSTOM_CMD at 15, and 35 to 66 hold SET_, RESET_, SYNC_, START_, STOP_ and other
        // command names.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_DEVICE_NAME.ordinal()]                                    = 35; } catch (NoSuchFieldError ignored) {}
        // SET_ANC_SETTINGS reads 36 wherever it sits in the enum, while GET_ANC_SETTINGS reads 2;
        // because the two share no label, a get and a set of the same setting always reach
        // different cases.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_ANC_SETTINGS.ordinal()]                                   = 36; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS.ordinal()]                         = 37; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_AUTO_POWER_OFF_STATUS.ordinal()]                          = 38; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_MULTI_AI_STATUS.ordinal()]                                = 39; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_FIND_MY_BUDS.ordinal()]                                   = 40; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_GESTURE_STATUS.ordinal()]                                 = 41; } catch (NoSuchFieldError ignored) {}
        // RESET_GESTURE_STATUS and SYNC_CRC_WITH_DEVICE break the run of SET_ names but keep the
        // numbering in sequence at 42 and 43, so the labels stay contiguous from 1 to 66 with no
        // gaps.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.RESET_GESTURE_STATUS.ordinal()]                               = 42; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SYNC_CRC_WITH_DEVICE.ordinal()]                               = 43; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_SMART_SWITCH_STATUS.ordinal()]                            = 44; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_TOUCH_STATUS.ordinal()]                                   = 45; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_SHARE_MODE.ordinal()]                                     = 46; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_SIDETONE_STATUS.ordinal()]                                = 47; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_GAME_CHAT_MIX_RATIO.ordinal()]                            = 48; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_GAME_MIC_VOLUME.ordinal()]                                = 49; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_ADVANCED_PASSTHROUGH_STATUS.ordinal()]                    = 50; } catch (NoSuchFieldError ignored) {}
        // The four ANC user-trigger entries take consecutive labels 51 to 54, and the broadcast
        // entries from SCAN_BROADCAST_SOURCE_BIS to SET_BROADCAST_CODE take 61 to 66.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.START_ANC_USER_TRIGGER.ordinal()]                             = 51; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.STOP_ANC_USER_TRIGGER.ordinal()]                              = 52; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF.ordinal()]                      = 53; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.UPDATE_ANC_USER_TRIGGER_COEF.ordinal()]                       = 54; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS.ordinal()]                   = 55; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS.ordinal()]                  = 56; } catch (NoSuchFieldError ignored) {}
        // Several SET_ entries mirror a GET_ entry, such as GET_ADAPTIVE_EQ_DETECTION_STATUS at 25
        // and this one at 57, but the gap between such pairs is not constant (GET_ANC_SETTINGS 2
        // and SET_ANC_SETTINGS 36 differ by 34, these by 32), so no label can be computed from its
        // partner's.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_ADAPTIVE_EQ_DETECTION_STATUS.ordinal()]                   = 57; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_FULL_ADAPTIVE_ANC_STATUS.ordinal()]                       = 58; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS.ordinal()]        = 59; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS.ordinal()]              = 60; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SCAN_BROADCAST_SOURCE_BIS.ordinal()]                          = 61; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SELECT_BROADCAST_SOURCE_BIS.ordinal()]                        = 62; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.PLAY_SUBGROUP_BIS.ordinal()]                                  = 63; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.STOP_BIS.ordinal()]                                           = 64; } catch (NoSuchFieldError ignored) {}
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.RESET_BIS.ordinal()]                                          = 65; } catch (NoSuchFieldError ignored) {}
        // The highest FlowCommand label is 66; a constant added to the enum later still gets a
        // slot, since the array length comes from values() at runtime, but it reads 0 until an
        // entry giving it 67 is placed after this one.
        try { flowCommandMap[LorvevelSdkManager.FlowCommand.SET_BROADCAST_CODE.ordinal()]                                 = 66; } catch (NoSuchFieldError ignored) {}

        // UI_ANC_FILTER — 11 entries
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal()]                  = 1;  } catch (NoSuchFieldError ignored) {}
        // ANC1 to ANC4 take labels 2 to 5 in order, one more than the number in each name, because
        // OFF above holds label 1.
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()]                 = 2;  } catch (NoSuchFieldError ignored) {}
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()]                 = 3;  } catch (NoSuchFieldError ignored) {}
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()]                 = 4;  } catch (NoSuchFieldError ignored) {}
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()]                 = 5;  } catch (NoSuchFieldError ignored) {}
        // The three HybridPassThrough filters follow with 6 to 8 and the three PassThrough filters
        // with 9 to 11; for example ancFilterMap[PassThrough2.ordinal()] yields 10 whatever
        // ordinal PassThrough2 has.
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal()]   = 6;  } catch (NoSuchFieldError ignored) {}
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal()]   = 7;  } catch (NoSuchFieldError ignored) {}
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal()]   = 8;  } catch (NoSuchFieldError ignored) {}
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal()]         = 9;  } catch (NoSuchFieldError ignored) {}
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal()]         = 10; } catch (NoSuchFieldError ignored) {}
        // Eleven filter names are listed, so ancFilterMap holds labels 1 to 11, with 11 as the
        // largest value it can return.
        try { ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()]         = 11; } catch (NoSuchFieldError ignored) {}

        // LorvevelMessageID — 18 entries
        try { messageIdMap[LorvevelMessageID.TWS_STATUS.ordinal()]                         = 1;  } catch (NoSuchFieldError ignored) {}
        // Message IDs also restart at 1. Any LorvevelMessageID constant not listed here stays at 0
        // and so falls outside all 18 labelled cases.
        try { messageIdMap[LorvevelMessageID.ANC_STATUS.ordinal()]                         = 2;  } catch (NoSuchFieldError ignored) {}
        // BATTERY_STATUS is 3 regardless of its ordinal; a LorvevelMessageID ordinal used as an
        // index into flowCommandMap or ancFilterMap would be accepted, since only a plain int
        // reaches the array, but would return a label from the wrong table.
        try { messageIdMap[LorvevelMessageID.BATTERY_STATUS.ordinal()]                     = 3;  } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.SHARE_MODE_STATE.ordinal()]                   = 4;  } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.TOUCH_STATUS.ordinal()]                       = 5;  } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS.ordinal()]        = 6;  } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.ENVIRONMENT_DETECTION_INFO.ordinal()]         = 7;  } catch (NoSuchFieldError ignored) {}
        // ADAPTIVE_EQ_INDEX and ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS carry 8 and 9 here, while the
        // FlowCommand queries with the same setting names carry 27 and 26; labels are local to
        // each table, so one table's number means nothing in the other's dispatch.
        try { messageIdMap[LorvevelMessageID.ADAPTIVE_EQ_INDEX.ordinal()]                  = 8;  } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS.ordinal()] = 9; } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.WIND_INFO.ordinal()]                          = 10; } catch (NoSuchFieldError ignored) {}
        // The five LEAUDIO_ entries take consecutive labels 11 to 15.
        try { messageIdMap[LorvevelMessageID.LEAUDIO_BROADCAST_SOURCE.ordinal()]           = 11; } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.LEAUDIO_SUBGROUP.ordinal()]                   = 12; } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.LEAUDIO_BIG_SYNC.ordinal()]                   = 13; } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.LEAUDIO_BIS_TERMINATED.ordinal()]             = 14; } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE.ordinal()]         = 15; } catch (NoSuchFieldError ignored) {}
        // ENVIRONMENT_DETECTION_STATUS reads 16 though ENVIRONMENT_DETECTION_INFO reads 7, because
        // each label is the number written on its line; moving this line elsewhere in the block
        // would leave both values unchanged.
        try { messageIdMap[LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS.ordinal()]       = 16; } catch (NoSuchFieldError ignored) {}
        try { messageIdMap[LorvevelMessageID.WIND_DETECTION_STATUS.ordinal()]              = 17; } catch (NoSuchFieldError ignored) {}
        // UNKNOWN_NOTIFY_FROM_DEVICE has its own label 18, so it is told apart from the 0 read for
        // unlisted or absent message constants; 18 is the largest value messageIdMap can return.
        try { messageIdMap[LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE.ordinal()]         = 18; } catch (NoSuchFieldError ignored) {}
    }
}
