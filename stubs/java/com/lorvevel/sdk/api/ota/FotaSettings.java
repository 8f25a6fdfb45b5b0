// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): what a firmware update sends and how.
package com.lorvevel.sdk.api.ota;

public class FotaSettings {
    public enum FotaTypeEnum {
        /** Firmware images. */
        Typical,
        /** The file-system image only. */
        FileSystemOnly
    }

    public enum FotaTargetEnum {
        /** One device, or one earbud. */
        Single,
        /** Both earbuds. */
        Dual
    }

    public enum FotaModeEnum {
        /** Transfer in the foreground. */
        Active,
        /** Transfer in the background. */
        Background,
        /** Transfer in the background, adapting the pace to the link. */
        Adaptive
    }

    private final FotaTypeEnum fotaType;
    private final FotaTargetEnum fotaTarget;
    private final String leftBinFilePath;
    private final String rightBinFilePath;
    private FotaModeEnum fotaMode = FotaModeEnum.Active;
    private int batteryLevelThrd;
    private int partialReadFlashLengthKB = 512;

    public FotaSettings(FotaTypeEnum fotaType, FotaTargetEnum fotaTarget, String leftBinFilePath, String rightBinFilePath) {
        this.fotaType = fotaType;
        this.fotaTarget = fotaTarget;
        this.leftBinFilePath = leftBinFilePath;
        this.rightBinFilePath = rightBinFilePath;
    }

    public FotaTypeEnum getFotaType() {
        return fotaType;
    }

    public FotaTargetEnum getFotaTarget() {
        return fotaTarget;
    }

    public String getLeftBinFilePath() {
        return leftBinFilePath;
    }

    public String getRightBinFilePath() {
        return rightBinFilePath;
    }

    public FotaModeEnum getFotaMode() {
        return fotaMode;
    }

    public void setFotaMode(FotaModeEnum fotaMode) {
        this.fotaMode = fotaMode;
    }

    /** Background and Adaptive modes both transfer in the background. */
    public boolean isBackgroundFOTA() {
        return fotaMode == FotaModeEnum.Background || fotaMode == FotaModeEnum.Adaptive;
    }

    public int getBatteryLevelThrd() {
        return batteryLevelThrd;
    }

    public void setBatteryLevelThrd(int batteryLevelThrd) {
        this.batteryLevelThrd = batteryLevelThrd;
    }

    /**
     * How much flash one erase-status or compare request covers, in KB: 512 (the engines' own
     * default, FotaManager.chunkSize) unless set.
     */
    public int getPartialReadFlashLengthKB() {
        return partialReadFlashLengthKB;
    }
}
