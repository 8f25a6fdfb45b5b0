// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the device's link history.
package com.lorvevel.sdk.api.message;

import java.util.List;

public class LorvevelLinkHistoryInfo {
    private final List<LorvevelLinkDeviceStatus> linkDevices;

    public LorvevelLinkHistoryInfo(List<LorvevelLinkDeviceStatus> linkDevices) {
        this.linkDevices = linkDevices;
    }
}
