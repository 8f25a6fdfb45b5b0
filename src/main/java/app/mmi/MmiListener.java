/*
 * Callbacks that an MMI client implements to hear device notifications and the outcome of queued
 * stages. MmiManager stores implementations by string key through addListener. It calls
 * onAudioPathNotify and onRhoDone directly on each non-null stored listener. It also fires
 * ListenerManager notifications, for example when a stage succeeds, stops or times out.
 * Implementations may therefore be called from the host's packet thread or from the response
 * timer's thread, so they should not assume a single calling thread.
 */
package app.mmi;

/**
 * Abstract interface for receiving mmi event.
 */
public interface MmiListener {
    void onAbort();

    void onBytes(byte[] data);

    void onParamSetWithFlag(byte param, short value, byte flag);

    void onQueried(byte queryType);

    void onNamed(byte id, boolean enable, String name);

    void onInfo(byte type, String low, String high);

    void onDeviceName(byte type, String name);

    void onParamSet(byte param, short value);

    void onAudioPathNotify();

    void onTick();

    void onConnectionChanged(boolean connected);

    void onIdle();

    void onFlagChanged(byte flag);

    void onModeChanged(boolean connected, byte mode);

    void onTimeout(short param);

    void onPairResult(byte result, byte status);

    void OnRespSuccess(String event);

    void onStopped(String event);

    void onDataReceived(byte type, byte[] data);

    void onScheduleChanged(short delay);

    void onConfigChanged(byte type, boolean enabled, byte value);

    void onReady();

    void onRhoDone();

    void onRawData(byte[] data);

    void onEnd();

    void onResult(int code, Object data);

    void onStarted();

    /**
     * Called when response timeout occurs.
     */
    void onResponseTimeout();

    void onAudioEnabled(boolean enabled);

    void onProgress(int progress, int total);

    void onFinished();

    void onModuleAttached(byte moduleId);

    void onEnabledChanged(boolean enabled);
}
