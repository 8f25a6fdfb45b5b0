// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): what the wind detection measured.
package com.lorvevel.sdk.api.message;

public class LorvevelWindInfo {
    private final double intensity;
    private final byte direction;

    public LorvevelWindInfo(double intensity, byte direction) {
        this.intensity = intensity;
        this.direction = direction;
    }
}
