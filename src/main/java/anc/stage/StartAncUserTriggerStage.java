/*
 * Starts the user-triggered ANC flow. buildCommand queues command 2305 carrying triggerMode,
 * raises the manager's response timeout and creates a state machine wired to the callback.
 * isExpectedResp feeds each incoming response into that state machine, first stripping the relay
 * header from 3329/0x5D replies, and always returns false. The stage therefore ends only when the
 * callback's onFlowFinished runs, which clears the current stage under the manager's lock and
 * polls the next one.
 */
package anc.stage;

import lorvevel.listeners.AncCallback;
import lorvevel.listeners.AncManager;
import app.anc.trigger.AncUserTriggerStateMachine;
import app.anc.trigger.TriggerCallback;
import anc.model.AdaptiveCoefs;
import bytes.ByteUtil;
import packet2.CommandPacket;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public final class StartAncUserTriggerStage extends CommandStage {
    public final boolean hasPartner;
    public final boolean partnerFirst;
    public final AncManager ancManager;
    public AncUserTriggerStateMachine session;
    /**
     * Sent as the two bytes that ByteUtil.shortToBytes produces for 5.
     */
    public final short triggerMode = 5;

    public final TriggerCallback callback = new TriggerCallback() {
        @Override
        public void onScenarioUpdateStatus(String message) {
            // Each update is logged under the stage name, then every non-null listener gets
            // onRefresh; null entries are skipped.
            CommandStage stage = StartAncUserTriggerStage.this;
            stage.logger.d(stage.name, message);
            AncManager mgr = stage.context;
            Iterator<AncCallback> iterator = ((Collection<AncCallback>) mgr.mListenerMgr.listeners.values()).iterator();
            while (iterator.hasNext()) {
                AncCallback cb = iterator.next();
                if (cb != null) {
                    cb.onRefresh();
                }
            }
        }

        /**
         * The flow answers none of the stage's packets itself, so its end completes the stage:
         * the response timer stops, listeners get the outcome, and the next queued stage starts.
         */
        @Override
        public void onFlowFinished(AdaptiveCoefs coefs) {
            AncManager mgr = StartAncUserTriggerStage.this.context;
            mgr.stopRspTimer3();
            respSuccess = true;
            mgr.mListenerMgr.notifyUserTriggerResult(coefs);
            // The current stage is cleared, and the device name set, only if this stage is still
            // current, so a stage that has already replaced it is left alone.
            mgr.mStageLock.lock();
            try {
                if (mgr.mCurrentStage == StartAncUserTriggerStage.this) {
                    mgr.mCurrentStage = null;
                    mgr.mHost.setDeviceName("LorvevelANC");
                }
            } finally {
                mgr.mStageLock.unlock();
            }
            // With an empty queue nothing further is started from here.
            if (!mgr.mStageQueue.isEmpty()) {
                mgr.pollNextStage();
            }
        }
    };

    public StartAncUserTriggerStage(AncManager manager, boolean hasPartner, boolean partnerFirst) {
        super(manager);
        this.name = "AncStageStartAncUserTrigger";
        this.cmdId = 2305;
        this.respType = 0x5B;
        this.hasPartner = hasPartner;
        this.partnerFirst = partnerFirst;
        this.ancManager = manager;
    }

    @Override
    public final void buildCommand() {
        byte[] payload = ByteUtil.shortToBytes(triggerMode);
        int cmdId = this.cmdId;
        CommandPacket packet = new CommandPacket((byte) 0x5A, cmdId, payload);
        cmdQueue.offer(packet);
        sentCmds.put(name, packet);
        // The manager's response timeout becomes 60000 ms, and onFlowFinished stops that timer
        // when the flow ends.
        context.mRspTimeoutMs = 60000;
        // isExpectedResp depends on this session; a response arriving before buildCommand runs
        // makes the call fail, and the catch only logs it.
        session = new AncUserTriggerStateMachine(
                ancManager,
                hasPartner,
                partnerFirst,
                callback);
    }

    @Override
    public final void parseResponse(int p0, byte[] p1, byte p2, int p3) {
        // Responses are handled in isExpectedResp, so this method only logs.
        String what = "Not implement";
        logger.d(name, what);
    }

    @Override
    public final synchronized boolean isExpectedResp(int responseCmdId, int respType, byte[] data) {
        // relayMode is recomputed for each response: 3329 with type 0x5D sets it and anything else
        // clears it. A relayed reply shorter than 9 bytes is rejected before the session sees it.
        if (responseCmdId == 3329 && respType == 0x5D) {
            relayMode = true;
            if (data.length < 9) {
                return false;
            }
        } else {
            relayMode = false;
        }
        try {
            // relayed responses carry an 8-byte relay header before the payload
            byte[] a2 = relayMode
                    ? Arrays.copyOfRange(
                    data,
                    8,
                    data.length)
                    : data;
            // Example: a 20-byte relayed reply reaches the session as the 12 bytes from offset 8.
            // Whatever the session does, false is returned.
            session.onReceiveData(relayMode, a2);
            return false;
        } catch (Exception e) {
            logger.e(name, e.getMessage());
            return false;
        }
    }
}
