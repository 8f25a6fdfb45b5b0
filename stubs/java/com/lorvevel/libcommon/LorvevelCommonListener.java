package com.lorvevel.libcommon;

/**
 * Stand-in for the vendor SDK's common-manager listener: what LorvevelCommonMgr reports for its
 * reads. The booleans tell whether the device answered with status 0.
 */
public interface LorvevelCommonListener {
    void OnRespSuccess(String stageName);

    void onResponseTimeout();

    void onStopped(String stageName);

    void onNotifyReadChipName(boolean success, String chipName);

    void onNotifyAvailableDstId(byte type, byte dstId);

    void onNotifyReadNvdmVersion(boolean success, byte version);

    void onNotifyReadDeviceRole(boolean success, byte role);

    void onNotifyReadDeviceType(byte typeFlag, byte subType);
}
