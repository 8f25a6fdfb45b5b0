package app.listeners2;

import com.dorrotia.controlapp.UpdateFirmware2Activity;

import sytevo.FirmwareUpdater;

/**
 * Adds up the progress of the buds being updated (written for the build: the first commit's
 * FirmwareUpdater.reportProgress reads it but the tree holds no file of it). Each updater writes
 * its byte count into progresses[currentIndex]; the sum over totalWeight is the share shown by
 * FirmwareProgressRunnable.
 */
public final class FirmwareProgressTracker implements FirmwareUpdater.ProgressListener {
    public final UpdateFirmware2Activity activity;
    public final int[] progresses;
    public final double totalWeight;
    public int currentIndex;

    public FirmwareProgressTracker(UpdateFirmware2Activity activity, int count, double totalWeight) {
        this.activity = activity;
        this.progresses = new int[count];
        this.totalWeight = totalWeight;
    }

    /** The tracker of the updater at index, adding into the same progresses as shared. */
    public FirmwareProgressTracker(FirmwareProgressTracker shared, int index) {
        this.activity = shared.activity;
        this.progresses = shared.progresses;
        this.totalWeight = shared.totalWeight;
        this.currentIndex = index;
    }
}
