package request;

/**
 * Stand-in for the GAIA client library's listener of an upgrade request (command.FirmwareRequest,
 * command.MultipointCommand): started when it is sent, failed when the earbuds refuse it or the link
 * is down. Called on the main thread.
 */
public interface RequestListener<T> {
    void onRequestStarted(T request);

    void onRequestCancelled(T request);

    void onRequestFailed(T request);
}
