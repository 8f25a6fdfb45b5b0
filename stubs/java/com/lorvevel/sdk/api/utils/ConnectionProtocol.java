// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the link a device is reached over.
package com.lorvevel.sdk.api.utils;

public enum ConnectionProtocol {
    PROTOCOL_BLE(0),
    PROTOCOL_SPP(1),
    PROTOCOL_LEA(2);

    private final int value;

    ConnectionProtocol(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }
}
