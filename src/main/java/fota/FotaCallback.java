package fota;

import device.DeviceRole2;

/**
 * What an update manager reports to its control: progress, the end of the transfer, role
 * switches, the commit and failures.
 */
public interface FotaCallback {
    void onQueryStarted();

    void onProgressChanged(int progress, DeviceRole2 role);

    /**
     * Every image is written and checked; the update waits for the commit.
     */
    void onTransferCompleted();

    void onRhoStarted();

    void onRhoCompleted();

    /**
     * The link dropped during the commit: the device restarts with the new firmware.
     */
    void onDeviceRebooted();

    void onCompleted();

    void onFailed(FotaResult result);
}
