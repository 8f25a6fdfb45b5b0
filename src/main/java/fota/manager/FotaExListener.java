/*
 * App-facing callbacks for enabled state, completion, transfer end, reboot, per-role progress and
 * staged errors.
 */
package fota.manager;

public interface FotaExListener {
    void onEnabledChanged(boolean enabled);

    void onCompleted();

    void onTransferCompleted();

    void onRebooted();

    void onProgressChanged(int role, int progress);

    void onError(int stageEnum, int errorEnum);
}
