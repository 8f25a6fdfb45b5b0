/*
 * Moves upload chunks; UploadManager calls send, passing an UploadCallback, and reset.
 */
package upgrade2;

public interface UploadTransport {
    void sendChunk(byte[] data);

    void pause();

    void abort();

    void reset();

    void send(byte[] data, boolean isLastChunk, boolean isFirstChunk, UploadCallback callback);
}
