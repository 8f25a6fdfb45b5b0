/*
 * Holds mutable upload options; UploadManager reads chunkSize, paused and ready directly from
 * these public fields.
 */
package upgrade2;

public final class UploadSettings {
    public int chunkSize = 250;
    public boolean paused = false;
    public boolean cancelled = false;
    public boolean ready = true;
}
