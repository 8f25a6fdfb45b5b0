/*
 * Callback interface with one method per event a listener can receive: stage lifecycle (started,
 * finished, success, stopped, timeout, reset), raw bytes and packets, single values, module and
 * pair status, device name and connection state. Methods that refer to a stage take its simple
 * name as a String. onListUpdate takes a raw LinkedList, so its element type is not checked at
 * compile time.
 */
package app.mmi3;

import java.util.LinkedList;

public interface StageCallback {
    void OnRespSuccess(String stageSimpleName);
    void onByteEvent(byte b);
    void onTripleEvent(byte b1, boolean b2, byte b3);
    void onFlagAndId(boolean b1, byte b2);
    void onResponseTimeout();
    void onDone();
    void onBytesUpdate(byte[] data);
    void onValueUpdate(int id, Object value);
    void onDataPacket(byte dataType, byte[] payload);
    void onReset();
    void onStopped(String stageSimpleName);
    void onPacketEvent(byte a, byte b, byte[] payload1, byte[] payload2);
    void onNamedEvent(byte dataType, String stageSimpleName, String formattedMsg);
    void onModuleChanged(byte id);
    void onTick();
    void onStageStarted();
    void onStageFinished();
    void onBytesReceived(byte[] resp);
    void onShortUpdate(short shortVal);
    void onByteUpdate(byte byteVal);
    void onStatusByte(byte statusByte);
    void onNamedFlag(byte byteVal, boolean bool, String stagename);
    void onEnabledChanged(boolean isEnabled);
    void onQuery(byte id);
    void onAgentFlag(boolean isAgent);
    void onDeviceName(byte type, String name);
    void onComplete();
    void onStateChange(boolean connected);
    void onPairStatus(byte sourceId, byte status);
    void onListUpdate(int updateType, LinkedList items);
    void onIdAndCode(byte moduleId, short code);
    void onModuleStatus(byte status);
    void onIntPair(int first, int second);
}
