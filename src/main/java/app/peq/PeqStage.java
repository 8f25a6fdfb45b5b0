/*
 * Contract for one PEQ stage: it is reset, fed each received packet with its opcode, status and
 * payload, and asked for readiness, waiting, completion and retry.
 */
package app.peq;

public interface PeqStage {
    void reset();

    void onPacketReceived(int eventGroupOpcode, int status, byte[] payload);

    boolean isReady();

    boolean isWaitingResp();

    boolean isCompleted();

    boolean doRetry();

    String getSimpleName();
}
