/*
 * Declares the calls a staged task exposes: starting it, reporting failure, completion and retry,
 * and matching and handling a response by relay flag, opcode and data.
 */
package app.mmi2;

public interface MmiTask {

     void start();

     String getSimpleName();

     boolean isFailed();

     boolean isStopWhenFail();

     boolean isDone();

     boolean isWaitingResp();

     void handleResp(int cmdOpCode, byte[] resp, int relayCmd);

     boolean isExpectedResp(int relay, int code, byte[] data);

     boolean isRespStatusSuccess();

     boolean doRetry();
}
