/*
 * Callbacks that report an update run: single-side and dual-side action changes, start,
 * completion, cancellation and interruption, staged errors, status and query frames, per-role
 * messages and commit changes.
 */
package fota.manager;

import device.DeviceRole2;

import app.fota2.FotaAction;
import app.fota2.FotaFrame;
import app.fota2.FotaPacket;
import app.fota2.FotaStep;

public interface FotaActionListener {
    void onSingleAction(FotaAction fotaAction);

    void onStart();

    void onComplete();

    void onCancel();

    void onError(int stageEnum, int errorEnum);

    void onStatusChanged(FotaPacket fotaStatus);

    void onInterrupted();

    void onQueryResult(FotaFrame fotaResult);

    void onRoleMessage(DeviceRole2 role, String message);

    void onCommitChanged(boolean isCommit);

    void onDualAction(FotaStep fotaAction);
}
