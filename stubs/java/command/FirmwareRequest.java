package command;

import android.content.Context;

import feature.FeatureId;
import fota.ConfirmationType;
import fota.FirmwareError;
import fota.FirmwareSource;
import fota.ProgressStage;
import fota.TransferProgress;
import gaia.RequestManager;
import listener.UpgradeListener;
import request.Request;
import request.RequestListener;

/**
 * Stand-in for the GAIA client library's firmware update request, over the GAIA v3 upgrade feature
 * (6): command 1 starts an update of the given size (4 bytes, big-endian), command 2 carries the
 * image in chunks of CHUNK bytes, command 3 answers a confirmation (command.MultipointCommand). The
 * listener.UpgradeListener subscribers hear the upload's percent after each chunk the earbuds
 * accept, then the TRANSFER_COMPLETE confirmation. A refusal fails the request.
 */
public final class FirmwareRequest extends Request<Void, Void, Void> {
    public static final int FEATURE = 6;
    public static final int START = 1;
    public static final int DATA = 2;
    public static final int CHUNK = 200;

    private final FirmwareSource source;
    private final RequestListener<Void> listener;
    private byte[] image;
    private int sent;

    public FirmwareRequest(FirmwareSource source, RequestListener<Void> listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public void run(RequestManager manager, Context context) {
        image = source.read(context);
        if (image == null) {
            manager.publications.publish(FeatureId.UPGRADE, UpgradeListener.class, subscriber -> subscriber.onError(FirmwareError.FILE_ERROR));
            manager.publications.postToMain(() -> listener.onRequestFailed(null));
            return;
        }
        manager.publications.postToMain(() -> listener.onRequestStarted(null));
        int size = image.length;
        manager.send(this, FEATURE, START, new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size });
    }

    @Override
    public void onResponse(RequestManager manager, int feature, int id, byte[] payload) {
        if (id == DATA) {
            double percent = image.length == 0 ? 100 : sent * 100.0 / image.length;
            manager.publications.publish(FeatureId.UPGRADE, UpgradeListener.class,
                    subscriber -> subscriber.onProgress(new TransferProgress(ProgressStage.UPLOAD_PROGRESS, percent, null, null)));
        }
        if (sent < image.length) {
            int length = Math.min(CHUNK, image.length - sent);
            byte[] chunk = new byte[length];
            System.arraycopy(image, sent, chunk, 0, length);
            sent += length;
            manager.send(this, FEATURE, DATA, chunk);
        } else {
            manager.publications.publish(FeatureId.UPGRADE, UpgradeListener.class, subscriber -> subscriber.onProgress(
                    new TransferProgress(ProgressStage.CONFIRMATION, 100, ConfirmationType.TRANSFER_COMPLETE, null)));
        }
    }

    @Override
    public void onError(RequestManager manager, int feature, int id, int reason) {
        manager.publications.publish(FeatureId.UPGRADE, UpgradeListener.class, subscriber -> subscriber.onError(FirmwareError.DEVICE_ERROR));
        manager.publications.postToMain(() -> listener.onRequestFailed(null));
    }
}
