package command;

import android.content.Context;

import feature.FeatureId;
import fota.ConfirmationType;
import fota.ProgressStage;
import fota.TransferProgress;
import gaia.RequestManager;
import listener.UpgradeListener;
import request.Request;
import request.RequestListener;
import upgrade.CompletionState;
import upgrade.ConfirmMode;

/**
 * Stand-in for the GAIA client library's answer to a firmware update's confirmation (GAIA v3 upgrade
 * feature 6, command 3: confirmation, mode). When the earbuds accept it, the update goes on: after
 * TRANSFER_COMPLETE the listener.UpgradeListener subscribers hear the COMMIT confirmation, after
 * COMMIT or IN_PROGRESS the update's end (COMPLETE). A refusal fails the request.
 */
public final class MultipointCommand extends Request<Void, Void, Void> {
    public static final int CONFIRM = 3;

    private final ConfirmationType confirmation;
    private final ConfirmMode mode;
    private final RequestListener<Void> listener;

    public MultipointCommand(ConfirmationType confirmation, ConfirmMode mode, RequestListener<Void> listener) {
        this.confirmation = confirmation;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public void run(RequestManager manager, Context context) {
        manager.publications.postToMain(() -> listener.onRequestStarted(null));
        manager.send(this, FirmwareRequest.FEATURE, CONFIRM, new byte[] { (byte) confirmation.value, (byte) mode.value });
    }

    @Override
    public void onResponse(RequestManager manager, int feature, int id, byte[] payload) {
        TransferProgress next = confirmation == ConfirmationType.TRANSFER_COMPLETE
                ? new TransferProgress(ProgressStage.CONFIRMATION, 100, ConfirmationType.COMMIT, null)
                : new TransferProgress(ProgressStage.END, 100, null, CompletionState.COMPLETE);
        manager.publications.publish(FeatureId.UPGRADE, UpgradeListener.class, subscriber -> subscriber.onProgress(next));
    }

    @Override
    public void onError(RequestManager manager, int feature, int id, int reason) {
        manager.publications.postToMain(() -> listener.onRequestFailed(null));
    }
}
