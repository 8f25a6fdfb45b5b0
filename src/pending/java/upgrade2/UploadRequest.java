/*
 * Holds one upload chunk with its first and last flags and the MultiDispatchListener that
 * UploadCallback unpacks. The constructor takes isFirstChunk before isLastChunk, the reverse of
 * UploadTransport.send.
 */
package upgrade2;

import app.callback.MultiDispatchListener;

public final class UploadRequest {
    public final byte[] data;
    public final boolean isLastChunk;
    public final boolean isFirstChunk;
    public final MultiDispatchListener callback;

    public UploadRequest(byte[] data, boolean isFirstChunk, boolean isLastChunk, MultiDispatchListener callback) {
        this.data = data;
        this.isLastChunk = isLastChunk;
        this.isFirstChunk = isFirstChunk;
        this.callback = callback;
    }
}
