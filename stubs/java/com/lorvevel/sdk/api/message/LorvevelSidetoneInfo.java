// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the sidetone (hear-own-voice) state.
package com.lorvevel.sdk.api.message;

public class LorvevelSidetoneInfo {
    private final boolean on;
    private final short level;

    public LorvevelSidetoneInfo(boolean on, short level) {
        this.on = on;
        this.level = level;
    }

    public boolean isOn() {
        return on;
    }

    public short getLevel() {
        return level;
    }
}
