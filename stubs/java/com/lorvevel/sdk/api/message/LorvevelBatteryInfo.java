// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): battery levels in percent; -1 where a
// part did not report.
package com.lorvevel.sdk.api.message;

public class LorvevelBatteryInfo {
    /** The agent (connected) earbud. */
    private int masterLevel;
    /** The partner earbud. */
    private int slaveLevel;
    /** The charging case. */
    private int boxLevel;

    public int getMasterLevel() {
        return masterLevel;
    }

    public void setMasterLevel(int masterLevel) {
        this.masterLevel = masterLevel;
    }

    public int getSlaveLevel() {
        return slaveLevel;
    }

    public void setSlaveLevel(int slaveLevel) {
        this.slaveLevel = slaveLevel;
    }

    public void setBoxLevel(int boxLevel) {
        this.boxLevel = boxLevel;
    }
}
