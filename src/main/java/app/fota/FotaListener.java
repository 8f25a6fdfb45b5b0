/*
 * Declares update lifecycle callbacks: enabling, start, pause, resume, verify, reboot, finish,
 * abort, failure, numeric app errors and staged text responses.
 */
package app.fota;

public interface FotaListener {
    void onEnabledChanged(boolean enabled);

    void onStarted();

    void onCompleted();

    void onFailed();

    void onAppError(int command, int result);

    void onRebooted();

    void onFinished();

    void onResponse(byte stage, String message);

    void onAborted();

    void onVerified();

    void onPrepared();

    void onResumed();

    void onPaused();
}
