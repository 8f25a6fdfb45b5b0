// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the share mode the device reports, or
// the outcome of setting it.
package com.lorvevel.sdk.api.message;

public class LorvevelShareModeInfo {
    public enum ShareModeState {
        STATE_SET_SUCCESS
    }

    /** The mode byte the device reported; -1 when this reports a set. */
    private final int mode;
    /** The outcome of a set; null when this reports the device's mode. */
    private final ShareModeState state;

    public LorvevelShareModeInfo(int mode) {
        this.mode = mode;
        this.state = null;
    }

    public LorvevelShareModeInfo(ShareModeState state) {
        this.mode = -1;
        this.state = state;
    }
}
