package scan;

import android.app.Activity;

/**
 * Whom a QR frame processor reports to (written for the build: the first commit creates it as
 * callback.ScanResultListener(activity, notifyOnFailure) and reads it as scan.ScanResultCallback,
 * but holds no file of it). notifyOnFailure is set for a single photo, whose scan tells the user
 * when it holds no code; the live camera's frames don't.
 */
public final class ScanResultCallback {
    public final Activity owner;
    public final boolean notifyOnFailure;

    public ScanResultCallback(Activity owner, boolean notifyOnFailure) {
        this.owner = owner;
        this.notifyOnFailure = notifyOnFailure;
    }
}
