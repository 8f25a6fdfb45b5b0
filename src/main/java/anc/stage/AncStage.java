/*
 * Contract for one step of an ANC command exchange: start it, feed it responses, then query
 * completion, success and retry.
 */
package anc.stage;

public interface AncStage {
    void start();

    boolean isDone();

    void handleResp(int cmdId, byte[] data, int length);

    boolean isExpectedResp(int cmdId, int param, byte[] data);

    boolean isRespStatusSuccess();

    boolean isStopWhenFail();

    boolean isWaitingResp();

    boolean doRetry();

    String getSimpleName();
}
