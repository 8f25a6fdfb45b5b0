/*
 * Contract through which the MMI manager drives a stage: start it, match and handle replies, query
 * the outcome and retry.
 */
package app.mmi.stage;

public interface MmiStage {
    boolean doRetry();

    boolean isCompleted();

    boolean isRespStatusSuccess();

    String getSimpleName();

    boolean isExpectedResp(int respId, int respType, byte[] bytes);

    void start();

    boolean isStopWhenFail();

    boolean isWaitingResp();

    void handleResp(int respId, byte[] bytes, int respType);
}
