// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the full adaptive ANC configuration,
// read from the device or to be written to it.
package com.lorvevel.sdk.api.message;

public class LorvevelFullAdaptiveAncInfo {
    private final byte mode;
    private final byte powerSavingMode;
    private final byte activeRate;
    private final byte passiveRate;
    private final byte freezeEngineeringMode;
    private final byte coefficientUpdateTime;

    public LorvevelFullAdaptiveAncInfo(byte mode, byte powerSavingMode, byte activeRate, byte passiveRate,
                                       byte freezeEngineeringMode, byte coefficientUpdateTime) {
        this.mode = mode;
        this.powerSavingMode = powerSavingMode;
        this.activeRate = activeRate;
        this.passiveRate = passiveRate;
        this.freezeEngineeringMode = freezeEngineeringMode;
        this.coefficientUpdateTime = coefficientUpdateTime;
    }

    public byte getMode() {
        return mode;
    }

    public byte getPowerSavingMode() {
        return powerSavingMode;
    }

    public byte getActiveRate() {
        return activeRate;
    }

    public byte getPassiveRate() {
        return passiveRate;
    }

    public byte getFreezeEngineeringMode() {
        return freezeEngineeringMode;
    }

    public byte getCoefficientUpdateTime() {
        return coefficientUpdateTime;
    }
}
