// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the find-my-buds state: which earbud and
// what it does.
package com.lorvevel.sdk.api.message;

public class LorvevelMyBudsInfo {
    private int targetDeviceChannel;
    private int behavior;

    public void setTargetDeviceChannel(int targetDeviceChannel) {
        this.targetDeviceChannel = targetDeviceChannel;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }
}
