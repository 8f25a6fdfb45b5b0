// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a phone or host in the device's link
// history, and the change of its link status.
package com.lorvevel.sdk.api.message;

public class LorvevelLinkDeviceStatus {
    private byte oldStatus;
    private byte newStatus;
    /** 6-byte Bluetooth address. */
    private final byte[] address;
    /** The name as the device stores it (up to 30 bytes). */
    private final byte[] name;

    public LorvevelLinkDeviceStatus(byte oldStatus, byte newStatus, byte[] address, byte[] name) {
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.address = address;
        this.name = name;
    }

    public byte[] getAddress() {
        return address;
    }

    public byte[] getName() {
        return name;
    }

    public void setOldStatus(byte oldStatus) {
        this.oldStatus = oldStatus;
    }

    public void setNewStatus(byte newStatus) {
        this.newStatus = newStatus;
    }
}
