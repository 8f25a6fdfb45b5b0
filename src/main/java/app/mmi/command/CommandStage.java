/*
 * Declares what a command stage exposes: starting it, matching and handling replies, and reporting
 * its retry, waiting and status state.
 */
package app.mmi.command;

public interface CommandStage {
   boolean doRetry();

   String getSimpleName();

   void handleResp(int id, byte[] packet, int type);

   boolean isExpectedResp(int type, int id, byte[] packet);

   boolean isRespStatusSuccess();

   boolean isStopWhenFail();

   boolean isWaitingResp();

   void start();
}
