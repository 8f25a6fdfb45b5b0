/*
 * Declares callbacks for enable changes, start, completion, failure, cancellation, per-device
 * progress and stage updates.
 */
package app.fota;

public interface FotaExListener {

    void onEnabledChanged(boolean status);
    void onStarted();
    void onCompleted();
    void onFailed();
    void onCancelled();
    void onProgress(int percent, int devId);
    void onStage(int stage);
}
