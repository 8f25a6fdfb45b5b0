package app.device.control;

import lorvevel.listeners.AncCallback;
import lorvevel.listeners.AncManager;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import device.EarbudRole;
import dsp.DspMmiListener;
import gesture.GestureEntry;
import leaudio.LeAudioListener;
import leaudio.LeAudioManager;
import mmi.MmiListener;
import mmi.MmiManager;
import app.mmi.stage.MmiStageBisSubGroupCommand;
import app.mmi.stage.MmiStageBisSubGroupRelayCommand;
import stage.MmiStageDspCommand;
import stage.MmiStageDspRelayCommand;
import app.mmi.stage.MmiStageLeAudioBisCommand;
import app.mmi.stage.MmiStageLeAudioBisRelayCommand;
import app.mmi.stage.MmiStageSelectBroadcastSourceCommand;
import app.mmi.stage.MmiStageSelectBroadcastSourceRelayCommand;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Turns control calls into DeviceRequests queued on flow, and turns device callbacks into results
 * for the request in flow.runningFlow. A callback that arrives while no request is running is only
 * logged and dropped. The volatile flags are read without locking, so a write from another thread
 * is seen on the next read.
 */
public final class LorvevelDeviceControlImpl2 extends BaseDeviceControl implements LorvevelDeviceControl, MmiListener, DspMmiListener, LeAudioListener, AncCallback {
    public final String logTag;
    public final LorvevelLogger logger5;
    public volatile boolean agentIsRight;
    public volatile boolean partnerExisting;
    public volatile int flowState;
    public boolean fwSyncFlag;
    public boolean ancUserTriggerActive;
    public byte[] agentInfo;
    public final byte[] dataBuffer;
    public byte[] partnerInfo;
    public final byte[] calibBuffer;
    public int scanMode;
    public final LorvevelAncSettings ancSettings;
    public final ControlContext flow;
    public final LorvevelDevice agentDevice;
    public final LorvevelDevice partnerDevice;
    public final MmiManager cmdSender;
    public final LeAudioManager featureControl;
    public final AncManager adaptiveEqCmdSender;

    @Override
    public final void setWindDetectionStatus(int status, LorvevelDeviceListener listener) {
        String tag = logTag;
        logger5.d(tag, "function = setWindDetectionStatus");
        HashMap<String, Object> map = new HashMap<>();
        map.put("KEY_WIND_DETECTION_STATUS", status);
        DeviceRequest request = new DeviceRequest(ControlContext.RequestType.SET_WIND_DETECTION_STATUS, LorvevelMessageID.WIND_DETECTION_STATUS, map, listener);
        flow.addRequest(request);
    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "startAncUserTrigger-begin");
        HashMap<String, Object> map = new HashMap<>();
        // settings must be non-null. Its input and output paths travel as map extras to the queued
        // request.
        map.put("ANC_USER_TRIGGER_INPUT_PATH", settings.getInputPath());
        map.put("ANC_USER_TRIGGER_OUTPUT_PATH", settings.getOutputPath());
        DeviceRequest request = new DeviceRequest(ControlContext.RequestType.START_ANC_USER_TRIGGER, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, map, listener);
        flow.addRequest(request);
        logger.d(tag, "startAncUserTrigger-end");
    }

    @Override
    public final void stopAncUserTrigger(LorvevelDeviceListener listener) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "stopAncUserTrigger-begin");
        ControlContext flow = this.flow;
        // The trigger state is captured before the stop request is queued, so it reflects the
        // state before the stop runs.
        ancUserTriggerActive = ((DeviceHost) flow.getDeviceHost()).ancUserTrigger.isActive();
        flow.addRequest(new DeviceRequest(ControlContext.RequestType.STOP_ANC_USER_TRIGGER, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener));
        logger.d(tag, "stopAncUserTrigger-end");
    }

    @Override
    public final void stopLeAudioBis(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(ControlContext.RequestType.STOP_BIS, LorvevelMessageID.LEAUDIO_STOP_BIS, listener);
        flow.addRequest(request);
    }

    @Override
    public final void suspendDsp(boolean leftRole, LorvevelDeviceListener listener) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("KEY_DSP_SUSPEND_LEFT_ROLE", leftRole);
        DeviceRequest request = new DeviceRequest(ControlContext.RequestType.SUSPEND_DSP, LorvevelMessageID.DSP_SUSPEND, map, listener);
        flow.addRequest(request);
    }

    @Override
    public final void notifyStatusReceived() {
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
        }
    }

    public final List<LorvevelGestureSettings> toGestureSettingsList(List<GestureEntry> list) {
        ArrayList<LorvevelGestureSettings> settingsList = new ArrayList<>();
        // An empty list gives an empty result. Order follows the input.
        for (int i = 0; i < list.size(); i++) {
            settingsList.add(new LorvevelGestureSettings(list.get(i).gestureId, list.get(i).actionId));
        }
        return settingsList;
    }

    @Override
    public final void notifyResetLeAudioBis(EarbudRole role, byte status) {
        if (flow.runningFlow == null) {
            String tag = logTag;
            logger5.d(tag, "state = mRunningFlow is null");
            return;
        }
        // Report failures from any role, success only once the agent answers
        if (status != 0 || role == EarbudRole.AGENT) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_RESET);
            msg.setMsgContent(status == 0);
            updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    public final void doPlayLeAudioBisSubGroup(DeviceRequest request) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "doPlayLeAudioBisSubGroup-begin");
        LorvevelLeAudioSubGroup subGroup = (LorvevelLeAudioSubGroup) request.extras.get("KEY_BIS_PLAY_SBUGROUP");
        // AGENT and BOTH both differ from PARTNER, so either one sends the direct command.
        EarbudRole role = flow.isOtaRunning ? EarbudRole.BOTH : EarbudRole.AGENT;
        // Narrowing keeps only the low 8 bits of the index, so 257 becomes 1.
        byte bisIndex = (byte) subGroup.index;
        LeAudioManager featureControl = this.featureControl;
        featureControl.getClass();
        EarbudRole partnerRole = EarbudRole.PARTNER;
        ConcurrentLinkedQueue queue = featureControl.stageQueue;
        if (role == partnerRole) {
            queue.offer(new MmiStageBisSubGroupRelayCommand(featureControl, bisIndex, 0));
        } else {
            queue.offer(new MmiStageBisSubGroupCommand(featureControl, bisIndex, 0));
        }
        featureControl.processQueue();
        logger.d(tag, "doPlayLeAudioBisSubGroup-end");
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "updateAncUserTriggerCoef-begin");
        HashMap<String, Object> map = new HashMap<>();
        // The offsets go in as the unaware thresholds, and the ANC data goes in as the trigger
        // coefficients, one pair per side.
        map.put("LEFT_USER_UNAWARE_THRESHOLD", settings.getLeftAncOffset());
        map.put("RIGHT_USER_UNAWARE_THRESHOLD", settings.getRightAncOffset());
        map.put("LEFT_USER_TRIGGER_COEF", settings.getLeftAncData());
        map.put("RIGHT_USER_TRIGGER_COEF", settings.getRightAncData());
        DeviceRequest request = new DeviceRequest(ControlContext.RequestType.UPDATE_ANC_USER_TRIGGER_COEF, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, map, listener);
        flow.addRequest(request);
        logger.d(tag, "updateAncUserTriggerCoef-end");
    }

    @Override
    public final void onAncTurnOff() {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "OnAncTurnOff");
        DeviceRequest request = flow.runningFlow;
        if (request == null) {
            logger.d(tag, "state = mRunningFlow is null");
            return;
        }
        // Only filter 0 completes the request from this callback. For any other filter nothing is
        // reported here. A missing ANC_PASSTHRU_FILTER extra throws NullPointerException.
        if (((Integer) request.extras.get("ANC_PASSTHRU_FILTER")).intValue() == 0) {
            LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
            settingsList.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(settingsList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    public final void doResetLeAudioBis() {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "doResetLeAudioBis-begin");
        EarbudRole role = flow.isOtaRunning ? EarbudRole.BOTH : EarbudRole.AGENT;
        LeAudioManager featureControl = this.featureControl;
        featureControl.getClass();
        EarbudRole partnerRole = EarbudRole.PARTNER;
        ConcurrentLinkedQueue queue = featureControl.stageQueue;
        if (role == partnerRole) {
            queue.offer(new MmiStageLeAudioBisRelayCommand(featureControl, 1));
        } else {
            queue.offer(new MmiStageLeAudioBisCommand(featureControl, 1));
        }
        featureControl.processQueue();
        logger.d(tag, "doResetLeAudioBis-end");
    }

    @Override
    public final void onCustomCommandResponse(byte[] data) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        msg.setMsgContent(data);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    public final void doRestoreAncUserTriggerCoef() {
        logger5.d(logTag, "doRestoreAncUserTriggerCoef-begin");
        // Passes whether a partner is present, so the stop can cover both earbuds.
        adaptiveEqCmdSender.enqueueStop(partnerExisting);
        logger5.d(logTag, "doRestoreAncUserTriggerCoef-end");
    }

    @Override
    public final void notifyDeviceName(byte role, boolean isDefault, String deviceName) {
        String message = "function = notifyDeviceName: role: " + (int) role + "; deviceName: " + deviceName + "; isDefault: " + isDefault;
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, message);
        if (flow.runningFlow == null) {
            logger.d(tag, "state = mRunningFlow is null");
            return;
        }
        // An empty name is ignored unless it is the default name.
        if (deviceName.length() == 0 && !isDefault) {
            return;
        }
        // Any role byte other than the agent's id updates the partner device.
        if (role == EarbudRole.AGENT.getId()) {
            agentDevice.setDeviceName(deviceName);
        } else {
            partnerDevice.setDeviceName(deviceName);
        }
    }

    public final void doResumeDsp(DeviceRequest request) {
        this.logger5.d(logTag, "doResumeDsp-begin");
        // Unboxing throws NullPointerException if the request carries no KEY_DSP_RESUME_LEFT_ROLE
        // extra.
        boolean leftRole = (Boolean) request.extras.get("KEY_DSP_RESUME_LEFT_ROLE");
        LeAudioManager featureControl = this.featureControl;
        // leftRole is compared against the agent's side. For example, leftRole true with
        // agentIsRight false gives AGENT and the direct command. leftRole true with agentIsRight
        // true gives PARTNER and the relay command.
        EarbudRole destination = leftRole != agentIsRight ? EarbudRole.AGENT : EarbudRole.PARTNER;
        featureControl.getClass();
        EarbudRole agentRole = EarbudRole.AGENT;
        ConcurrentLinkedQueue queue = featureControl.stageQueue;
        if (destination == agentRole) {
            queue.offer(new MmiStageDspCommand(featureControl, 2));
        } else {
            queue.offer(new MmiStageDspRelayCommand(featureControl, 1));
        }
        featureControl.processQueue();
        this.logger5.d(logTag, "doResumeDsp-end");
    }

    @Override
    public final void notifySelectBroadcastSource(EarbudRole role, byte status) {
        DeviceRequest request = flow.runningFlow;
        if (request == null) {
            String tag = logTag;
            logger5.d(tag, "state = mRunningFlow is null");
            return;
        }
        // As with BIS reset, a failure from any role completes the request, but success waits for
        // the agent. The requested source is echoed back even on failure.
        if (status != 0 || role == EarbudRole.AGENT) {
            LorvevelLeAudioBroadcastSource source = (LorvevelLeAudioBroadcastSource) request.extras.get("KEY_BIS_BROADCAST_SOURCE");
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE);
            msg.setMsgContent(source);
            updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    public final void doScanLeAudioBroadcastSource(DeviceRequest request) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "doScanLeAudioBroadcastSource-begin");
        int mode = (Integer) request.extras.get("KEY_BIS_SCAN_MODE");
        // The mode is stored before the command is queued, so it is already set when the device
        // answers.
        scanMode = mode;
        EarbudRole role = EarbudRole.AGENT;
        LeAudioManager featureControl = this.featureControl;
        featureControl.getClass();
        EarbudRole partnerRole = EarbudRole.PARTNER;
        ConcurrentLinkedQueue queue = featureControl.stageQueue;
        if (role == partnerRole) {
            // The (byte) cast keeps only the low 8 bits of mode.
            queue.offer(new MmiStageBisSubGroupRelayCommand(featureControl, (byte) mode, 1));
        } else {
            queue.offer(new MmiStageBisSubGroupCommand(featureControl, (byte) mode, 1));
        }
        featureControl.processQueue();
        logger.d(tag, "doScanLeAudioBroadcastSource-end");
    }

    @Override
    public final void notifyGetPassThruGain(short gain) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "function = notifyGetPassThruGain");
        if (flow.runningFlow == null) {
            logger.d(tag, "state = mRunningFlow is null");
            return;
        }
        LorvevelAncSettings settings = ancSettings;
        // Divides by 100.0, not 100, so the fraction is kept: 250 gives 2.5 rather than 2.
        settings.setPassthruGain(gain / 100.0);
        int filter = getAncFilter();
        double queryGain = settings.queryGain(filter);
        // Filter and gain are written into the shared ancSettings, which onAncTurnOff also
        // reports, so later results carry these values.
        settings.setFilter(filter);
        settings.setGain(queryGain);
        LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
        settingsList.add(settings);
        LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(settingsList);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    public final void doSelectLeAudioBroadcastSource(DeviceRequest request) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "doSelectLeAudioBroadcastSource-begin");
        LorvevelLeAudioBroadcastSource source = (LorvevelLeAudioBroadcastSource) request.extras.get("KEY_BIS_BROADCAST_SOURCE");
        EarbudRole role = flow.isOtaRunning ? EarbudRole.BOTH : EarbudRole.AGENT;
        // Address fields are read before branching, so a missing KEY_BIS_BROADCAST_SOURCE extra
        // throws here whichever command is chosen.
        byte[] addr = source.getAddr();
        byte addrType = (byte) source.getAddrType();
        byte advertisingSid = (byte) source.getAdvertisingSid();
        LeAudioManager featureControl = this.featureControl;
        featureControl.getClass();
        EarbudRole partnerRole = EarbudRole.PARTNER;
        ConcurrentLinkedQueue queue = featureControl.stageQueue;
        if (role == partnerRole) {
            queue.offer(new MmiStageSelectBroadcastSourceRelayCommand(featureControl));
        } else {
            // Only the direct command carries the address, address type and advertising SID.
            queue.offer(new MmiStageSelectBroadcastSourceCommand(featureControl, addr, addrType, advertisingSid));
        }
        featureControl.processQueue();
        logger.d(tag, "doSelectLeAudioBroadcastSource-end");
    }
}
