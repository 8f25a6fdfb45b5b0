// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): one gesture and the action it triggers.
package com.lorvevel.sdk.api.message;

public class LorvevelGestureSettings {
    private final int gestureId;
    private final int actionId;

    public LorvevelGestureSettings(int gestureId, int actionId) {
        this.gestureId = gestureId;
        this.actionId = actionId;
    }

    public int getGestureId() {
        return gestureId;
    }

    public int getActionId() {
        return actionId;
    }
}
