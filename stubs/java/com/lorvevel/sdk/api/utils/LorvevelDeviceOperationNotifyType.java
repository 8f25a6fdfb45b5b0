// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): ids of the device-operation
// notifications (race id 11398), read from bytes 6 and 7 of the notify packet.
package com.lorvevel.sdk.api.utils;

public enum LorvevelDeviceOperationNotifyType {
    /** Sub-command bytes 0x01 0x02, the ones SetDeviceLinkCommand sends: 0x0201. */
    NOTIFY_DEVICE_LINK_STATUS(0x0201),
    /** Sub-command bytes 0x01 0x03, the ones SetPairingModeStateCommand sends: 0x0301. */
    NOTIFY_PAIRING_MODE_STATE(0x0301);

    private final int value;

    LorvevelDeviceOperationNotifyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
