/*
 * Declares the callbacks a listener implements to receive device configuration, device events,
 * mode and state changes, raw and received data, progress, role and idle reports, and start, stop
 * and timeout signals. Every method returns void; arguments are primitives, byte arrays, strings,
 * an Object in onValueChanged, or a DeviceRole2 naming the device or role concerned.
 */
package mmi.manager;

import device.DeviceRole2;

public interface MmiListener {
    void onStatusByte(byte SOC_STATE);

    void onDeviceConfig(DeviceRole2 device, byte id, byte data_type);

    void onDeviceEvent(DeviceRole2 device, byte event);

    void onModeChanged(byte COMPLETE_ST, byte data_type);

    void OnRespSuccess(String text);

    void onRawData(byte type, byte loseId, short res2, byte[] data);

    void onStateChanged(byte state, byte loseId);

    void onValueChanged(int percent, Object object);

    void onProgress(int code, int i);

    void onEnabled(boolean enable, byte usedLen);

    void onSlotState(byte state);

    void onMicMode(byte mode);

    void onDeviceInfo(byte status, String msg, String text);

    void onStarted();

    void onDataReceived(byte[] data);

    void onAutoPowerOff(byte status);

    void onResponseTimeout();

    void onStopped(String text);

    void onRoleState(DeviceRole2 role, byte state);

    void onDeviceState(DeviceRole2 role, byte state);

    void onDeviceChanged(DeviceRole2 role, byte state);

    void onIdle(DeviceRole2 role, byte result);
}
