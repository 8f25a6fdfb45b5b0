/*
 * Completes one sent upload chunk. onSent unpacks the request's MultiDispatchListener into the
 * UpgradeProcessor and its UploadProgress and publishes an UPLOAD_PROGRESS event with the current
 * percentage. On the progress marked last it moves the processor to PRE_VALIDATE and sends a
 * control packet. Otherwise it lets UploadManager release the send slot for the next queued
 * request.
 */
package upgrade2;

import app.callback.MultiDispatchListener;

import command.ControlPacket;

import model.UpgradeInfo;
import model.UpgradeInfoType;
import model.UpgradeState;

import processor.UpgradeProcessor;
import processor.UpgradeProcessorListener;

import progress.ResumePoint;
import progress.UploadProgress;

import request.SendCallback;

public final class UploadCallback implements SendCallback {
    public final UploadManager manager;
    public final UploadRequest request;

    public UploadCallback(UploadManager manager, UploadRequest request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public final void onSent() {
        UploadManager manager = this.manager;
        UploadRequest request = this.request;
        MultiDispatchListener callback = request.callback;
        // target must be an UpgradeProcessor and arg an UploadProgress, and the processor's
        // listener must be an UploadEventListener, or the casts throw ClassCastException.
        UpgradeProcessor processor = (UpgradeProcessor) callback.target;
        UploadProgress uploadProgress = (UploadProgress) callback.arg;
        UpgradeProcessorListener listener = processor.listener;
        UpgradeState uploadState = UpgradeState.UPLOAD;
        double percentage = uploadProgress.percentage;
        ((UploadManager.UploadEventListener) listener).outer.eventBus.queueUpgrade(new UpgradeInfo(UpgradeInfoType.UPLOAD_PROGRESS, uploadState, percentage, null, null));
        boolean isLast = uploadProgress.isLast;
        if (isLast) {
            processor.setResumePoint(ResumePoint.PRE_VALIDATE);
            processor.sendPacket(new ControlPacket(22), null);
        }

        // For the request flagged as last chunk, onUploadComplete is skipped, so uploading stays
        // true until reset clears it.
        if (!request.isLastChunk) {
            manager.onUploadComplete();
        }

    }
}
