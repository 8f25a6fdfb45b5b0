// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the firmware-update control.
package com.lorvevel.sdk.api.ota;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.FotaStatus;

public interface LorvevelFOTAControl {
    interface LorvevelFOTAStatusListener {
        void onFotaStatusChanged(FotaStatus status);

        void onFotaProgressChanged(int progress);
    }

    LorvevelDevice getDevice();

    FotaStatus getOTAStatus();

    int getCurrentProgress();

    void registerOTAStatusListener(LorvevelFOTAStatusListener listener);

    void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener);

    /** Waits for the device's firmware versions; both earbuds' for earbuds. */
    FotaInfo requestDFUInfo();

    FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target);

    RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum target);

    void preTransferInit();

    boolean startDataTransfer(FotaSettings settings, LorvevelFOTAStatusListener listener);

    boolean stopDataTransfer();

    void postTransferCleanup();

    boolean applyNewFirmware(int batteryThreshold);

    void destroy();
}
