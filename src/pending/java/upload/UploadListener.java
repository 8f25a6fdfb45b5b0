/*
 * Callback contract for a transport task's completion and progress, each passing an attempt count.
 */
package upload;

import transport.TransportTask;

public interface UploadListener {
    void onComplete(TransportTask task, int attempt, boolean force);

    void onProgress(TransportTask task, int attempt);
}
