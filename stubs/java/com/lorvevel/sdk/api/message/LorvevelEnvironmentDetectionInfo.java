// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): what the environment detection measured.
package com.lorvevel.sdk.api.message;

public class LorvevelEnvironmentDetectionInfo {
    /** The detected environment level, as the app reports it (getLevel().getValue()). */
    public static final class Level {
        private final int value;

        Level(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Level level;
    private final double leftGain;
    private final double rightGain;
    private final int leftOffset;
    private final int rightOffset;

    public LorvevelEnvironmentDetectionInfo(int level, double leftGain, double rightGain, int leftOffset, int rightOffset) {
        this.level = new Level(level);
        this.leftGain = leftGain;
        this.rightGain = rightGain;
        this.leftOffset = leftOffset;
        this.rightOffset = rightOffset;
    }

    public Level getLevel() {
        return level;
    }
}
