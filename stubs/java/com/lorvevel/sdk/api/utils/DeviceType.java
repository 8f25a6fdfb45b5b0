// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the kind of device connected.
package com.lorvevel.sdk.api.utils;

public enum DeviceType {
    UNKNOWN,
    EARBUDS,
    HEADSET,
    DONGLE,
    SPEAKER;

    public String getName() {
        return name();
    }
}
