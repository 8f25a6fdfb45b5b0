/*
 * Callback contract for ANC work: implementations are registered by tag through
 * AncManager.addListener, which ignores a null callback, and receive stage outcomes along with
 * device events, data and status values, either as raw bytes or as parsed anc.model objects.
 */
package lorvevel.listeners;

import anc.model.AdaptiveAncStatus;
import anc.model.AdaptiveCoefs;
import anc.model.EnvironmentInfo;

import device.DeviceRole2;

public interface AncCallback
{


    void OnRespSuccess(String stageName);
    void onResponseTimeout();
    void onResponseSuccess();
    void onCleared();
    void onStopped(String stopStateMachineName);
    void onPartnerChanged(AdaptiveCoefs c);
    /**
     * A progress line of a user-triggered ANC calibration was logged.
     */
    void onRefresh();


    /**
     * Each device callback carries the DeviceRole2 of the sending side and one raw event byte;
     * onDeviceData also passes the payload bytes.
     */
    void onDeviceEvent(DeviceRole2 role, byte event);
    void onDeviceData(DeviceRole2 role, byte event, byte[] values);
    void onDeviceFlag(DeviceRole2 role, byte event);


    void onValueChanged(int id, Object v);

    void onFlagUpdated(byte id, byte flag);

    void onLevelChanged(byte id, short level);

    void onFeatureUpdated(byte id, AdaptiveAncStatus status);

    void onInfoUpdated(EnvironmentInfo info);

    void onIntPair(int a, int b);
    void onStatusByte3(byte ancStatusByte, byte passThroughStatusByte, byte anc2passThroughStatusByte);
    void onDataArray(byte id, byte[] data);

    void onSettingChanged(byte id, byte value);

    void onNotifyReceived(byte mac, byte side);

    void onParamUpdated(byte id, byte value);
    void onModeChanged(byte id, byte status);
    void onStatusChanged(byte flag, byte status);
}
