/*
 * Runs a user-triggered adaptive ANC calibration on an agent earbud and, optionally, a partner
 * earbud. The work is split into message-driven states: check scenario, record Pz, record Sz while
 * pulling Pz data, pull Sz data, calculate, update or restore coefficients, and finish. Raw
 * replies enter through onReceiveData, which posts them as message 16, or posts message 33 for a
 * device terminate notification. Each state's processMessage matches response codes, raises
 * per-side flags in the two SideState objects and moves on once every required side has answered.
 * One Timer, rearmed on entry to each state, posts message 32 when it runs out, and each state
 * before FinishState jumps to FinishState on 32, 33 or 34. FinishState clears the flow, switches
 * ANC back on, turns the shared flags into flowResult and passes an AdaptiveCoefs to the callback
 * through finishFlow.
 */
package app.anc.trigger;

import android.os.Message;
import android.util.Log;

import com.lorvevel.libNativeAnc1568.NativeAnc1568;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import anc.model.AdaptiveCoefs;
import anc.model.AncConstants;
import lorvevel.statemachine.LorvevelStateBase;
import lorvevel.listeners.AncManager;
import device.DeviceRole2;
import anc.stage.StartAncUserTriggerStage;
import bytes.ByteUtil;

/**
 * Builds on LorvevelStateBase, whose smHandler, sendMessage, deferMessage and transitionTo drive
 * the inner states. The constructor registers the states and queues the start message itself, so
 * the instance begins working as soon as it is created.
 */
public final class AncUserTriggerStateMachine extends LorvevelStateBase {
    private static final String TAG = "AncUserTriggerStateMachine";
    /**
     * Gets onScenarioUpdateStatus progress text on entry to RecordPz, GetSzData, Calculate,
     * UpdateCoef and RestoreCoef, and receives the final result through onFlowFinished in
     * finishFlow.
     */
    public final TriggerCallback callback;
    /**
     * Each state is created once per machine and reused. The inner classes reach the machine's
     * fields through AncUserTriggerStateMachine.this, so every state reads and writes the same
     * flags and SideState objects.
     */
    public final RecordPzState recordPzState = new RecordPzState();
    public final RecordSzGetPzDataState recordSzState = new RecordSzGetPzDataState();
    public final GetSzDataState getSzState = new GetSzDataState();
    public final CalculateState calculateState = new CalculateState();
    public final RestoreCoefState restoreCoefState = new RestoreCoefState();
    public final UpdateCoefState updateCoefState = new UpdateCoefState();
    public final FinishState finishState = new FinishState();
    /**
     * deviceIndex and channelIndex are both fixed at 1. They fill the request-type and data-type
     * bytes of poll commands and are matched against payload bytes 3 and 4 of the replies. For
     * example, Sz chunks must carry 1 and 1, Pz chunks 1 and 0, and the Sz start acknowledgement 0
     * and 1.
     */
    public final int deviceIndex = 1;
    public final int channelIndex = 1;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Every command goes out through this manager's mHost writer; finishFlow also sets its
     * mRspTimeoutMs.
     */
    public AncManager ancManager = null;
    /**
     * Two relay address bytes for the partner, copied from the partner's majorVersion and
     * minorVersion fields on AncManager. It stays null without a partner, so wrapPacket must only
     * be reached when hasPartner is true.
     */
    public byte[] deviceAddress = null;
    /**
     * When hasPartner is false, onReceiveData drops partner packets and every completion check
     * needs only the agent side. partnerFirst only decides which AdaptiveCoefs slot, first or
     * second, each side's result lands in.
     */
    public boolean hasPartner = false;
    public boolean partnerFirst = false;
    /**
     * The states set these outcome flags as the flow goes. FinishState turns them into flowResult
     * in a fixed priority order, except deviceTerminated, which FinishState handles on entry.
     */
    public boolean checkScenarioFailed = false;
    public boolean wrongData = false;
    public boolean userAborted = false;
    public boolean silenceEnvironment = false;
    public boolean responseError = false;
    public boolean timedOut = false;
    public boolean deviceTerminated = false;
    public boolean calculateFailed = false;
    public boolean coefReady = false;
    public boolean restoreCoef = false;
    public boolean defaultFilter = false;
    public boolean mismatchedEarTips = false;
    public boolean looseWearing = false;
    public boolean flowFinished = false;
    /**
     * Stays -1 unless FinishState matches one of its cases. finishFlow copies coefficients and
     * thresholds out only when it is 0.
     */
    public int flowResult = -1;
    /**
     * Both objects are created even without a partner. The partner fields then keep their
     * defaults, such as -1 statuses, so the either-side checks that read them never fire.
     */
    public SideState agentState = null;
    public SideState partnerState = null;
    /**
     * recordStep appends one line per step to timeReport. Each line names the step that just
     * ended, taken from lastStateName, with its length in milliseconds.
     */
    public String lastStateName = "CheckScenario";
    public String timeReport = "Time Report\n";
    /**
     * The two clocks are stored as int, the truncated low 32 bits of System.currentTimeMillis.
     * Subtracting two such values still gives the right elapsed time while it stays under about
     * 24.8 days (2^31 ms), because int subtraction wraps the same way the truncation does.
     */
    public int lastTimeMillis = 0;
    public int startTimeMillis = 0;
    /**
     * Filled in CalculateState.enter from NativeAnc1568.getMobileStereoRestoreOn, or -1 when that
     * call throws. Only the value 1 lets a mobileStatus of 2 switch the flow to the default
     * filter.
     */
    public int restoreOnStatus = -1;
    /**
     * ANC filter indexes, each read as a signed byte. currentAncIndex comes from the 2305 mode
     * reply and targetAncIndex from each update reply. defaultAncIndex comes from the UT status
     * reply and is applied after a restore. finalAncIndex is set when ANC-on is confirmed and is
     * passed out in AdaptiveCoefs.
     */
    public int currentAncIndex = -1;
    public int targetAncIndex = -1;
    public int defaultAncIndex = -1;
    public int finalAncIndex = -1;
    /**
     * resetTimeout replaces the timer on each state entry, and TimeoutTask clears it when it
     * fires. timeoutTask names the current task, so a task whose timer was already replaced does
     * nothing.
     */
    public Timer timer;
    private TimeoutTask timeoutTask;

    /**
     * Sets every field to the value its initialiser already gave it, then stamps both clocks,
     * stores the arguments and replaces both SideState objects. CheckScenarioState is kept as a
     * local because it is referenced only here, as the initial state. With hasPartner true,
     * ancManager and its partner must be non-null, because their version bytes are read at once.
     */
    public AncUserTriggerStateMachine(AncManager ancManager, boolean hasPartner, boolean partnerFirst, TriggerCallback callback) {
        super(TAG);
        CheckScenarioState checkScenarioState = new CheckScenarioState();
        this.ancManager = null;
        this.deviceAddress = null;
        this.hasPartner = false;
        this.partnerFirst = false;
        this.checkScenarioFailed = false;
        this.wrongData = false;
        this.userAborted = false;
        this.silenceEnvironment = false;
        this.responseError = false;
        this.timedOut = false;
        this.deviceTerminated = false;
        this.calculateFailed = false;
        this.coefReady = false;
        this.restoreCoef = false;
        this.defaultFilter = false;
        this.mismatchedEarTips = false;
        this.looseWearing = false;
        this.flowFinished = false;
        this.flowResult = -1;
        this.agentState = null;
        this.partnerState = null;
        this.lastStateName = "CheckScenario";
        this.timeReport = "Time Report\n";
        this.lastTimeMillis = 0;
        this.startTimeMillis = 0;
        this.restoreOnStatus = -1;
        this.currentAncIndex = -1;
        this.targetAncIndex = -1;
        this.defaultAncIndex = -1;
        this.finalAncIndex = -1;
        // Both clocks start at construction, so the first timeReport line (CheckScenario) and the
        // total time include the wait for the first reply.
        this.startTimeMillis = (int) System.currentTimeMillis();
        this.lastTimeMillis = (int) System.currentTimeMillis();
        this.ancManager = ancManager;
        this.hasPartner = hasPartner;
        // deviceAddress is filled only with a partner; every wrapped command reads it.
        if (hasPartner) {
            this.deviceAddress = new byte[]{ancManager.partner.majorVersion, ancManager.partner.minorVersion };
        }
        this.partnerFirst = partnerFirst;
        this.callback = callback;
        this.agentState = new SideState();
        this.partnerState = new SideState();

        // All eight states are registered with no parent argument. The block below then sets up
        // the handler's stacks and queues the start message by hand.
        addState(checkScenarioState);
        addState(recordPzState);
        addState(recordSzState);
        addState(getSzState);
        addState(calculateState);
        addState(restoreCoefState);
        addState(updateCoefState);
        addState(finishState);

        // Set the initial state, build the state stacks and start the state machine
        StateHandler smHandler = this.smHandler;
        // The stack arrays are sized by the deepest parent chain among the registered states. For
        // example, a state with no parent counts depth 1, so if no state has a parent, maxDepth is
        // 1 and each array holds one entry.
        smHandler.initialState = checkScenarioState;
        HashMap<State, StateHandler.StateInfo> stateInfoMap = smHandler.stateInfo;
        int maxDepth = 0;
        for (StateHandler.StateInfo info : stateInfoMap.values()) {
            int depth = 0;
            while (info != null) {
                info = info.parent;
                depth++;
            }
            if (maxDepth < depth) {
                maxDepth = depth;
            }
        }
        smHandler.stateStack = new StateHandler.StateInfo[maxDepth];
        smHandler.tempStateStack = new StateHandler.StateInfo[maxDepth];
        // Walks from the initial state up through its parents into tempStateStack.
        // tempStateStackCount is written on every pass, so after the break it equals the number of
        // entries filled: 1 for a parentless initial state.
        StateHandler.StateInfo stateInfo = stateInfoMap.get(smHandler.initialState);
        int count = 0;
        while (true) {
            smHandler.tempStateStackCount = count;
            if (stateInfo == null) {
                break;
            }
            smHandler.tempStateStack[count] = stateInfo;
            stateInfo = stateInfo.parent;
            count++;
        }
        smHandler.stateStackTopIndex = -1;
        smHandler.applyTempStateStack();
        // The -2 message carrying initObject goes to the front of the handler queue, ahead of any
        // message already posted to it.
        smHandler.sendMessageAtFrontOfQueue(smHandler.obtainMessage(-2, StateHandler.initObject));
    }

    /**
     * Receives raw replies from either side. It is synchronized on the machine, the same lock that
     * resetTimeout and TimeoutTask take. A ResponsePacket is built before any filtering, so every
     * packet must be at least seven bytes long even if it is then dropped. Only commands 91 and 93
     * go on to the states.
     */
    public final synchronized void onReceiveData(boolean isPartner, byte[] packet) {
        logger.d(TAG, String.format("(%s) receiveData: %s", isPartner ? "partner" : "agent", ByteUtil.toHexString("", packet)));
        ResponsePacket responsePacket = new ResponsePacket(isPartner, packet);
        // Dropping partner packets when no partner was configured is what keeps partnerState at
        // its defaults.
        if (isPartner && !this.hasPartner) {
            return;
        }
        if (responsePacket.getCommand() != 91 && responsePacket.getCommand() != 93) {
            return;
        }
        // Code 3603 on command 93 may be a notification. Payload byte 12 is read as the event and
        // byte 14 as the reason, but only when the payload has at least 15 bytes; otherwise both
        // stay -1 and the packet falls through as an ordinary response.
        if (responsePacket.getCommand() == 93 && responsePacket.getCode() == 3603) {
            logger.d(TAG, "getAncUserTriggerNotification: " + ByteUtil.toHexString("", packet));
            int notifyEvent = -1;
            byte reason = -1;
            byte[] payload = responsePacket.getPayload();
            if (payload.length >= 15) {
                notifyEvent = payload[12];
                reason = payload[14];
            }
            // Event 10 ends the flow unless the reason is 6, which terminateReason labels STOP;
            // that packet is dropped entirely. Any other reason sets deviceTerminated and posts
            // 33, so FinishState, when entered after this, reports 11 without sending clear-flow
            // commands.
            if (notifyEvent == 10) {
                if (reason == 6) {
                    logger.d(TAG, String.format("skip device terminate notification: %s", terminateReason(reason)));
                    return;
                }
                logger.d(TAG, String.format("device terminate notification: %s", terminateReason(reason)));
                deviceTerminated = true;
                Message msg = new Message();
                msg.what = 33;
                sendMessage(msg);
                return;
            }
        }
        // Every other accepted packet, including 3603 notifications that are not terminations,
        // reaches the current state as message 16 with the parsed packet as obj.
        Message msg = new Message();
        msg.what = 16;
        msg.obj = responsePacket;
        sendMessage(msg);
    }

    /**
     * Closes the step named in lastStateName and opens stepName. Example: if lastStateName is
     * "PullAgentPzData" and 900 ms passed since the previous call,
     * recordStep("PullAgentPzDataDone") appends "PullAgentPzData: 900". A call made straight after
     * it, such as "PullPartnerPzData", then logs "PullAgentPzDataDone" with close to 0 ms.
     */
    public final void recordStep(String stepName) {
        int elapsed = ((int) System.currentTimeMillis()) - lastTimeMillis;
        lastTimeMillis = (int) System.currentTimeMillis();
        timeReport = timeReport + String.format(Locale.US, "%s: %d\n", lastStateName, Integer.valueOf(elapsed));
        lastStateName = stepName;
    }

    /**
     * Each call builds a new array from the template and writes flowStatus into byte 7, its last
     * byte. This file sends 0 in CheckScenarioState and FinishState and 1 to start the scenario
     * check. Partner copies are wrapped by wrapPacket.
     */
    public static byte[] buildClearFlowCmd(AncUserTriggerStateMachine machine, boolean isPartner, byte flowStatus) {
        byte[] packet = {5, 90, 4, 0, 19, 14, 2, 0};
        packet[7] = flowStatus;
        return isPartner ? machine.wrapPacket(packet) : packet;
    }

    /**
     * Writes requestType, dataType and packetIndex into bytes 9, 10 and 11 of a 12-byte template;
     * each is cast to byte, so only the low 8 bits survive (packet index 256 would be sent as 0).
     * Calls here use (0,0,0) to start Pz, (0,1,0) to start Sz, (1,0,n) to pull Pz packet n and
     * (1,1,n) to pull Sz packet n.
     */
    public static byte[] buildRecordCmd(AncUserTriggerStateMachine machine, boolean isPartner, int requestType, int dataType, int packetIndex) {
        byte[] packet = {5, 90, 8, 0, 22, 14, 2, 3, 0, 0, 0, 0};
        packet[9] = (byte) requestType;
        packet[10] = (byte) dataType;
        packet[11] = (byte) packetIndex;
        return isPartner ? machine.wrapPacket(packet) : packet;
    }

    /**
     * Builds 208 bytes: a 16-byte fixed header, the side's uuThrd as the four bytes from
     * ByteUtil.intToBytes at offset 16, and 188 coefficient bytes at offset 20 (16 + 4 + 188 =
     * 208). Byte 2 holds 204, the length minus 4, which is -52 as a signed byte. resultCoef must
     * hold at least 188 bytes; CalculateState or loadDefaultCoef sets it before UpdateCoefState is
     * entered.
     */
    public static byte[] buildUpdateCoefCmd(AncUserTriggerStateMachine machine, boolean isPartner) {
        byte[] packet = new byte[208];
        packet[0] = 5;
        packet[1] = 90;
        packet[2] = -52;
        packet[3] = 0;
        packet[4] = 20;
        packet[5] = 14;
        packet[6] = 0;
        packet[7] = 2;
        packet[8] = 17;
        packet[9] = 2;
        packet[10] = 0;
        packet[11] = 0;
        packet[12] = 0;
        packet[13] = 18;
        packet[14] = -64;
        packet[15] = 0;
        // The partner's values go into the same layout, which is then wrapped into a 216-byte
        // relay packet.
        if (isPartner) {
            System.arraycopy(ByteUtil.intToBytes(machine.partnerState.uuThrd), 0, packet, 16, 4);
            System.arraycopy(machine.partnerState.resultCoef, 0, packet, 20, 188);
            return machine.wrapPacket(packet);
        }
        System.arraycopy(ByteUtil.intToBytes(machine.agentState.uuThrd), 0, packet, 16, 4);
        System.arraycopy(machine.agentState.resultCoef, 0, packet, 20, 188);
        return packet;
    }

    /**
     * Fixed 16-byte command with no per-side data; byte 2 is 12, again the length minus 4. The
     * agent and partner copies differ only in the relay wrapper.
     */
    public static byte[] buildRestoreCoefCmd(AncUserTriggerStateMachine machine, boolean isPartner) {
        byte[] packet = {5, 90, 12, 0, 20, 14, 0, 2, 19, 0, 0, 0, 0, 18, 0, 0};
        return isPartner ? machine.wrapPacket(packet) : packet;
    }

    // Wraps a command into a relay packet addressed to the partner
    public final byte[] wrapPacket(byte[] packet) {
        // The relay packet is the inner command behind an 8-byte header. Bytes 2 and 3 hold
        // packet.length + 4, low byte first, which is the relay length minus 4, the same rule the
        // inner templates follow. Example: a 12-byte record command gives a 20-byte relay with 16
        // and 0 in bytes 2 and 3.
        byte[] result = new byte[packet.length + 8];
        result[0] = 5;
        result[1] = 90;
        result[2] = (byte) ((packet.length + 4) & 255);
        result[3] = (byte) (((packet.length + 4) >> 8) & 255);
        result[4] = 1;
        result[5] = 13;
        // Reads deviceAddress, which exists only when hasPartner was true at construction.
        result[6] = this.deviceAddress[0];
        result[7] = this.deviceAddress[1];
        System.arraycopy(packet, 0, result, 8, packet.length);
        return result;
    }

    /**
     * Turns the reason byte of a terminate notification into a log label; 4 and any unlisted value
     * give UNKNOWN. onReceiveData compares the raw value 6 itself to skip STOP notifications.
     */
    public static String terminateReason(byte reason) {
        switch (reason) {
            case 0: return "Partner Terminate";
            case 1: return "A2DP";
            case 2: return "ESCO";
            case 3: return "RHO";
            case 5: return "OTHER";
            case 6: return "STOP";
            default: return "UNKNOWN";
        }
    }

    /**
     * Arms a one-shot timeout of delayMs and drops the previous one. It holds the machine's lock,
     * so it cannot interleave with the stale-task check in TimeoutTask.run. Setting timeoutTask to
     * the new task before scheduling is what makes an old task that is already running see itself
     * as stale. Exceptions from either step are only logged.
     */
    public static void resetTimeout(AncUserTriggerStateMachine machine, int delayMs) {
        synchronized (machine) {
        try {
            try {
                // Timer.cancel discards tasks that have not started, but a task already executing
                // runs on, which is why TimeoutTask compares itself with timeoutTask.
                if (machine.timer != null) {
                    machine.timer.cancel();
                    machine.timer = null;
                }
            } catch (Exception exp) {
                machine.logger.e(exp);
            }
            machine.timeoutTask = machine.new TimeoutTask();
            machine.timer = new Timer();
            machine.timer.schedule(machine.timeoutTask, delayMs);
        } catch (Exception e) {
            machine.logger.e(e);
        }
        }
    }

    /**
     * Closes the time report with "EndFlowdone", sets the manager's response timeout to 2000 ms,
     * logs the report and the total time, then fills an AdaptiveCoefs for callback.onFlowFinished.
     * Thresholds and coefficients are copied only when flowResult is 0. The filter index is always
     * finalAncIndex, so it is -1 unless the ANC-on confirmation was seen.
     */
    public static void finishFlow(AncUserTriggerStateMachine machine) {
        machine.recordStep("EndFlowdone");
        machine.ancManager.mRspTimeoutMs = 2000;
        machine.logger.d(TAG, machine.timeReport);
        int totalTime = ((int) System.currentTimeMillis()) - machine.startTimeMillis;
        machine.logger.d(TAG, String.format(Locale.US, "Total time: %d", Integer.valueOf(totalTime)));
        AdaptiveCoefs adpCoef = new AdaptiveCoefs();
        adpCoef.result = machine.flowResult;
        if (adpCoef.result == 0) {
            // partnerFirst puts the partner in the first slot and the agent in the second.
            // Example: partnerFirst true with no partner fills only the second slot, from the
            // agent; partnerFirst false with a partner puts the agent first and the partner
            // second.
            if (machine.partnerFirst) {
                adpCoef.secondUuThrd = machine.agentState.uuThrd;
                adpCoef.secondCoef = machine.agentState.resultCoef;
                if (machine.hasPartner) {
                    adpCoef.firstUuThrd = machine.partnerState.uuThrd;
                    adpCoef.firstCoef = machine.partnerState.resultCoef;
                }
            } else {
                adpCoef.firstUuThrd = machine.agentState.uuThrd;
                adpCoef.firstCoef = machine.agentState.resultCoef;
                if (machine.hasPartner) {
                    adpCoef.secondUuThrd = machine.partnerState.uuThrd;
                    adpCoef.secondCoef = machine.partnerState.resultCoef;
                }
            }
        }
        adpCoef.ancFilterIndex = machine.finalAncIndex;
        if (machine.partnerFirst) {
            int i = machine.agentState.wearingStatus;
            int i2 = machine.partnerState.wearingStatus;
        } else {
            int i3 = machine.agentState.wearingStatus;
            int i4 = machine.partnerState.wearingStatus;
        }
        machine.callback.onFlowFinished(adpCoef);
    }

    /**
     * Progress for one earbud. Its flags are only ever set to true during a flow. The poll indexes
     * count packets from 1: a reply carrying the expected index is appended at the byte index and
     * the packet index advances. When the index exceeds the packet count (4 > 3 after packets 1, 2
     * and 3), polling for that side is done.
     */
    public final class SideState {
        public boolean isClearFlowDone = false;
        public boolean isCheckScenario = false;
        public boolean isStartRecordPz = false;
        public boolean isRecordPzDone = false;
        public int pzByteIndex = 0;
        /**
         * pzPacketCount and pzDataSize come from the Pz record-done notification in RecordPzState.
         * pzData is allocated to pzDataSize there, filled chunk by chunk and decoded by
         * parsePzData after the last packet.
         */
        public int pzPollPacketIndex = 0;
        public int pzPacketCount = 0;
        public int pzDataSize = 0;
        public byte[] pzData = null;
        public boolean isPollPzDone = false;
        public boolean isStartRecordSz = false;
        public boolean isRecordSzDone = false;
        /**
         * The Sz counterparts: the size and count come from the Sz record-done notification,
         * szData is filled in GetSzDataState, and parseSzData decodes it.
         */
        public int szPollByteIndex = 0;
        public int szPollPacketIndex = 0;
        public int szPacketCount = 0;
        public int szDataSize = 0;
        public byte[] szData = null;
        public boolean isPollSzDone = false;
        /**
         * Set by parsePzData and parseSzData from the file-generation results. The states wait on
         * these flags before moving on, so a side whose data yields no FIR records never sets
         * them, and its state can only end by timeout.
         */
        public boolean isGenPzFirFileDone = false;
        public boolean isGenPzFileDone = false;
        public boolean isGenSzFileDone = false;
        public boolean isRestoreCoefDone = false;
        public boolean isUpdateCoefDone = false;
        public boolean isFinishFlowDone = false;
        public boolean isAncOnDone = false;
        /**
         * Starts as currentAncIndex and is replaced by targetAncIndex after an update or by
         * defaultAncIndex after a restore. FinishState reads only the agent's copy when it builds
         * the ANC-on command.
         */
        public int ancFilterIndex = 0;
        /**
         * Statuses start at -1 and stay there for a side that never reports them. The decision
         * chains in GetSzDataState and CalculateState compare them only with 2, 3 and 4, so -1
         * never selects a branch.
         */
        public int mobileStatus = -1;
        /**
         * -1 until a type 1 record is parsed; CalculateState replaces it with the calculated
         * value, and buildUpdateCoefCmd sends whatever it holds at that point.
         */
        public int uuThrd = -1;
        /**
         * Read as shorts from the type 2 record and kept as float for AncConstants.calculate.
         */
        public float ffCalibrateGain = 0.0f;
        public float fbCalibrateGain = 0.0f;
        public int pzFirStatus = -1;
        public int pzStatus = -1;
        public int szStatus = -1;
        public int wearingStatus = -1;
        /**
         * Null until CalculateState or loadDefaultCoef sets it; buildUpdateCoefCmd copies 188
         * bytes from it.
         */
        public byte[] resultCoef = null;
        /**
         * Filled from positions 3 and 4 of the calculation result. ffGainStatus 2 or 3 switches
         * the flow to default coefficients.
         */
        public double ffGain = -1.0d;
        public int ffGainStatus = -1;
    }

    /**
     * Splits a raw reply. The command comes from byte 1, the code from bytes 4 and 5 through
     * ByteUtil.bytesToU16 with byte 5 passed first, the status from byte 6, and the payload from
     * byte 7 on. Both arrays are fresh copies, so later changes to the caller's buffer do not
     * reach the states. Raw index i equals payload index i - 7; for example, rawPacket[9], read in
     * CheckScenarioState, is payload[2].
     */
    public final class ResponsePacket {
        public final boolean fromPartner;
        public final byte command;
        public final int code;
        public final byte status;
        public final byte[] payload;
        public final byte[] rawPacket;

        public ResponsePacket(boolean isPartner, byte[] packet) {
            this.fromPartner = isPartner;
            this.command = packet[1];
            this.code = ByteUtil.bytesToU16(packet[5], packet[4]);
            this.status = packet[6];
            this.payload = new byte[packet.length - 7];
            System.arraycopy(packet, 7, this.payload, 0, this.payload.length);
            this.rawPacket = new byte[packet.length];
            System.arraycopy(packet, 0, this.rawPacket, 0, this.rawPacket.length);
        }

        public final byte[] getPayload() {
            return this.payload;
        }

        public final int getCode() {
            return this.code;
        }

        public final byte getCommand() {
            return this.command;
        }

        public final byte getStatus() {
            return this.status;
        }

        public final boolean isFromPartner() {
            return this.fromPartner;
        }
    }

    /**
     * First state. It takes the current ANC mode from a 2305 reply, asks for the UT status, clears
     * the flow on each side, then starts the scenario check. It moves to RecordPzState only after
     * each required side has acknowledged both the clear and the start.
     */
    public final class CheckScenarioState extends BaseState {
        public CheckScenarioState() {
            super();
            this.stateName = "CheckScenarioState";
        }

        @Override
        public final void enter() {
            markEntered();
            // One 5-second timeout covers the whole check; replies in this state do not rearm it.
            resetTimeout(AncUserTriggerStateMachine.this, 5000);
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "CheckScenarioState message: " + msg.what);
            // An exitMessageId above 0 means a transition has already been requested from this
            // state. Later messages are handed to deferMessage rather than being acted on a second
            // time; every state repeats this guard.
            if (this.exitMessageId > 0) {
                AncUserTriggerStateMachine.this.deferMessage(msg);
                AncUserTriggerStateMachine.this.logger.d(TAG, "CheckScenarioState _exitMsgID:" + this.exitMessageId);
                return true;
            } else if (msg.what == 16) {
                ResponsePacket resp = (ResponsePacket) msg.obj;
                // Only codes 3603, 2305 and 3606 concern this state; any other response is left
                // for a later state through deferMessage.
                if (resp.getCode() == 3603 || resp.getCode() == 2305 || resp.getCode() == 3606) {
                    byte[] rawPacket;
                    // A 2305 reply signals failure through raw byte 8 (payload byte 1) being
                    // non-zero, and a 2305 reply shorter than 9 bytes is not treated as failure.
                    // The other two codes fail on a non-zero status byte. Either way
                    // checkScenarioFailed is set, and FinishState reports 12.
                    if ((resp.getCode() == 2305 && (rawPacket = resp.rawPacket).length >= 9 && rawPacket[8] != 0) || (resp.getCode() != 2305 && resp.getStatus() != 0)) {
                        AncUserTriggerStateMachine.this.checkScenarioFailed = true;
                        this.exitMessageId = 6;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
                        return true;
                    }
                    // 檢查是否要更改mAgentState 或 mPartnerState 狀態
                    if (resp.getCode() == 2305 && (rawPacket = resp.rawPacket).length >= 10) {
                        // get ANC mode
                        AncUserTriggerStateMachine.this.currentAncIndex = rawPacket[9];
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "CheckScenarioState: mCurrentAncIndex=%d", Integer.valueOf((byte) AncUserTriggerStateMachine.this.currentAncIndex)));
                        // Both sides start from the current mode; FinishState uses it to switch
                        // ANC back on if no update or restore replaces it.
                        AncUserTriggerStateMachine.this.agentState.ancFilterIndex = AncUserTriggerStateMachine.this.currentAncIndex;
                        AncUserTriggerStateMachine.this.partnerState.ancFilterIndex = AncUserTriggerStateMachine.this.currentAncIndex;
                        //send UT status command
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format("CheckScenarioState: get UT status"));
                        // Sent to the agent only and never wrapped. It follows the record-command
                        // layout with request type 2 in byte 9, and its reply is recognised in the
                        // next branch by payload byte 3 being 2.
                        AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(new byte[]{5, 90, 8, 0, 22, 14, 2, 3, 0, 2, 0, 1});
                    } else if (resp.getCode() == 3606 && resp.getPayload().length >= 11 && resp.getPayload()[3] == 2) {
                        AncUserTriggerStateMachine.this.recordStep("GetUTStatusDone");
                        //get Default ANC status
                        AncUserTriggerStateMachine.this.defaultAncIndex = resp.getPayload()[10];
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "CheckScenarioState: mDefaultAncIndex=%d", Integer.valueOf((byte) AncUserTriggerStateMachine.this.defaultAncIndex)));
                        // send clear flow command
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format("CheckScenarioState: (both) clear UT flow"));
                        AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildClearFlowCmd(AncUserTriggerStateMachine.this, false, (byte) 0));
                        if (AncUserTriggerStateMachine.this.hasPartner) {
                            AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildClearFlowCmd(AncUserTriggerStateMachine.this, true, (byte) 0));
                        }
                    } else if (resp.getCode() == 3603 && resp.getCommand() == 93 && resp.getPayload().length >= 14 && resp.getPayload()[12] == 15 && resp.getPayload()[13] == 0) {
                        // A 3603 notification on command 93 with payload bytes 12 = 15 and 13 = 0
                        // counts as this side's clear-flow acknowledgement; isFromPartner tells
                        // which side sent it.
                        if (resp.isFromPartner()) {
                            AncUserTriggerStateMachine.this.partnerState.isClearFlowDone = true;
                        } else {
                            AncUserTriggerStateMachine.this.agentState.isClearFlowDone = true;
                        }
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format("CheckScenarioState: (%s) isClearFlowDone=%s", resp.isFromPartner() ? "partner" : "agent", resp.isFromPartner() ? AncUserTriggerStateMachine.this.partnerState.isClearFlowDone : AncUserTriggerStateMachine.this.agentState.isClearFlowDone));
                        // whether next step can be begin
                        if ((!AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isClearFlowDone) || (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isClearFlowDone && AncUserTriggerStateMachine.this.partnerState.isClearFlowDone)) {
                            // Status 1 goes out only once every required side has cleared, so the
                            // check starts on all sides together; with a partner, the agent's
                            // acknowledgement alone sends nothing. A repeated acknowledgement
                            // after both sides are cleared sends the start command again.
                            AncUserTriggerStateMachine.this.logger.d(TAG, String.format("CheckScenarioState: (both) start check scenario"));
                            AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildClearFlowCmd(AncUserTriggerStateMachine.this, false, (byte) 1));
                            if (AncUserTriggerStateMachine.this.hasPartner) {
                                AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildClearFlowCmd(AncUserTriggerStateMachine.this, true, (byte) 1));
                            }
                        }
                    } else if (resp.getCode() == 3603 && resp.getCommand() == 93 && resp.getPayload().length >= 14 && resp.getPayload()[12] == 15 && resp.getPayload()[13] == 1) {
                        // Payload byte 13 = 1 in the same notification counts as the
                        // acknowledgement that the scenario check has started.
                        if (resp.isFromPartner()) {
                            AncUserTriggerStateMachine.this.partnerState.isCheckScenario = true;
                        } else {
                            AncUserTriggerStateMachine.this.agentState.isCheckScenario = true;
                        }
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format("CheckScenarioState: (%s) isCheckScenario=%s", resp.isFromPartner() ? "partner" : "agent", resp.isFromPartner() ? AncUserTriggerStateMachine.this.partnerState.isCheckScenario : AncUserTriggerStateMachine.this.agentState.isCheckScenario));
                    }
                    // Runs after every handled reply. The first test is the negation of
                    // single-side completion, so the else branch is the no-partner success: the
                    // agent has both cleared and started checking. With a partner, all four flags
                    // must be set. Either success posts exit message 1.
                    if (AncUserTriggerStateMachine.this.hasPartner || !AncUserTriggerStateMachine.this.agentState.isCheckScenario || !AncUserTriggerStateMachine.this.agentState.isClearFlowDone) {
                        if (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isCheckScenario && AncUserTriggerStateMachine.this.agentState.isClearFlowDone && AncUserTriggerStateMachine.this.partnerState.isCheckScenario && AncUserTriggerStateMachine.this.partnerState.isClearFlowDone) {
                            this.exitMessageId = 1;
                            AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.recordPzState);
                            AncUserTriggerStateMachine.this.recordStep("CheckScenarioDone");
                        }
                    } else {
                        this.exitMessageId = 1;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.recordPzState);
                        AncUserTriggerStateMachine.this.recordStep("CheckScenarioDone");
                    }
                } else {
                    AncUserTriggerStateMachine.this.deferMessage(msg);
                    AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for CheckScenarioState _exitMsgID:" + this.exitMessageId);
                    return true;
                }
            } else if (msg.what == 32 || msg.what == 34 || msg.what == 33) {
                // Messages 32 (timeout), 33 (device terminated) and 34 all move the flow to
                // FinishState. For 32 and 33 the cause flag was set by the sender, TimeoutTask or
                // onReceiveData, before the message was posted.
                this.exitMessageId = 6;
                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
            }
            // Messages with any other what value reach this point and are accepted without effect.
            AncUserTriggerStateMachine.this.logger.d(TAG, "CheckScenarioState msg HANDLED");
            return true;
        }
    }

    /**
     * Starts Pz recording on every side and waits for each side's record-done notification. That
     * notification gives the size and packet count of the Pz data pulled in the next state.
     */
    public final class RecordPzState extends BaseState {
        public RecordPzState() {
            super();
            this.stateName = "RecordPzState";
        }

        @Override
        public final void enter() {
            markEntered();
            AncUserTriggerStateMachine.this.callback.onScenarioUpdateStatus("Recording...");
            // Rearms the timeout to 5 s. The recordStep call closes "CheckScenarioDone", so that
            // line shows the short gap between the transition request and this entry.
            resetTimeout(AncUserTriggerStateMachine.this, 5000);
            AncUserTriggerStateMachine.this.recordStep("RecordPz");
            AncUserTriggerStateMachine.this.logger.d(TAG, String.format("RecordPzState: (both) start record Pz"));
            // Record arguments (0,0,0) start Pz recording; the partner copy is wrapped.
            AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, false, 0, 0, 0));
            if (AncUserTriggerStateMachine.this.hasPartner) {
                AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, true, 0, 0, 0));
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "RecordPzState message: " + msg.what);
            if (this.exitMessageId > 0) {
                AncUserTriggerStateMachine.this.deferMessage(msg);
                AncUserTriggerStateMachine.this.logger.d(TAG, "RecordPzState _exitMsgID:" + this.exitMessageId);
                return true;
            } else if (msg.what == 16) {
                ResponsePacket resp = (ResponsePacket) msg.obj;
                // Only code 3606 is handled here. A non-zero status at this step sets
                // silenceEnvironment, which FinishState reports as 13.
                if (resp.code == 3606) {
                    if (resp.status != 0) {
                        AncUserTriggerStateMachine.this.silenceEnvironment = true;
                        this.exitMessageId = 6;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
                        return true;
                    }
                    // Command 91 with payload bytes 3 and 4 both 0 is the start acknowledgement.
                    // It is logged but not required for moving on.
                    if (resp.command == 91 && resp.status == 0 && resp.payload.length >= 11 && resp.payload[3] == 0 && resp.payload[4] == 0) {
                        if (resp.fromPartner) {
                            AncUserTriggerStateMachine.this.partnerState.isStartRecordPz = true;
                        } else {
                            AncUserTriggerStateMachine.this.agentState.isStartRecordPz = true;
                        }
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format("RecordPzState: (%s) isStartRecordPz=%s", resp.fromPartner ? "partner" : "agent", resp.fromPartner ? AncUserTriggerStateMachine.this.partnerState.isStartRecordPz : AncUserTriggerStateMachine.this.agentState.isStartRecordPz));
                    } else if (resp.command == 93 && resp.status == 0 && resp.payload.length >= 11 && resp.payload[3] == 0 && resp.payload[4] == 0) {
                        // Command 93 with the same bytes marks recording done. Payload byte 8 is
                        // the packet count and bytes 9 and 10 give the total size, with byte 10
                        // passed first to bytesToShort. pzData is allocated to that size so pulled
                        // chunks can be copied in. Byte 8 is signed, so a count above 127 reads as
                        // negative.
                        if (resp.fromPartner) {
                            AncUserTriggerStateMachine.this.partnerState.isRecordPzDone = true;
                            AncUserTriggerStateMachine.this.partnerState.pzPacketCount = resp.payload[8];
                            AncUserTriggerStateMachine.this.partnerState.pzDataSize = ByteUtil.bytesToShort(resp.payload[10], resp.payload[9]);
                            AncUserTriggerStateMachine.this.partnerState.pzData = new byte[AncUserTriggerStateMachine.this.partnerState.pzDataSize];
                        } else {
                            AncUserTriggerStateMachine.this.agentState.isRecordPzDone = true;
                            AncUserTriggerStateMachine.this.agentState.pzPacketCount = resp.payload[8];
                            AncUserTriggerStateMachine.this.agentState.pzDataSize = ByteUtil.bytesToShort(resp.payload[10], resp.payload[9]);
                            AncUserTriggerStateMachine.this.agentState.pzData = new byte[AncUserTriggerStateMachine.this.agentState.pzDataSize];
                        }
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RecordPzState: (%s) isRecordPzDone=%s, pzDataPacketCnt=%d, pzDataSize=%d", resp.fromPartner ? "partner" : "agent", resp.fromPartner ? AncUserTriggerStateMachine.this.partnerState.isRecordPzDone : AncUserTriggerStateMachine.this.agentState.isRecordPzDone, Integer.valueOf(resp.fromPartner ? AncUserTriggerStateMachine.this.partnerState.pzPacketCount : AncUserTriggerStateMachine.this.agentState.pzPacketCount), Integer.valueOf(resp.fromPartner ? AncUserTriggerStateMachine.this.partnerState.pzDataSize : AncUserTriggerStateMachine.this.agentState.pzDataSize)));
                    }
                    // Moves on once every required side has finished recording Pz; exit posts
                    // message 2.
                    if ((!AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isRecordPzDone) || (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isRecordPzDone && AncUserTriggerStateMachine.this.partnerState.isRecordPzDone)) {
                        this.exitMessageId = 2;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.recordSzState);
                        AncUserTriggerStateMachine.this.recordStep("RecordPzDone");
                    }
                } else {
                    AncUserTriggerStateMachine.this.deferMessage(msg);
                    AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for RecordPzState _exitMsgID:" + this.exitMessageId);
                    return true;
                }
            } else if (msg.what == 32 || msg.what == 34 || msg.what == 33) {
                this.exitMessageId = 6;
                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "RecordPzState msg HANDLED");
            return true;
        }
    }

    /**
     * Starts Sz recording on every side and, meanwhile, pulls the recorded Pz data: the agent's
     * packets first, then the partner's, one request at a time, each side parsed once complete. It
     * moves to GetSzDataState only when each side has finished Sz recording and its Pz data has
     * been pulled and turned into both files.
     */
    public final class RecordSzGetPzDataState extends BaseState {
        public RecordSzGetPzDataState() {
            super();
            this.stateName = "RecordSzGetPzDataState";
        }

        @Override
        public final void enter() {
            markEntered();
            // No reply in this state rearms the timeout, so these 10 s have to cover Sz recording
            // and every Pz transfer.
            resetTimeout(AncUserTriggerStateMachine.this, 10000);
            AncUserTriggerStateMachine.this.recordStep("RecordSz");
            AncUserTriggerStateMachine.this.logger.d(TAG, String.format("RecordSzGetPzDataState: (both) start record Sz"));
            AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, false, 0, AncUserTriggerStateMachine.this.channelIndex, 0));
            if (AncUserTriggerStateMachine.this.hasPartner) {
                AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, true, 0, AncUserTriggerStateMachine.this.channelIndex, 0));
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "RecordSzGetPzDataState message: " + msg.what);
            if (this.exitMessageId > 0) {
                AncUserTriggerStateMachine.this.deferMessage(msg);
                AncUserTriggerStateMachine.this.logger.d(TAG, "RecordSzGetPzDataState _exitMsgID:" + this.exitMessageId);
                return true;
            } else if (msg.what == 16) {
                ResponsePacket resp = (ResponsePacket) msg.obj;
                // Any 3606 reply with a non-zero status here sets responseError, which FinishState
                // reports as 14.
                if (resp.getCode() == 3606) {
                    if (resp.getStatus() != 0) {
                        AncUserTriggerStateMachine.this.responseError = true;
                        this.exitMessageId = 6;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.getFinishState(AncUserTriggerStateMachine.this));
                        return true;
                    }
                    // Sz start acknowledgement: payload byte 3 = 0 and byte 4 = channelIndex. Once
                    // every required side has sent it, the block further down starts the Pz pull.
                    if (resp.getCommand() == 91 && resp.getStatus() == 0 && resp.getPayload().length >= 5 && resp.getPayload()[3] == 0 && resp.getPayload()[4] == AncUserTriggerStateMachine.this.channelIndex) {
                        if (resp.isFromPartner()) {
                            AncUserTriggerStateMachine.this.partnerState.isStartRecordSz = true;
                        } else {
                            AncUserTriggerStateMachine.this.agentState.isStartRecordSz = true;
                        }
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format("RecordSzGetPzDataState: (%s) isStartRecordSz=%s", resp.isFromPartner() ? "partner" : "agent", resp.isFromPartner() ? AncUserTriggerStateMachine.this.partnerState.isStartRecordSz : AncUserTriggerStateMachine.this.agentState.isStartRecordSz));
                    } else if (resp.getCommand() == 93 && resp.getStatus() == 0 && resp.getPayload().length >= 11 && resp.getPayload()[3] == 0 && resp.getPayload()[4] == AncUserTriggerStateMachine.this.channelIndex) {
                        // Sz record-done notification. As for Pz, byte 8 is the packet count and
                        // bytes 9 and 10 the size for szData, which GetSzDataState fills.
                        if (resp.isFromPartner()) {
                            AncUserTriggerStateMachine.this.recordStep("RecordPartnerSzDone");
                            AncUserTriggerStateMachine.this.partnerState.isRecordSzDone = true;
                            AncUserTriggerStateMachine.this.partnerState.szPacketCount = resp.getPayload()[8];
                            AncUserTriggerStateMachine.this.partnerState.szDataSize = ByteUtil.bytesToShort(resp.getPayload()[10], resp.getPayload()[9]);
                            AncUserTriggerStateMachine.this.partnerState.szData = new byte[AncUserTriggerStateMachine.this.partnerState.szDataSize];
                        } else {
                            AncUserTriggerStateMachine.this.recordStep("RecordAgentSzDone");
                            AncUserTriggerStateMachine.this.agentState.isRecordSzDone = true;
                            AncUserTriggerStateMachine.this.agentState.szPacketCount = resp.getPayload()[8];
                            AncUserTriggerStateMachine.this.agentState.szDataSize = ByteUtil.bytesToShort(resp.getPayload()[10], resp.getPayload()[9]);
                            AncUserTriggerStateMachine.this.agentState.szData = new byte[AncUserTriggerStateMachine.this.agentState.szDataSize];
                        }
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (%s) szDataPacketCnt=%d, szDataSize=%d", resp.isFromPartner() ? "partner" : "agent", Integer.valueOf(resp.isFromPartner() ? AncUserTriggerStateMachine.this.partnerState.szPacketCount : AncUserTriggerStateMachine.this.agentState.szPacketCount), Integer.valueOf(resp.isFromPartner() ? AncUserTriggerStateMachine.this.partnerState.szDataSize : AncUserTriggerStateMachine.this.agentState.szDataSize)));
                    } else if (resp.getCommand() == 93 && resp.getStatus() == 0 && resp.getPayload().length >= 9 && resp.getPayload()[3] == AncUserTriggerStateMachine.this.deviceIndex && resp.getPayload()[4] == 0) {
                        // Pz data chunk: payload byte 3 = deviceIndex and byte 4 = 0. Byte 5 must
                        // equal the side's expected packet index, or the chunk is ignored; the
                        // data starts at payload byte 8. Any exception, whether from a chunk that
                        // overruns pzData or from parsePzData, ends the flow as wrong data (result
                        // 15).
                        try {
                            if (!resp.isFromPartner() && resp.getPayload()[5] == AncUserTriggerStateMachine.this.agentState.pzPollPacketIndex) {
                                AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (agent) pzPollPacketIndex=%d, payload_length=%d", Integer.valueOf(AncUserTriggerStateMachine.this.agentState.pzPollPacketIndex), Integer.valueOf(resp.getPayload().length - 8)));
                                // Example: with pzByteIndex 0 and a 208-byte payload, 200 bytes
                                // land in pzData[0..199], the byte index becomes 200 and the next
                                // request asks for packet 2.
                                System.arraycopy(resp.getPayload(), 8, AncUserTriggerStateMachine.this.agentState.pzData, AncUserTriggerStateMachine.this.agentState.pzByteIndex, resp.getPayload().length - 8);
                                AncUserTriggerStateMachine.this.agentState.pzPollPacketIndex++;
                                AncUserTriggerStateMachine.this.agentState.pzByteIndex += resp.getPayload().length - 8;
                                AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (agent) pzPollByteIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.this.agentState.pzByteIndex)));
                                // After the last packet, for example index 4 against a count of 3,
                                // the agent's buffer is parsed; otherwise the next packet is
                                // requested.
                                if (AncUserTriggerStateMachine.this.agentState.pzPollPacketIndex > AncUserTriggerStateMachine.this.agentState.pzPacketCount) {
                                    AncUserTriggerStateMachine.this.agentState.isPollPzDone = true;
                                    AncUserTriggerStateMachine.parsePzData(AncUserTriggerStateMachine.this, false);
                                } else {
                                    AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (agent) start request Pz data, pzPollPacketIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.this.agentState.pzPollPacketIndex)));
                                    AncUserTriggerStateMachine.getManager(AncUserTriggerStateMachine.this).getHost().writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, false, AncUserTriggerStateMachine.this.deviceIndex, 0, AncUserTriggerStateMachine.this.agentState.pzPollPacketIndex));
                                }
                                // With a partner, the partner's Pz pull starts only after the
                                // agent's is complete, at packet 1 and byte 0.
                                if (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isPollPzDone) {
                                    AncUserTriggerStateMachine.this.recordStep("PullAgentPzDataDone");
                                    AncUserTriggerStateMachine.this.recordStep("PullPartnerPzData");
                                    AncUserTriggerStateMachine.this.partnerState.pzPollPacketIndex = 1;
                                    AncUserTriggerStateMachine.this.partnerState.pzByteIndex = 0;
                                    AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (partner) start request Pz data, pzPollPacketIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.this.partnerState.pzPollPacketIndex)));
                                    AncUserTriggerStateMachine.getManager(AncUserTriggerStateMachine.this).getHost().writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, true, AncUserTriggerStateMachine.this.deviceIndex, 0, AncUserTriggerStateMachine.this.partnerState.pzPollPacketIndex));
                                }
                            } else if (resp.isFromPartner() && resp.getPayload()[5] == AncUserTriggerStateMachine.this.partnerState.pzPollPacketIndex) {
                                // Partner chunks follow the same rules against partnerState and
                                // are requested through wrapped commands.
                                AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (partner) pzPollPacketIndex=%d, payload_length=%d", Integer.valueOf(AncUserTriggerStateMachine.this.partnerState.pzPollPacketIndex), Integer.valueOf(resp.getPayload().length - 8)));
                                System.arraycopy(resp.getPayload(), 8, AncUserTriggerStateMachine.this.partnerState.pzData, AncUserTriggerStateMachine.this.partnerState.pzByteIndex, resp.getPayload().length - 8);
                                AncUserTriggerStateMachine.this.partnerState.pzPollPacketIndex++;
                                AncUserTriggerStateMachine.this.partnerState.pzByteIndex += resp.getPayload().length - 8;
                                AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (partner) pzPollByteIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.this.partnerState.pzByteIndex)));
                                if (AncUserTriggerStateMachine.this.partnerState.pzPollPacketIndex > AncUserTriggerStateMachine.this.partnerState.pzPacketCount) {
                                    AncUserTriggerStateMachine.this.recordStep("PullPartnerPzDataDone");
                                    AncUserTriggerStateMachine.this.partnerState.isPollPzDone = true;
                                    AncUserTriggerStateMachine.parsePzData(AncUserTriggerStateMachine.this, true);
                                } else {
                                    AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (partner) start request partner Pz data, pzPollPacketIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.this.partnerState.pzPollPacketIndex)));
                                    AncUserTriggerStateMachine.getManager(AncUserTriggerStateMachine.this).getHost().writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, true, AncUserTriggerStateMachine.this.deviceIndex, 0, AncUserTriggerStateMachine.this.partnerState.pzPollPacketIndex));
                                }
                            }
                        } catch (Exception e) {
                            AncUserTriggerStateMachine.this.logger.d(TAG, String.format("RecordSzGetPzDataState: ERROR_WRONG_DATA"));
                            AncUserTriggerStateMachine.this.wrongData = true;
                            this.exitMessageId = 6;
                            AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
                        }
                    }
                    // Starts the agent's Pz pull once every required side has acknowledged the Sz
                    // start. pzPollPacketIndex 0 means the pull has not begun, and setting it to 1
                    // stops this block from running again.
                    if (((!AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isStartRecordSz) || (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isStartRecordSz && AncUserTriggerStateMachine.this.partnerState.isStartRecordSz)) && AncUserTriggerStateMachine.this.agentState.pzPollPacketIndex == 0) {
                        AncUserTriggerStateMachine.this.recordStep("RecordSzStartNotify");
                        AncUserTriggerStateMachine.this.recordStep("PullAgentPzData");
                        AncUserTriggerStateMachine.this.agentState.pzPollPacketIndex = 1;
                        AncUserTriggerStateMachine.this.partnerState.pzByteIndex = 0;
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (agent) start request partner Pz data, pzPollPacketIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.this.agentState.pzPollPacketIndex)));
                        AncUserTriggerStateMachine.getManager(AncUserTriggerStateMachine.this).getHost().writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, false, AncUserTriggerStateMachine.this.deviceIndex, 0, AncUserTriggerStateMachine.this.agentState.pzPollPacketIndex));
                    }
                    // Exit condition: every required side has finished Sz recording, pulled all
                    // its Pz packets and generated both Pz files. Exit posts message 3.
                    if ((!AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isRecordSzDone && AncUserTriggerStateMachine.this.agentState.isPollPzDone && AncUserTriggerStateMachine.this.agentState.isGenPzFirFileDone && AncUserTriggerStateMachine.this.agentState.isGenPzFileDone) || (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isRecordSzDone && AncUserTriggerStateMachine.this.agentState.isPollPzDone && AncUserTriggerStateMachine.this.agentState.isGenPzFirFileDone && AncUserTriggerStateMachine.this.agentState.isGenPzFileDone && AncUserTriggerStateMachine.this.partnerState.isRecordSzDone && AncUserTriggerStateMachine.this.partnerState.isPollPzDone && AncUserTriggerStateMachine.this.partnerState.isGenPzFirFileDone && AncUserTriggerStateMachine.this.partnerState.isGenPzFileDone)) {
                        this.exitMessageId = 3;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.getSzState);
                    }
                } else {
                    AncUserTriggerStateMachine.this.deferMessage(msg);
                    AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for RecordSzGetPzDataState _exitMsgID:" + this.exitMessageId);
                    return true;
                }
            } else if (msg.what == 32 || msg.what == 34 || msg.what == 33) {
                this.exitMessageId = 6;
                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "RecordSzGetPzDataState msg HANDLED");
            return true;
        }
    }

    /**
     * Pulls the recorded Sz data packet by packet, the agent first and then the partner, and
     * parses each side's buffer. Once every side is done, it chooses between default coefficients,
     * calculation or a restore, based on the statuses gathered so far.
     */
    public final class GetSzDataState extends BaseState {
        public GetSzDataState() {
            super();
            this.stateName = "GetSzDataState";
        }

        @Override
        public final void enter() {
            markEntered();
            AncUserTriggerStateMachine.this.callback.onScenarioUpdateStatus("Receiving data...");
            // The timeout is rearmed only here, so the whole Sz transfer has 5 s.
            resetTimeout(AncUserTriggerStateMachine.this, 5000);
            AncUserTriggerStateMachine.this.recordStep("PullAgentSz");
            AncUserTriggerStateMachine.this.agentState.szPollPacketIndex = 1;
            AncUserTriggerStateMachine.this.partnerState.szPollByteIndex = 0;
            AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "GetSzDataState: (agent) start request Sz data, szPollPacketIndex=%d", Integer.valueOf(1)));
            // Requests agent packet 1 with request type deviceIndex and data type channelIndex.
            AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, false, AncUserTriggerStateMachine.this.deviceIndex, AncUserTriggerStateMachine.this.channelIndex, AncUserTriggerStateMachine.this.agentState.szPollPacketIndex));
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, "GetSzDataState message: " + msg.what);
            if (this.exitMessageId > 0) {
                AncUserTriggerStateMachine.this.deferMessage(msg);
                AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, "GetSzDataState _exitMsgID:" + this.exitMessageId);
                return true;
            } else if (msg.what == 16) {
                ResponsePacket resp = (ResponsePacket) msg.obj;
                if (resp.getCode() == 3606) {
                    if (resp.getStatus() != 0) {
                        AncUserTriggerStateMachine.setResponseError(AncUserTriggerStateMachine.this);
                        this.exitMessageId = 6;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.getFinishState(AncUserTriggerStateMachine.this));
                        return true;
                    }
                    // Sz chunk: payload byte 3 = deviceIndex and byte 4 = channelIndex. Byte 5 is
                    // matched against the expected packet index, and the data from payload byte 8
                    // on is appended at szPollByteIndex, as for Pz. Exceptions here, including
                    // those from parseSzData, end the flow as wrong data.
                    if (resp.getCommand() == 93 && resp.getStatus() == 0 && resp.getPayload().length >= 9 && resp.getPayload()[3] == AncUserTriggerStateMachine.getDeviceIndex(AncUserTriggerStateMachine.this) && resp.getPayload()[4] == AncUserTriggerStateMachine.getChannelIndex(AncUserTriggerStateMachine.this)) {
                        try {
                            if (!resp.isFromPartner() && resp.getPayload()[5] == AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szPollPacketIndex) {
                                AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format(Locale.US, "GetSzDataState: (agent) szPollPacketIndex=%d, payload_length=%d", Integer.valueOf(AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szPollPacketIndex), Integer.valueOf(resp.getPayload().length - 8)));
                                System.arraycopy(resp.getPayload(), 8, AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szData, AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szPollByteIndex, resp.getPayload().length - 8);
                                AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szPollPacketIndex++;
                                AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szPollByteIndex += resp.getPayload().length - 8;
                                AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format(Locale.US, "GetSzDataState: (agent) szPollByteIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szPollByteIndex)));
                                // Example: szPacketCount 2 means packets 1 and 2 are pulled; after
                                // packet 2 the index is 3, which exceeds the count, so the buffer
                                // is parsed.
                                if (AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szPollPacketIndex > AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szPacketCount) {
                                    AncUserTriggerStateMachine.recordStepOf(AncUserTriggerStateMachine.this, "PullAgentSzDone");
                                    AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).isPollSzDone = true;
                                    AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format("GetSzDataState: (agent) isPollSzDone=%s", Boolean.valueOf(AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).isPollSzDone)));
                                    AncUserTriggerStateMachine.parseSzData(AncUserTriggerStateMachine.this, false);
                                } else {
                                    AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format(Locale.US, "GetSzDataState: (agent) start request Sz data, szPollPacketIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szPollPacketIndex)));
                                    AncUserTriggerStateMachine.getManager(AncUserTriggerStateMachine.this).getHost().writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, false, AncUserTriggerStateMachine.getDeviceIndex(AncUserTriggerStateMachine.this), AncUserTriggerStateMachine.getChannelIndex(AncUserTriggerStateMachine.this), AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szPollPacketIndex));
                                }
                                // With a partner, its Sz pull starts right after the agent's
                                // completes, at packet 1 and byte 0.
                                if (AncUserTriggerStateMachine.isPartnerEnabled(AncUserTriggerStateMachine.this) && AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).isPollSzDone) {
                                    AncUserTriggerStateMachine.recordStepOf(AncUserTriggerStateMachine.this, "PullPartnerSz");
                                    AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollPacketIndex = 1;
                                    AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollByteIndex = 0;
                                    AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format(Locale.US, "GetSzDataState: (partner) start request Sz data, szPollPacketIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollPacketIndex)));
                                    AncUserTriggerStateMachine.getManager(AncUserTriggerStateMachine.this).getHost().writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, true, AncUserTriggerStateMachine.getDeviceIndex(AncUserTriggerStateMachine.this), AncUserTriggerStateMachine.getChannelIndex(AncUserTriggerStateMachine.this), AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollPacketIndex));
                                }
                            } else if (resp.isFromPartner() && resp.getPayload()[5] == AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollPacketIndex) {
                                // Partner chunks are checked and appended the same way against
                                // partnerState.
                                AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format(Locale.US, "GetSzDataState: (partner) szPollPacketIndex=%d, payload_length=%d", Integer.valueOf(AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollPacketIndex), Integer.valueOf(resp.getPayload().length - 8)));
                                System.arraycopy(resp.getPayload(), 8, AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szData, AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollByteIndex, resp.getPayload().length - 8);
                                AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollPacketIndex++;
                                AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollByteIndex += resp.getPayload().length - 8;
                                AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format(Locale.US, "GetSzDataState: (partner) szPollByteIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollByteIndex)));
                                if (AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollPacketIndex > AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPacketCount) {
                                    AncUserTriggerStateMachine.recordStepOf(AncUserTriggerStateMachine.this, "PullPartnerSzDone");
                                    AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).isPollSzDone = true;
                                    AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format("GetSzDataState: (partner) isPollSzDone=%s", Boolean.valueOf(AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).isPollSzDone)));
                                    AncUserTriggerStateMachine.parseSzData(AncUserTriggerStateMachine.this, true);
                                } else {
                                    AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format(Locale.US, "GetSzDataState: (partner) start request Sz data, szPollPacketIndex=%d", Integer.valueOf(AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollPacketIndex)));
                                    AncUserTriggerStateMachine.getManager(AncUserTriggerStateMachine.this).getHost().writePacket(AncUserTriggerStateMachine.buildRecordCmd(AncUserTriggerStateMachine.this, true, AncUserTriggerStateMachine.getDeviceIndex(AncUserTriggerStateMachine.this), AncUserTriggerStateMachine.getChannelIndex(AncUserTriggerStateMachine.this), AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szPollPacketIndex));
                                }
                            }
                        } catch (Exception e) {
                            AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format("GetSzDataState: ERROR_WRONG_DATA"));
                            AncUserTriggerStateMachine.setWrongData(AncUserTriggerStateMachine.this);
                            this.exitMessageId = 6;
                            AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.getFinishState(AncUserTriggerStateMachine.this));
                        }
                    }
                    // Decision point, reached once every required side has its Sz data pulled and
                    // its Sz file generated. Without a partner, the partner statuses stay -1, so
                    // only the agent's values can pick a branch.
                    if ((!AncUserTriggerStateMachine.isPartnerEnabled(AncUserTriggerStateMachine.this) && AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).isPollSzDone && AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).isGenSzFileDone) || (AncUserTriggerStateMachine.isPartnerEnabled(AncUserTriggerStateMachine.this) && AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).isPollSzDone && AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).isGenSzFileDone && AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).isPollSzDone && AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).isGenSzFileDone)) {
                        // A pzFirStatus of 2 or 4 or an szStatus of 2 on either side skips the
                        // calculation. Default coefficients are loaded and sent with restoreCoef
                        // set (result 1). If they cannot be loaded, calculateFailed is set and
                        // RestoreCoefState runs instead (result 17).
                        if (AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).pzFirStatus == 2 || AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).pzFirStatus == 4 || AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).szStatus == 2 || AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).pzFirStatus == 2 || AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).pzFirStatus == 4 || AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).szStatus == 2) {
                            if (!AncUserTriggerStateMachine.loadDefaultCoef(AncUserTriggerStateMachine.this)) {
                                AncUserTriggerStateMachine.setCalculateFailed(AncUserTriggerStateMachine.this);
                                AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format("GetSzDataState: getDefaultCoef fail"));
                                this.exitMessageId = 5;
                                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.getRestoreCoefState(AncUserTriggerStateMachine.this));
                            } else {
                                AncUserTriggerStateMachine.setRestoreCoef(AncUserTriggerStateMachine.this);
                                this.exitMessageId = 4;
                                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.getUpdateCoefState(AncUserTriggerStateMachine.this));
                            }
                        } else if (AncUserTriggerStateMachine.getAgentState(AncUserTriggerStateMachine.this).pzStatus == 2 || AncUserTriggerStateMachine.getPartnerState(AncUserTriggerStateMachine.this).pzStatus == 2) {
                            // Otherwise a pzStatus of 2 on either side also leads to the default
                            // coefficients, this time reported as the default filter (result 2),
                            // with the same fallback to a restore.
                            if (!AncUserTriggerStateMachine.loadDefaultCoef(AncUserTriggerStateMachine.this)) {
                                AncUserTriggerStateMachine.setCalculateFailed(AncUserTriggerStateMachine.this);
                                AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, String.format("GetSzDataState: getDefaultCoef fail"));
                                this.exitMessageId = 5;
                                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.getRestoreCoefState(AncUserTriggerStateMachine.this));
                            } else {
                                AncUserTriggerStateMachine.setDefaultFilter(AncUserTriggerStateMachine.this);
                                this.exitMessageId = 4;
                                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.getUpdateCoefState(AncUserTriggerStateMachine.this));
                            }
                        } else {
                            // The calculation runs only when no status warns. Message 4 is what
                            // makes CalculateState work; it is posted here as well as being the
                            // exit message.
                            this.exitMessageId = 4;
                            AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.getCalculateState(AncUserTriggerStateMachine.this));
                            Message msgNext = new Message();
                            msgNext.what = 4;
                            AncUserTriggerStateMachine.this.sendMessage(msgNext);
                        }
                    }
                } else {
                    AncUserTriggerStateMachine.this.deferMessage(msg);
                    AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, "Not Response for GetSzDataState _exitMsgID:" + this.exitMessageId);
                    return true;
                }
            } else if (msg.what == 32 || msg.what == 34 || msg.what == 33) {
                this.exitMessageId = 6;
                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.getFinishState(AncUserTriggerStateMachine.this));
            }
            AncUserTriggerStateMachine.getLogger(AncUserTriggerStateMachine.this).d(TAG, "GetSzDataState msg HANDLED");
            return true;
        }
    }

    /**
     * On message 4, calculates coefficients for each side. It then goes to UpdateCoefState,
     * possibly with default coefficients and an outcome flag, or to RestoreCoefState when no
     * usable coefficients were obtained.
     */
    public final class CalculateState extends BaseState {
        public CalculateState() {
            super();
            this.stateName = "CalculateState";
        }

        @Override
        public final void enter() {
            markEntered();
            // getMobileStereoRestoreOn is read once per entry. If it throws, -1 is kept, and the
            // restore-on test below cannot match.
            int restoreOn = -1;
            try {
                restoreOn = NativeAnc1568.getMobileStereoRestoreOn();
            } catch (Exception e) {
                Log.e("b", e.getMessage());
            }
            AncUserTriggerStateMachine.this.restoreOnStatus = restoreOn;
            AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "CalculateState: mRestoreOnStatus=%d", Integer.valueOf(restoreOn)));
            AncUserTriggerStateMachine.this.callback.onScenarioUpdateStatus("Calculating ANC coefficient...");
            // Nothing is sent to the earbuds on entry; only message 4 starts work here, under a
            // 20-second timeout.
            resetTimeout(AncUserTriggerStateMachine.this, 20000);
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "CalculateState message: " + msg.what);
            if (this.exitMessageId > 0) {
                AncUserTriggerStateMachine.this.deferMessage(msg);
                AncUserTriggerStateMachine.this.logger.d(TAG, "CalculateState _exitMsgID:" + this.exitMessageId);
                return true;
            } else if (msg.what == 4) {
                AncUserTriggerStateMachine.this.recordStep("CalculateAgent");
                // A null result from AncConstants.calculate counts as failure. Otherwise the array
                // is read by position: 0 mobileStatus, 1 uuThrd, 2 coefficient bytes, 3 ffGain, 4
                // ffGainStatus. The partner is calculated only when the agent succeeded.
                Object[] objAgentResult = AncConstants.calculate(DeviceRole2.AGENT, AncUserTriggerStateMachine.this.agentState.pzStatus, AncUserTriggerStateMachine.this.agentState.pzFirStatus, AncUserTriggerStateMachine.this.agentState.ffCalibrateGain, AncUserTriggerStateMachine.this.agentState.fbCalibrateGain, AncUserTriggerStateMachine.this.agentState.uuThrd);
                AncUserTriggerStateMachine.this.recordStep("CalculateAgentDone");
                Object[] objPartnerResult = null;
                if (AncUserTriggerStateMachine.this.hasPartner && objAgentResult != null) {
                    AncUserTriggerStateMachine.this.recordStep("CalculatePartner");
                    objPartnerResult = AncConstants.calculate(DeviceRole2.PARTNER, AncUserTriggerStateMachine.this.partnerState.pzStatus, AncUserTriggerStateMachine.this.partnerState.pzFirStatus, AncUserTriggerStateMachine.this.partnerState.ffCalibrateGain, AncUserTriggerStateMachine.this.partnerState.fbCalibrateGain, AncUserTriggerStateMachine.this.partnerState.uuThrd);
                    AncUserTriggerStateMachine.this.recordStep("CalculatePartnerDone");
                }
                // A missing result for any required side sets calculateFailed and goes to the
                // restore, so FinishState reports 17.
                if (objAgentResult == null || (AncUserTriggerStateMachine.this.hasPartner && objPartnerResult == null)) {
                    AncUserTriggerStateMachine.this.calculateFailed = true;
                    AncUserTriggerStateMachine.this.logger.d(TAG, String.format("CalculateState: Calculate fail"));
                    this.exitMessageId = 5;
                    AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.restoreCoefState);
                    return true;
                } else {
                    AncUserTriggerStateMachine.this.agentState.mobileStatus = ((Integer) objAgentResult[0]).intValue();
                    AncUserTriggerStateMachine.this.agentState.uuThrd = ((Integer) objAgentResult[1]).intValue();
                    AncUserTriggerStateMachine.this.agentState.resultCoef = (byte[]) objAgentResult[2];
                    AncUserTriggerStateMachine.this.agentState.ffGain = ((Double) objAgentResult[3]).doubleValue();
                    AncUserTriggerStateMachine.this.agentState.ffGainStatus = ((Integer) objAgentResult[4]).intValue();
                    AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "CalculateState: (%s) mobileStatus=%d, uuThrd=%d, resultCoef=%s, ffGain=%f, ffGainStatus=%d", "agent", Integer.valueOf(AncUserTriggerStateMachine.this.agentState.mobileStatus), Integer.valueOf(AncUserTriggerStateMachine.this.agentState.uuThrd), ByteUtil.toHexString("", AncUserTriggerStateMachine.this.agentState.resultCoef), Double.valueOf(AncUserTriggerStateMachine.this.agentState.ffGain), Integer.valueOf(AncUserTriggerStateMachine.this.agentState.ffGainStatus)));
                    if (AncUserTriggerStateMachine.this.hasPartner) {
                        AncUserTriggerStateMachine.this.partnerState.mobileStatus = ((Integer) objPartnerResult[0]).intValue();
                        AncUserTriggerStateMachine.this.partnerState.uuThrd = ((Integer) objPartnerResult[1]).intValue();
                        AncUserTriggerStateMachine.this.partnerState.resultCoef = (byte[]) objPartnerResult[2];
                        AncUserTriggerStateMachine.this.partnerState.ffGain = ((Double) objPartnerResult[3]).doubleValue();
                        AncUserTriggerStateMachine.this.partnerState.ffGainStatus = ((Integer) objPartnerResult[4]).intValue();
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "CalculateState: (%s) mobileStatus=%d, uuThrd=%d, resultCoef=%s, ffGain=%f, ffGainStatus=%d", "partner", Integer.valueOf(AncUserTriggerStateMachine.this.partnerState.mobileStatus), Integer.valueOf(AncUserTriggerStateMachine.this.partnerState.uuThrd), ByteUtil.toHexString("", AncUserTriggerStateMachine.this.partnerState.resultCoef), Double.valueOf(AncUserTriggerStateMachine.this.partnerState.ffGain), Integer.valueOf(AncUserTriggerStateMachine.this.partnerState.ffGainStatus)));
                    }
                    // Warning checks, first match wins: restore-on 1 with mobileStatus 2 on either
                    // side, then ffGainStatus 2, then ffGainStatus 3. Each loads default
                    // coefficients over the calculated ones, keeping the calculated uuThrd, and
                    // sets defaultFilter (result 2), mismatchedEarTips (3) or looseWearing (4). If
                    // loading fails, calculateFailed is set instead.
                    if (AncUserTriggerStateMachine.this.restoreOnStatus == 1 && (AncUserTriggerStateMachine.this.agentState.mobileStatus == 2 || AncUserTriggerStateMachine.this.partnerState.mobileStatus == 2)) {
                        if (!AncUserTriggerStateMachine.loadDefaultCoef(AncUserTriggerStateMachine.this)) {
                            AncUserTriggerStateMachine.this.calculateFailed = true;
                        } else {
                            AncUserTriggerStateMachine.this.defaultFilter = true;
                        }
                    } else if (AncUserTriggerStateMachine.this.agentState.ffGainStatus == 2 || AncUserTriggerStateMachine.this.partnerState.ffGainStatus == 2) {
                        if (!AncUserTriggerStateMachine.loadDefaultCoef(AncUserTriggerStateMachine.this)) {
                            AncUserTriggerStateMachine.this.calculateFailed = true;
                        } else {
                            AncUserTriggerStateMachine.this.mismatchedEarTips = true;
                        }
                    } else if (AncUserTriggerStateMachine.this.agentState.ffGainStatus == 3 || AncUserTriggerStateMachine.this.partnerState.ffGainStatus == 3) {
                        if (!AncUserTriggerStateMachine.loadDefaultCoef(AncUserTriggerStateMachine.this)) {
                            AncUserTriggerStateMachine.this.calculateFailed = true;
                        } else {
                            AncUserTriggerStateMachine.this.looseWearing = true;
                        }
                    }
                    // At this point calculateFailed can only come from a failed default load,
                    // because the null-result case has already returned.
                    if (AncUserTriggerStateMachine.this.calculateFailed) {
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format("CalculateState: getDefaultCoef fail"));
                        this.exitMessageId = 5;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.restoreCoefState);
                    } else {
                        this.exitMessageId = 4;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.updateCoefState);
                    }
                }
            } else if (msg.what == 32 || msg.what == 34 || msg.what == 33) {
                this.exitMessageId = 6;
                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "CalculateState msg HANDLED");
            return true;
        }
    }

    /**
     * Sends the chosen coefficients to every side and waits for each side's 3604 reply, whose
     * payload byte 1 becomes targetAncIndex.
     */
    public final class UpdateCoefState extends BaseState {
        public UpdateCoefState() {
            super();
            this.stateName = "UpdateCoefState";
        }

        @Override
        public final void enter() {
            markEntered();
            AncUserTriggerStateMachine.this.callback.onScenarioUpdateStatus("Updating ANC coefficient...");
            resetTimeout(AncUserTriggerStateMachine.this, 4000);
            // coefReady is set on entry, before any reply. FinishState checks every failure flag
            // before it, so a timeout or response error in this state still takes priority.
            AncUserTriggerStateMachine.this.coefReady = true;
            AncUserTriggerStateMachine.this.recordStep("UpdateCoef");
            AncUserTriggerStateMachine.this.logger.d(TAG, String.format("UpdateCoefState: (both) start update coef"));
            AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildUpdateCoefCmd(AncUserTriggerStateMachine.this, false));
            if (AncUserTriggerStateMachine.this.hasPartner) {
                AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildUpdateCoefCmd(AncUserTriggerStateMachine.this, true));
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "UpdateCoefState message: " + msg.what);
            if (this.exitMessageId > 0) {
                AncUserTriggerStateMachine.this.deferMessage(msg);
                AncUserTriggerStateMachine.this.logger.d(TAG, "UpdateCoefState _exitMsgID:" + this.exitMessageId);
                return true;
            } else if (msg.what == 16) {
                ResponsePacket resp = (ResponsePacket) msg.obj;
                // Code 3604 is the only reply handled; a non-zero status sets responseError
                // (result 14).
                if (resp.getCode() == 3604) {
                    if (resp.getStatus() != 0) {
                        AncUserTriggerStateMachine.this.responseError = true;
                        this.exitMessageId = 6;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
                        return true;
                    }
                    // Within this branch the code is already 3604, so the payload length decides:
                    // a reply with fewer than 2 payload bytes does not mark its side done.
                    if (resp.getCode() == 3604 && resp.getPayload().length >= 2) {
                        if (resp.isFromPartner()) {
                            AncUserTriggerStateMachine.this.partnerState.isUpdateCoefDone = true;
                        } else {
                            AncUserTriggerStateMachine.this.agentState.isUpdateCoefDone = true;
                        }
                        // Payload byte 1 becomes targetAncIndex and both sides' ancFilterIndex;
                        // with two sides, the value from the later reply is kept.
                        AncUserTriggerStateMachine.this.targetAncIndex = resp.getPayload()[1];
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "UpdateCoefState: (%s) isUpdateCoefDone=%s, mTargetAncIndex = %d", resp.isFromPartner() ? "partner" : "agent", Boolean.valueOf(resp.isFromPartner() ? AncUserTriggerStateMachine.this.partnerState.isUpdateCoefDone : AncUserTriggerStateMachine.this.agentState.isUpdateCoefDone), Integer.valueOf(AncUserTriggerStateMachine.this.targetAncIndex)));
                        AncUserTriggerStateMachine.this.agentState.ancFilterIndex = AncUserTriggerStateMachine.this.targetAncIndex;
                        AncUserTriggerStateMachine.this.partnerState.ancFilterIndex = AncUserTriggerStateMachine.this.targetAncIndex;
                    }
                    // Once every required side has confirmed, the flow moves to FinishState with
                    // exit message 6, as on every path into it.
                    if ((!AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isUpdateCoefDone) || (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isUpdateCoefDone && AncUserTriggerStateMachine.this.partnerState.isUpdateCoefDone)) {
                        AncUserTriggerStateMachine.this.recordStep("UpdateCoefDone");
                        this.exitMessageId = 6;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
                    }
                } else {
                    AncUserTriggerStateMachine.this.deferMessage(msg);
                    AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for UpdateCoefState _exitMsgID:" + this.exitMessageId);
                    return true;
                }
            } else if (msg.what == 32 || msg.what == 34 || msg.what == 33) {
                this.exitMessageId = 6;
                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "UpdateCoefState msg HANDLED");
            return true;
        }
    }

    /**
     * Fallback after a failed calculation or a failed default load. It asks every side to restore
     * its coefficients and, on each 3604 reply, points both sides' ancFilterIndex at
     * defaultAncIndex.
     */
    public final class RestoreCoefState extends BaseState {
        public RestoreCoefState() {
            super();
            this.stateName = "RestoreCoefState";
        }

        @Override
        public final void enter() {
            markEntered();
            AncUserTriggerStateMachine.this.callback.onScenarioUpdateStatus("Restoring ANC coefficient...");
            // Rearmed to 4 s; a missing reply from any side ends the flow with the timeout result
            // 16.
            resetTimeout(AncUserTriggerStateMachine.this, 4000);
            AncUserTriggerStateMachine.this.recordStep("RestoreCoef");
            AncUserTriggerStateMachine.this.logger.d(TAG, String.format("RestoreCoefState: (both) start restore coef"));
            AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildRestoreCoefCmd(AncUserTriggerStateMachine.this, false));
            if (AncUserTriggerStateMachine.this.hasPartner) {
                AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildRestoreCoefCmd(AncUserTriggerStateMachine.this, true));
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "RestoreCoefState message: " + msg.what);
            if (this.exitMessageId > 0) {
                AncUserTriggerStateMachine.this.deferMessage(msg);
                AncUserTriggerStateMachine.this.logger.d(TAG, "RestoreCoefState _exitMsgID:" + this.exitMessageId);
                return true;
            } else if (msg.what == 16) {
                ResponsePacket resp = (ResponsePacket) msg.obj;
                // A non-zero status on a 3604 reply sets responseError and ends the flow at once.
                if (resp.getCode() == 3604) {
                    if (resp.getStatus() != 0) {
                        AncUserTriggerStateMachine.this.responseError = true;
                        this.exitMessageId = 6;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
                        return true;
                    }
                    if (resp.getCode() == 3604) {
                        if (resp.isFromPartner()) {
                            AncUserTriggerStateMachine.this.partnerState.isRestoreCoefDone = true;
                        } else {
                            AncUserTriggerStateMachine.this.agentState.isRestoreCoefDone = true;
                        }
                        // Both sides fall back to defaultAncIndex from the UT status reply. Unlike
                        // UpdateCoefState, every successful 3604 reply counts here, whatever its
                        // payload length.
                        AncUserTriggerStateMachine.this.agentState.ancFilterIndex = AncUserTriggerStateMachine.this.defaultAncIndex;
                        AncUserTriggerStateMachine.this.partnerState.ancFilterIndex = AncUserTriggerStateMachine.this.defaultAncIndex;
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format(Locale.US, "RestoreCoefState: (%s) isRestoreCoefDone=%s, ancFilterIndex=%d", resp.isFromPartner() ? "partner" : "agent", resp.isFromPartner() ? AncUserTriggerStateMachine.this.partnerState.isRestoreCoefDone : AncUserTriggerStateMachine.this.agentState.isRestoreCoefDone, Integer.valueOf(resp.isFromPartner() ? AncUserTriggerStateMachine.this.partnerState.ancFilterIndex : AncUserTriggerStateMachine.this.agentState.ancFilterIndex)));
                    }
                    // Done once every required side has confirmed the restore. coefReady stays
                    // false on this path, so FinishState reports the flag that led here.
                    if ((!AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isRestoreCoefDone) || (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isRestoreCoefDone && AncUserTriggerStateMachine.this.partnerState.isRestoreCoefDone)) {
                        AncUserTriggerStateMachine.this.recordStep("RestoreCoefDone");
                        this.exitMessageId = 6;
                        AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
                    }
                } else {
                    AncUserTriggerStateMachine.this.deferMessage(msg);
                    AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for RestoreCoefState _exitMsgID:" + this.exitMessageId);
                    return true;
                }
            } else if (msg.what == 32 || msg.what == 34 || msg.what == 33) {
                this.exitMessageId = 6;
                AncUserTriggerStateMachine.this.transitionTo(AncUserTriggerStateMachine.this.finishState);
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "RestoreCoefState msg HANDLED");
            return true;
        }
    }

    /**
     * Last state. It ends the UT flow on every side with clear-flow status 0, switches ANC on with
     * the agent's filter index, then turns the flags into flowResult and calls finishFlow.
     * flowFinished stops a second report.
     */
    public final class FinishState extends BaseState {
        public FinishState() {
            super();
            this.stateName = "FinishState";
        }

        @Override
        public final void enter() {
            markEntered();
            // Entering again after the report has gone out only logs.
            if (AncUserTriggerStateMachine.this.flowFinished) {
                AncUserTriggerStateMachine.this.logger.d(TAG, String.format("FinishState mIsFlowFinished=%s") + AncUserTriggerStateMachine.this.flowFinished);
            } else if (AncUserTriggerStateMachine.this.deviceTerminated) {
                // A device terminate skips the clear-flow exchange and reports result 11 at once.
                AncUserTriggerStateMachine.this.flowFinished = true;
                AncUserTriggerStateMachine.this.flowResult = 11;
                AncUserTriggerStateMachine.finishFlow(AncUserTriggerStateMachine.this);
                AncUserTriggerStateMachine.this.logger.d(TAG, String.format("ANC USER TRIGGER FLOW TERMINATED BY DEVICE!!!!"));
            } else {
                // Otherwise a fresh 5-second timeout guards the closing exchange; if it fires,
                // message 32 ends the flow with result 16.
                AncUserTriggerStateMachine.resetTimeout(AncUserTriggerStateMachine.this, 5000);
                AncUserTriggerStateMachine.this.recordStep("EndFlow");
                AncUserTriggerStateMachine.this.logger.d(TAG, String.format("FinishState: (both) start finish UT flow"));
                AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildClearFlowCmd(AncUserTriggerStateMachine.this, false, (byte) 0));
                if (AncUserTriggerStateMachine.this.hasPartner) {
                    AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(AncUserTriggerStateMachine.buildClearFlowCmd(AncUserTriggerStateMachine.this, true, (byte) 0));
                }
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "FinishState message: " + msg.what);
            // After the report, every message is dropped, including late replies and further
            // timeouts.
            if (AncUserTriggerStateMachine.this.flowFinished) {
                AncUserTriggerStateMachine.this.logger.d(TAG, String.format("FinishState mIsFlowFinished=%s", Boolean.valueOf(AncUserTriggerStateMachine.this.flowFinished)));
                return true;
            } else if (this.exitMessageId > 0) {
                AncUserTriggerStateMachine.this.deferMessage(msg);
                AncUserTriggerStateMachine.this.logger.d(TAG, "FinishState _exitMsgID:" + this.exitMessageId);
                return true;
            } else if (msg.what == 16) {
                ResponsePacket resp = (ResponsePacket) msg.obj;
                // Only 3603 and 3590 replies are examined; others go to deferMessage. A 3603 reply
                // on command 91 whose payload starts 2, 1 is deferred too, before the status test,
                // so its status byte is never read as an error.
                if (resp.getCode() != 3603 && resp.getCode() != 3590) {
                    AncUserTriggerStateMachine.this.deferMessage(msg);
                    AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for FinishState _exitMsgID:" + this.exitMessageId);
                    return true;
                }
                if (resp.getCode() == 3603 && resp.getCommand() == 91 && resp.getPayload().length >= 2 && resp.getPayload()[0] == 2 && resp.getPayload()[1] == 1) {
                    AncUserTriggerStateMachine.this.deferMessage(msg);
                    AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for FinishState _exitMsgID:" + this.exitMessageId);
                    return true;
                }
                // A non-zero status on any examined reply ends the flow at once with result 14,
                // without the wait for ANC on.
                if (resp.getStatus() != 0) {
                    AncUserTriggerStateMachine.this.responseError = true;
                    AncUserTriggerStateMachine.this.flowResult = 14;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY RESPONSE ERROR!!!!");
                    AncUserTriggerStateMachine.this.flowFinished = true;
                    AncUserTriggerStateMachine.finishFlow(AncUserTriggerStateMachine.this);
                    return true;
                }
                // The clear acknowledgement has the same shape as in CheckScenarioState (payload
                // bytes 12 = 15, 13 = 0) and sets isFinishFlowDone for its side.
                if (resp.getCode() == 3603 && resp.getCommand() == 93 && resp.getPayload().length >= 14 && resp.getPayload()[12] == 15 && resp.getPayload()[13] == 0) {
                    if (resp.isFromPartner()) {
                        AncUserTriggerStateMachine.this.partnerState.isFinishFlowDone = true;
                    } else {
                        AncUserTriggerStateMachine.this.agentState.isFinishFlowDone = true;
                    }
                    AncUserTriggerStateMachine.this.logger.d(TAG, String.format("FinishState: (%s) isFinishFlowDone=%s", resp.isFromPartner() ? "partner" : "agent", resp.isFromPartner() ? AncUserTriggerStateMachine.this.partnerState.isFinishFlowDone : AncUserTriggerStateMachine.this.agentState.isFinishFlowDone));
                    if ((!AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isFinishFlowDone) || (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentState.isFinishFlowDone && AncUserTriggerStateMachine.this.partnerState.isFinishFlowDone)) {
                        AncUserTriggerStateMachine.this.recordStep("AncOn");
                        AncUserTriggerStateMachine.this.logger.d(TAG, String.format("FinishState: (both sync) start ANC on"));
                        // Only the agent's ancFilterIndex is used. Indexes 1 to 4 and 9 to 11 go
                        // into byte 8 of an 11-byte command whose two forms differ only in byte 9
                        // (0 or 4). Any other index, such as -1, sends the 9-byte form without an
                        // index. A repeated acknowledgement after both sides are done sends the
                        // command again.
                        int ancFilterIndex = AncUserTriggerStateMachine.this.agentState.ancFilterIndex;
                        byte[] ancOnCmd;
                        if (ancFilterIndex == 1 || ancFilterIndex == 2 || ancFilterIndex == 3 || ancFilterIndex == 4) {
                            ancOnCmd = new byte[]{5, 90, 7, 0, 6, 14, 0, 10, 0, 0, 1};
                            ancOnCmd[8] = (byte) ancFilterIndex;
                        } else if (ancFilterIndex == 9 || ancFilterIndex == 10 || ancFilterIndex == 11) {
                            ancOnCmd = new byte[]{5, 90, 7, 0, 6, 14, 0, 10, 0, 4, 1};
                            ancOnCmd[8] = (byte) ancFilterIndex;
                        } else {
                            ancOnCmd = new byte[]{5, 90, 5, 0, 6, 14, 0, 11, 1};
                        }
                        AncUserTriggerStateMachine.this.ancManager.mHost.writePacket(ancOnCmd);
                    }
                } else if ((resp.getCode() == 3590 && resp.getPayload()[0] == 10) || (resp.getCode() == 3590 && resp.getPayload()[0] == 11)) {
                    // A 3590 reply whose first payload byte is 10 or 11, the values at byte 7 of
                    // the two ANC-on forms, confirms ANC on for both sides at once and fixes
                    // finalAncIndex.
                    AncUserTriggerStateMachine.this.recordStep("AncOnDone");
                    AncUserTriggerStateMachine.this.agentState.isAncOnDone = true;
                    AncUserTriggerStateMachine.this.partnerState.isAncOnDone = true;
                    AncUserTriggerStateMachine.this.finalAncIndex = AncUserTriggerStateMachine.this.agentState.ancFilterIndex;
                }
                // Waits while any side that reached the scenario check has not yet acknowledged
                // the final clear; a side that never got that far is not waited for. It then waits
                // for the ANC-on confirmation before reporting.
                if ((AncUserTriggerStateMachine.this.agentState.isCheckScenario && !AncUserTriggerStateMachine.this.agentState.isFinishFlowDone) || (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.partnerState.isCheckScenario && !AncUserTriggerStateMachine.this.partnerState.isFinishFlowDone)) {
                    return true;
                }
                if (!AncUserTriggerStateMachine.this.agentState.isAncOnDone) {
                    return true;
                }
                // Result priority, first match wins: 12 check failed, 10 user abort, 16 timeout,
                // 13 silence, 14 response error, 15 wrong data, 17 calculate failed. Only after
                // coefficients were sent do 2 default filter, 3 mismatched ear tips, 1 restored
                // default, 4 loose wearing and 0 plain update apply. Example: a default-filter
                // flow that also timed out reports 16, not 2.
                if (AncUserTriggerStateMachine.this.checkScenarioFailed) {
                    AncUserTriggerStateMachine.this.flowResult = 12;
                    AncUserTriggerStateMachine.this.logger.d(TAG, String.format("ANC USER TRIGGER FLOW TERMINATED BY CHECK SCENARIO FAIL!!!!"));
                } else if (AncUserTriggerStateMachine.this.userAborted) {
                    AncUserTriggerStateMachine.this.flowResult = 10;
                    AncUserTriggerStateMachine.this.logger.d(TAG, String.format("ANC USER TRIGGER FLOW TERMINATED BY USER!!!!"));
                } else if (AncUserTriggerStateMachine.this.timedOut) {
                    AncUserTriggerStateMachine.this.flowResult = 16;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY TIMEOUT!!!!");
                } else if (AncUserTriggerStateMachine.this.silenceEnvironment) {
                    AncUserTriggerStateMachine.this.flowResult = 13;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY SILENCE ENVIRONMENT!!!!");
                } else if (AncUserTriggerStateMachine.this.responseError) {
                    AncUserTriggerStateMachine.this.flowResult = 14;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY RESPONSE ERROR!!!!");
                } else if (AncUserTriggerStateMachine.this.wrongData) {
                    AncUserTriggerStateMachine.this.flowResult = 15;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY WRONG DATA!!!!");
                } else if (AncUserTriggerStateMachine.this.calculateFailed) {
                    AncUserTriggerStateMachine.this.flowResult = 17;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (CALCULATE FAIL)!!!!");
                } else if (AncUserTriggerStateMachine.this.coefReady && AncUserTriggerStateMachine.this.defaultFilter) {
                    AncUserTriggerStateMachine.this.flowResult = 2;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (CHOOSE TO DEFAULT FILTER)!!!!");
                } else if (AncUserTriggerStateMachine.this.coefReady && AncUserTriggerStateMachine.this.mismatchedEarTips) {
                    AncUserTriggerStateMachine.this.flowResult = 3;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (MISMATCHED EAR TIPS)!!!!");
                } else if (AncUserTriggerStateMachine.this.coefReady && AncUserTriggerStateMachine.this.restoreCoef) {
                    AncUserTriggerStateMachine.this.flowResult = 1;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (RESTORE COEF)!!!!");
                } else if (AncUserTriggerStateMachine.this.coefReady && AncUserTriggerStateMachine.this.looseWearing) {
                    AncUserTriggerStateMachine.this.flowResult = 4;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (LOOSE_WEARING)!!!!");
                } else if (AncUserTriggerStateMachine.this.coefReady) {
                    AncUserTriggerStateMachine.this.flowResult = 0;
                    AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (UPDATE COEF)!!!!");
                }
                // flowFinished is set before finishFlow, so the guard at the top drops any message
                // that arrives later.
                AncUserTriggerStateMachine.this.flowFinished = true;
                AncUserTriggerStateMachine.finishFlow(AncUserTriggerStateMachine.this);
            } else if (msg.what == 32) {
                // A timeout in this state reports 16 straight away without waiting for replies; 33
                // and 34 have no effect here.
                AncUserTriggerStateMachine.this.flowFinished = true;
                AncUserTriggerStateMachine.this.flowResult = 16;
                AncUserTriggerStateMachine.this.logger.d(TAG, "ANC USER TRIGGER FLOW STOPPED FORCIBLY BY NO RESPONSE!!!!");
                AncUserTriggerStateMachine.finishFlow(AncUserTriggerStateMachine.this);
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "FinishState msg HANDLED");
            return true;
        }
    }

    /**
     * Shared base for the states. markEntered resets exitMessageId to -1 on every entry, so a
     * value left from an earlier visit is not posted again. exit posts it only when it is 0 or
     * more; the states use 1 to 6.
     */
    public abstract class BaseState extends State {
        public volatile String stateName;
        // Message sent on exit to trigger the next step; -1 means none
        public volatile int exitMessageId;

        public BaseState() {
            this.stateName = "BaseState";
            this.exitMessageId = -1;
        }

        public final void markEntered() {
            AncUserTriggerStateMachine.this.logger.d(TAG, "enter " + this.stateName);
            this.exitMessageId = -1;
        }

        @Override
        public final void exit() {
            AncUserTriggerStateMachine.this.logger.d(TAG, "exit " + this.stateName);
            // Message.obtain binds the message to smHandler before sendMessage queues it.
            if (this.exitMessageId >= 0) {
                AncUserTriggerStateMachine.this.logger.d(TAG, "sendMessage " + this.exitMessageId);
                AncUserTriggerStateMachine stateMachine = AncUserTriggerStateMachine.this;
                stateMachine.sendMessage(Message.obtain(stateMachine.smHandler, this.exitMessageId));
            }
        }
    }

    /**
     * Runs on the Timer's own thread. It changes machine state only under the machine's lock and
     * hands the rest to the states through message 32.
     */
    public final class TimeoutTask extends TimerTask {
        public TimeoutTask() {
        }

        @Override
        public final void run() {
            // Name of the state currently on top of the state stack
            StateHandler smHandler = AncUserTriggerStateMachine.this.smHandler;
            // The name of the top state is looked up before the lock is taken, for the log line
            // only.
            AncUserTriggerStateMachine.this.logger.d(TAG, String.format("%s: ERROR_TIMEOUT", (smHandler == null ? null : smHandler.stateStack[smHandler.stateStackTopIndex].state).getName()));
            try {
                synchronized (AncUserTriggerStateMachine.this) {
                    // A task replaced by a later resetTimeout returns without effect. Only the
                    // current task sets timedOut, which FinishState ranks as result 16.
                    if (AncUserTriggerStateMachine.this.timeoutTask != this) {
                        return;
                    }
                    AncUserTriggerStateMachine.this.timer = null;
                    AncUserTriggerStateMachine.this.timedOut = true;
                    Message msg = new Message();
                    msg.what = 32;
                    AncUserTriggerStateMachine.this.sendMessage(msg);
                }
            } catch (Exception e) {
                AncUserTriggerStateMachine.this.logger.e(e);
            }
        }
    }

    /**
     * Static alias of recordStep used by GetSzDataState.
     */
    public static void recordStepOf(AncUserTriggerStateMachine machine, String stepName) {
        machine.recordStep(stepName);
    }

    /**
     * Decodes one side's pulled Pz buffer as a series of records, each a type byte, a two-byte
     * length L and L value bytes, so one record takes L + 3 bytes. Type 1 gives uuThrd, type 2 the
     * two calibration gains, type 3 FIR bytes collected into a 3600-byte buffer, and type 4 the
     * FIR status. An unknown type advances one byte. The FIR bytes are then written by
     * genPzFirFile, and on success pzStatus and wearingStatus are derived.
     */
    public static void parsePzData(AncUserTriggerStateMachine machine, boolean isPartner) {
        byte[] pzFirCoef = new byte[3600];
        SideState side = null;
        int pzFirCoefIndex = 0;
        byte[] pzRawData = null;
        int index = 0;
        boolean pzFirCoefGotten;

        byte type;
        if (isPartner) {
            side = machine.partnerState;
            pzRawData = side.pzData;
        } else {
            side = machine.agentState;
            pzRawData = side.pzData;
        }
        // Example: a type 4 record with length 2 at index 0 sets pzFirStatus from bytes 3 and 4
        // and moves the index to 5. A length that runs past the buffer throws, and the calling
        // state turns that into wrong data.
        while (index < pzRawData.length) {
            type = pzRawData[index];
            int size;
            if (type == 1) {
                // UU Threshold
                size = ByteUtil.bytesToU16(pzRawData[index + 2], pzRawData[index + 1]);
                // The whole L-byte value is read through ByteUtil.readUInt32 and narrowed to int.
                byte[] uuThrd = new byte[size];
                System.arraycopy(pzRawData, index + 3, uuThrd, 0, size);
                if (isPartner) {
                    side.uuThrd = (int) ByteUtil.readUInt32(uuThrd);
                } else {
                    side.uuThrd = (int) ByteUtil.readUInt32(uuThrd);
                }
                machine.logger.d(TAG, String.format(Locale.US, "parsePzData: (%s) uuThrd=%d", isPartner ? "partner" : "agent", Integer.valueOf(isPartner ? side.uuThrd : side.uuThrd)));
                index += size + 3;
            } else if (type == 2) {
                //CalibrateGain
                size = ByteUtil.bytesToU16(pzRawData[index + 2], pzRawData[index + 1]);
                machine.logger.d(TAG, String.format(Locale.US, "parsePzData: length of CalibrateGain=%d", size));
                // Only the first four value bytes are read, ffCalibrateGain from record bytes 3
                // and 4 and fbCalibrateGain from bytes 5 and 6; the length then skips any further
                // bytes.
                if (isPartner) {
                    side.ffCalibrateGain = ByteUtil.bytesToShort(pzRawData[index + 4], pzRawData[index + 3]);
                    side.fbCalibrateGain = ByteUtil.bytesToShort(pzRawData[index + 6], pzRawData[index + 5]);
                } else {
                    side.ffCalibrateGain = ByteUtil.bytesToShort(pzRawData[index + 4], pzRawData[index + 3]);
                    side.fbCalibrateGain = ByteUtil.bytesToShort(pzRawData[index + 6], pzRawData[index + 5]);
                }
                machine.logger.d(TAG, String.format(Locale.US, "parsePzData: (%s) ffCalibrateGain=%f", isPartner ? "partner" : "agent", Float.valueOf(isPartner ? side.ffCalibrateGain : side.ffCalibrateGain)));
                machine.logger.d(TAG, String.format(Locale.US, "parsePzData: (%s) fbCalibrateGain=%f", isPartner ? "partner" : "agent", Float.valueOf(isPartner ? side.fbCalibrateGain : side.fbCalibrateGain)));
                index += size + 3;
            } else if (type == 3) {
                // Pz FIR
                size = ByteUtil.bytesToU16(pzRawData[index + 2], pzRawData[index + 1]);
                // FIR chunks are appended in the order they appear; more than 3600 bytes in total
                // makes the copy throw.
                System.arraycopy(pzRawData, index + 3, pzFirCoef, pzFirCoefIndex, size);
                pzFirCoefIndex += size;
                index += size + 3;
            } else if (type == 4) {
                // Pz FIR STATUS
                size = ByteUtil.bytesToU16(pzRawData[index + 2], pzRawData[index + 1]);
                // The status is read from the first two value bytes, with record byte 4 passed
                // first.
                if (isPartner) {
                    side.pzFirStatus = ByteUtil.bytesToShort(pzRawData[index + 4], pzRawData[index + 3]);
                } else {
                    side.pzFirStatus = ByteUtil.bytesToShort(pzRawData[index + 4], pzRawData[index + 3]);
                }
                machine.logger.d(TAG, String.format(Locale.US, "parsePzData: (%s) pzFirStatus=%d", isPartner ? "partner" : "agent", Integer.valueOf(isPartner ? side.pzFirStatus : side.pzFirStatus)));
                index += size + 3;
            } else {
                // Moving one byte at a time lets the loop step over bytes it does not recognise
                // until a known type byte turns up.
                index++;
                machine.logger.d(TAG, String.format(Locale.US, "parsePzData: (%s) unknown data type=%d", isPartner ? "partner" : "agent", Byte.valueOf(type)));
            }
        }
        // Without any FIR bytes, the side's file flags stay false, so RecordSzGetPzDataState
        // cannot complete and ends only by timeout.
        if (pzFirCoefIndex == 0) {
            machine.logger.d(TAG, String.format("parsePzData: not contain Pz FIR data"));
            return;
        }
        if (isPartner) {
            // genPzFirFile receives the full 3600-byte buffer even when fewer bytes were filled.
            // pzStatus is derived only after the file is written, and -1 leaves isGenPzFileDone
            // false. The comparison of two constants always picks partnerRtpName in this branch
            // and agentRtpName in the agent branch for the native wearing-status call.
            pzFirCoefGotten = AncConstants.genPzFirFile(DeviceRole2.PARTNER, pzFirCoef);
            side.isGenPzFirFileDone = pzFirCoefGotten;
            if (pzFirCoefGotten) {
                side.pzStatus = AncConstants.getPzStatus(side.pzFirStatus, DeviceRole2.PARTNER);
                side.isGenPzFileDone = side.pzStatus != -1;
                int pzFirStatus = side.pzFirStatus;
                String RTPName = DeviceRole2.PARTNER == DeviceRole2.AGENT ? AncConstants.agentRtpName : AncConstants.partnerRtpName;
                side.wearingStatus = NativeAnc1568.getWearingStatus(AncConstants.rtpPath, RTPName, pzFirStatus);
            }
        } else {
            pzFirCoefGotten = AncConstants.genPzFirFile(DeviceRole2.AGENT, pzFirCoef);
            side.isGenPzFirFileDone = pzFirCoefGotten;
            if (pzFirCoefGotten) {
                side.pzStatus = AncConstants.getPzStatus(side.pzFirStatus, DeviceRole2.AGENT);
                side.isGenPzFileDone = side.pzStatus != -1;
                int pzFirStatus = side.pzFirStatus;
                String RTPName = DeviceRole2.AGENT == DeviceRole2.PARTNER ? AncConstants.partnerRtpName : AncConstants.agentRtpName;
                side.wearingStatus = NativeAnc1568.getWearingStatus(AncConstants.rtpPath, RTPName, pzFirStatus);
            }
        }

        machine.logger.d(TAG, String.format(Locale.US, "parsePzData: (%s) isGenPzFirFileDone=%s, pzStatus=%d, isGenPzFileDone=%s, wearingStatus=%d", isPartner ? "partner" : "agent", isPartner ? side.isGenPzFirFileDone : side.isGenPzFirFileDone, Integer.valueOf(isPartner ? side.pzStatus : side.pzStatus), isPartner ? side.isGenPzFileDone : side.isGenPzFileDone, Integer.valueOf(isPartner ? side.wearingStatus : side.wearingStatus)));
    }

    /**
     * Uses the same record layout as parsePzData: type 5 appends Sz FIR bytes into a 3040-byte
     * buffer and type 6 gives szStatus. If no type 5 bytes were found, isGenSzFileDone stays false
     * and GetSzDataState can only end by timeout; otherwise genSzFile's result sets it.
     */
    public static void parseSzData(AncUserTriggerStateMachine machine, boolean isPartner) {
        byte[] szFirCoef = new byte[3040];
        SideState side = null;
        int szFirCoefIndex = 0;
        byte[] szRawData = null;
        int index = 0;

        if (isPartner) {
            side = machine.partnerState;
            szRawData = side.szData;
        } else {
            side = machine.agentState;
            szRawData = side.szData;
        }
        while (index < szRawData.length) {
            byte type = szRawData[index];
            int size;
            if (type == 5) {
                size = ByteUtil.bytesToU16(szRawData[index + 2], szRawData[index + 1]);
                System.arraycopy(szRawData, index + 3, szFirCoef, szFirCoefIndex, size);
                szFirCoefIndex += size;
                index += size + 3;
            } else if (type == 6) {
                size = ByteUtil.bytesToU16(szRawData[index + 2], szRawData[index + 1]);
                if (isPartner) {
                    side.szStatus = ByteUtil.bytesToShort(szRawData[index + 4], szRawData[index + 3]);
                } else {
                    side.szStatus = ByteUtil.bytesToShort(szRawData[index + 4], szRawData[index + 3]);
                }
                machine.logger.d(TAG, String.format(Locale.US, "parseSzData: (%s) szStatus=%d", isPartner ? "partner" : "agent", Integer.valueOf(isPartner ? side.szStatus : side.szStatus)));
                index += size + 3;
            } else {
                index++;
                machine.logger.d(TAG, String.format(Locale.US, "parseSzData: (%s) unknown data type=%d", isPartner ? "partner" : "agent", Byte.valueOf(type)));
            }
        }
        if (szFirCoefIndex == 0) {
            machine.logger.d(TAG, String.format("parseSzData: not contain Sz data"));
            return;
        }
        if (isPartner) {
            side.isGenSzFileDone = AncConstants.genSzFile(DeviceRole2.PARTNER, szFirCoef);
        } else {
            side.isGenSzFileDone = AncConstants.genSzFile(DeviceRole2.AGENT, szFirCoef);
        }
        machine.logger.d(TAG, String.format("parseSzData: (%s) isGenSzFileDone=%s", isPartner ? "partner" : "agent", Boolean.valueOf(isPartner ? side.isGenSzFileDone : side.isGenSzFileDone)));
    }

    /**
     * Replaces resultCoef with AncConstants default coefficients, the agent first and then the
     * partner when there is one. It returns false as soon as a lookup yields null, in which case
     * the agent's coefficients may already have been replaced. uuThrd and the status fields are
     * left unchanged.
     */
    public static boolean loadDefaultCoef(AncUserTriggerStateMachine machine) {
        Object[] objAgent = AncConstants.getDefaultCoef(DeviceRole2.AGENT);
        if (objAgent == null) {
            return false;
        }
        machine.agentState.resultCoef = (byte[]) objAgent[0];
        if (machine.hasPartner) {
            Object[] objPartner = AncConstants.getDefaultCoef(DeviceRole2.PARTNER);
            if (objPartner == null) {
                return false;
            }
            machine.partnerState.resultCoef = (byte[]) objPartner[0];
        }
        return true;
    }

    /**
     * Static accessors used by the Pz and Sz pulling states; each returns the machine's field
     * unchanged.
     */
    public static AncManager getManager(AncUserTriggerStateMachine machine) {
        return machine.ancManager;
    }

    public static SideState getAgentState(AncUserTriggerStateMachine machine) {
        return machine.agentState;
    }

    public static SideState getPartnerState(AncUserTriggerStateMachine machine) {
        return machine.partnerState;
    }

    public static boolean isPartnerEnabled(AncUserTriggerStateMachine machine) {
        return machine.hasPartner;
    }

    public static LorvevelLogger getLogger(AncUserTriggerStateMachine machine) {
        return machine.logger;
    }

    public static int getDeviceIndex(AncUserTriggerStateMachine machine) {
        return machine.deviceIndex;
    }

    public static int getChannelIndex(AncUserTriggerStateMachine machine) {
        return machine.channelIndex;
    }

    public static CalculateState getCalculateState(AncUserTriggerStateMachine machine) {
        return machine.calculateState;
    }

    public static UpdateCoefState getUpdateCoefState(AncUserTriggerStateMachine machine) {
        return machine.updateCoefState;
    }

    public static RestoreCoefState getRestoreCoefState(AncUserTriggerStateMachine machine) {
        return machine.restoreCoefState;
    }

    public static GetSzDataState getGetSzState(AncUserTriggerStateMachine machine) {
        return machine.getSzState;
    }

    public static FinishState getFinishState(AncUserTriggerStateMachine machine) {
        return machine.finishState;
    }

    public static void checkAgentSession(AncUserTriggerStateMachine machine) {
    }

    public static void checkPartnerSession(AncUserTriggerStateMachine machine) {
    }

    /**
     * Each setter raises one flag that FinishState turns into a result: responseError 14,
     * wrongData 15, calculateFailed 17, restoreCoef 1 and defaultFilter 2.
     */
    public static void setResponseError(AncUserTriggerStateMachine machine) {
        machine.responseError = true;
    }

    public static void setWrongData(AncUserTriggerStateMachine machine) {
        machine.wrongData = true;
    }

    public static void setCalculateFailed(AncUserTriggerStateMachine machine) {
        machine.calculateFailed = true;
    }

    public static void setRestoreCoef(AncUserTriggerStateMachine machine) {
        machine.restoreCoef = true;
    }

    public static void setDefaultFilter(AncUserTriggerStateMachine machine) {
        machine.defaultFilter = true;
    }
}
