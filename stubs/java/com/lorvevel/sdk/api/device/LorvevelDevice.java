// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a device the app connects to, or
// an earbud the device controls report on.
package com.lorvevel.sdk.api.device;

import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;

public class LorvevelDevice {
    private ApiStrategy apiStrategy;
    private String deviceName;
    /** The address the SDK connects to. */
    private String targetAddr;
    /** With LE Audio, the classic address of the same earbud. */
    private String relatedDeviceMAC;
    private ConnectionProtocol preferredProtocol;
    private String deviceMAC;
    private String firmwareVer;
    private String deviceVid;
    private String devicePid;
    private String deviceMid;
    private int batteryInfo;
    private AudioChannel channel;
    private DeviceRole role;
    private boolean connectable;

    public ApiStrategy getApiStrategy() {
        return apiStrategy;
    }

    public void setApiStrategy(ApiStrategy apiStrategy) {
        this.apiStrategy = apiStrategy;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getTargetAddr() {
        return targetAddr;
    }

    public void setTargetAddr(String targetAddr) {
        this.targetAddr = targetAddr;
    }

    public String getRelatedDeviceMAC() {
        return relatedDeviceMAC;
    }

    public void setRelatedDeviceMAC(String relatedDeviceMAC) {
        this.relatedDeviceMAC = relatedDeviceMAC;
    }

    public ConnectionProtocol getPreferredProtocol() {
        return preferredProtocol;
    }

    public void setPreferredProtocol(ConnectionProtocol preferredProtocol) {
        this.preferredProtocol = preferredProtocol;
    }

    public void setDeviceMAC(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public void setDeviceVid(String deviceVid) {
        this.deviceVid = deviceVid;
    }

    public void setDevicePid(String devicePid) {
        this.devicePid = devicePid;
    }

    public void setDeviceMid(String deviceMid) {
        this.deviceMid = deviceMid;
    }

    /** Battery level in percent; negative when unknown. */
    public int getBatteryInfo() {
        return batteryInfo;
    }

    public void setBatteryInfo(int batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    public void setChannel(AudioChannel channel) {
        this.channel = channel;
    }

    public void setRole(DeviceRole role) {
        this.role = role;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }
}
