// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): module ids of unsolicited device
// notifications, as the MMI and ANC managers hand them to the device controls.
package com.lorvevel.sdk.api.utils;

/**
 * 300 to 303 are the ids AncManager.handleNotifyPacket passes on (environment info, wind info, and
 * the two detection on/off states of command 3607, type 3 and type 0). The others have no fixed
 * number in the callers; they sit in the 2xx range, where mmi.MmiManager reports app-common module
 * notifications (module + 200), and the device stand-in sends these same numbers.
 */
public enum LorvevelNotifyModuleId {
    NOTIFY_AWS_STATE(201),
    NOTIFY_AGENT_BATTERY(202),
    NOTIFY_PARTNER_BATTERY(203),
    NOTIFY_BOX_BATTERY(204),
    NOTIFY_ANC_STATUS(205),
    NOTIFY_TOUCH_STATE(207),
    NOTIFY_ADVANCED_PASSTHROUGH(208),
    NOTIFY_ADAPTIVE_EQ_INDEX(209),
    NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS(210),
    NOTIFY_UNKNOWN(299),
    NOTIFY_ENVIRONMENT_DETECTION_INFO(300),
    NOTIFY_WIND_INFO(301),
    NOTIFY_ENVIRONMENT_DETECTION_STATUS(302),
    NOTIFY_WIND_DETECTION_STATUS(303);

    private final int value;

    LorvevelNotifyModuleId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
