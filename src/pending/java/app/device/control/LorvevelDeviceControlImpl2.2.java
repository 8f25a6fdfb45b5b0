package app.device.control;

import android.util.Log;

import lorvevel.listeners.AncCallback;
import lorvevel.listeners.AncManager;
import anc.stage.DetectionStatusStage;
import anc.stage.StartAncUserTriggerStage;
import bytes.ByteUtil;
import device.EarbudRole;
import app.mmi.stage.MmiStageLeAudioBisCommand;
import app.mmi.stage.MmiStageLeAudioBisRelayCommand;
import app.mmi.stage.MmiStageMisc;
import dspstage.MmiStageMiscRelay;
import app.mmi2.FindMeCommand;
import app.mmi2.MmiStageSetDeviceName;
import app.mmi2.MmiStageSetDeviceNameRelay;
import app.mmi2.NvKeyWriteTask;
import settingstage.OnOffStage;
import settingstage.SetSidetoneLevel;
import usertrigger.AdaptiveCoefs;
import usertrigger.AncConstants;
import util.LogHelper;

import com.lorvevel.libNativeAnc1568.NativeAnc1568;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.message.LorvevelWindInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import java.util.LinkedList;

/**
 * Receives notifications from several MMI managers and the ANC manager and turns each one into a
 * result for the currently running flow via updateResult. Most handlers drop a notification when
 * no flow is running.
 */
public final class LorvevelDeviceControlImpl2 extends SdkBaseControl implements LorvevelDeviceControl, mmi4.MmiListener, mmi.MmiListener, mmi2.MmiListener, AncCallback {
    public final String logTag;
    public final mmi4.MmiManager cmdSender;
    public final LorvevelLogger logger5;
    public final LorvevelSdkManager flow;
    public final byte[] agentPerfBuffer;
    public final mmi.MmiManager ancControl;
    public final LorvevelAncSettings ancSettings;
    public final mmi2.MmiManager ancManager;
    public final AncManager adaptiveEqCmdSender;
    public volatile boolean agentIsRight;
    public volatile boolean partnerExisting;
    public boolean bisActive;
    public boolean ancUserTriggerRunning;
    public volatile int behavior;
    public volatile int agentAiSetting;

    @Override
    public final void OnRespSuccess(String str) {
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        String shortStr1 = MmiStageSetDeviceName.class.getSimpleName();
        String shortStr2 = FindMeCommand.class.getSimpleName();

        LorvevelBaseMsg msg;
        if (str.equals(shortStr2)) {

            logger5.d(logTag,"state = OnRespSuccess - MmiStageFindMe");

            LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
            if (null != flow.runningFlow) {
                // Unboxing casts: both extras must hold Integer values, or this throws. The values
                // are also kept in the agentAiSetting and behavior fields.
                agentAiSetting = (int) flow.runningFlow.extras.get("DEVICE_CHANNEL");
                behavior = (int) flow.runningFlow.extras.get("BEHAVIOR");
                myBudsInfo.setTargetDeviceChannel(agentAiSetting);
                myBudsInfo.setBehavior(behavior);
            }
            msg = new LorvevelMyBudsMsg(myBudsInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else if(!partnerExisting && str.equals(shortStr1)){
            logger5.d(logTag,"state = OnRespSuccess - SetClassicDeviceName");
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            if (null != flow.runningFlow) {
                msg.setMsgContent((String)flow.runningFlow.extras.get("DEVICE_NAME"));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else if(partnerExisting && str.equals(MmiStageSetDeviceNameRelay.class.getSimpleName())){
            logger5.d(logTag,"state = OnRespSuccess - SetClassicDeviceNameRelay");
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            if (null != flow.runningFlow) {
                msg.setMsgContent((String)flow.runningFlow.extras.get("DEVICE_NAME"));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else if(str.equals(NvKeyWriteTask.class.getSimpleName())){
            logger5.d(logTag,"state = OnRespSuccess - MmiStage_WriteNV");

            // A write success produces a result only for SET_ANC_SETTINGS. It reports the
            // ancSettings field, not data from the response. Other commands get no result here.
            if(flow.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_ANC_SETTINGS){
                LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
                ancSettingsList.add(ancSettings);
                msg = new LorvevelAncStatusMsg(ancSettingsList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }
    }

    @Override
    public final void OnModeChanged(byte b) {
        logger5.d(logTag,"function = notifySidetoneState");
        // Any nonzero mode marks BIS as active.
        bisActive = (b != 0);
    }

    public final void doStopLeAudioBis() {
        logger5.d(logTag,"doStopLeAudioBis-begin");
        int BIS_STATUS = 2;
        EarbudRole earbudRole = (flow.isOtaRunning)? EarbudRole.BOTH : EarbudRole.AGENT;
        mmi2.MmiManager mmiManager = ancManager;
        if (earbudRole == EarbudRole.PARTNER) {
            mmiManager.stageQueue.offer(new MmiStageLeAudioBisRelayCommand(mmiManager, BIS_STATUS));
        } else {
            mmiManager.stageQueue.offer(new MmiStageLeAudioBisCommand(mmiManager, BIS_STATUS));
        }
        // Polling starts only after the stage is in the queue, so the new stage is picked up.
        mmiManager.startPollStageQueue();
        logger5.d(logTag,"doStopLeAudioBis-end");
    }

    @Override
    public final void onUpdate(byte b) {
        logger5.d(logTag,"function = notifyGameMicVolume");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LogHelper.addStatus(msg, LorvevelMessageID.GAME_MIC_VOLUME, b);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void onTypeChanged(byte b) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LogHelper.addStatus(msg, LorvevelMessageID.TOUCH_STATUS, b);
        // Only 0 and 1 are valid touch states. Any other byte is reported as a failure, but the
        // message still carries that byte.
        switch (b)
        {
            case 0:
            case 1:
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                break;
            default:
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    @Override
    public final void onNotify(byte b) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LogHelper.addStatus(msg, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, b);
        switch (b)
        {
            // Only 0 and 1 are valid states. Other bytes report failure with the byte attached.
            case 0:
            case 1:
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                break;
            default:
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
                break;
        }
    }

    @Override
    public final void onDeviceFlag(EarbudRole earbudRole, byte b) {
        logger5.d(logTag,"notifyAdaptiveEqOutOfEarDetectionStatus");

        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS);
        LorvevelSdkManager.FlowCommand command = flow.runningFlow.command;
        // For GET, the first notification from either side completes the flow. Commands other than
        // SET or GET produce no result.
        if (command == LorvevelSdkManager.FlowCommand.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS) {
            // Setting succeeds once the partner side has answered
            if (earbudRole == EarbudRole.PARTNER) {
                msg.setMsgContent((int) b);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        } else if (command == LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS) {
            msg.setMsgContent((int) b);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void notifyDspSuspend(byte b, byte resultCode) {
        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = mRunningFlow is null");
            return;
        }

        // Content is true when the reporting earbud is the left one. For example, if the agent
        // reports and agentIsRight is false, then true != false gives true (left). If the partner
        // reports while the agent is right, false != true also gives true.
        boolean side = (b == EarbudRole.AGENT.getId());
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.DSP_SUSPEND);
        msg.setMsgContent(side != agentIsRight);
        LorvevelStatusCode statusCode = (resultCode == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
        updateResult(statusCode, msg);
    }

    @Override
    public final void notifyDspResume(byte b, byte resultCode) {
        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = mRunningFlow is null");
            return;
        }

        // Same left/right mapping as notifyDspSuspend: true means the reporting earbud is the left
        // one.
        boolean side = (b == EarbudRole.AGENT.getId());
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.DSP_RESUME);
        msg.setMsgContent(side != agentIsRight);
        LorvevelStatusCode statusCode = (resultCode == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
        updateResult(statusCode, msg);
    }

    @Override
    public final void notifyNvkeyResponse(byte b, byte resultCode, short nvid, byte[] data) {
        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = mRunningFlow is null");
            return;
        }
        // Same left/right mapping as the DSP handlers. Only a resultCode of 0 counts as success.
        boolean side = (b == EarbudRole.AGENT.getId());
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.NVKEY_RESP_NVID);
        LorvevelNvkeyInfo info = new LorvevelNvkeyInfo(side != agentIsRight, nvid, data);
        msg.setMsgContent(info);
        LorvevelStatusCode statusCode = (resultCode == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
        updateResult(statusCode, msg);
    }

    @Override
    public final void onDataArray(byte b, byte[] data) {
        logger5.d(logTag,"notifyWindInfo");
        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.WIND_INFO);
        if (b == (byte) 0) {
            // The raw 16-bit level is divided by 100, so a raw 250 becomes 2.5. data must hold at
            // least three bytes.
            double windLevel = ByteUtil.combineBytes(data[1], data[0]) / 100.0;
            byte windDirection = data[2];
            msg.setMsgContent(new LorvevelWindInfo(windLevel, windDirection));
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            // Any nonzero status is a failure, and the message describes that status.
            String message = errorMessageFor(b);
            msg.setMsgContent(message);
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }

    }

    @Override
    public final void onStatusChanged(byte b, byte b2) {
        logger5.d(logTag,"notifyAdaptiveEqDetectionRuntimeStatus");
        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);
        // b is the status and b2 the value. Only status 0 carries the value as a success.
        if (b == (byte) 0) {
            msg.setMsgContent((int) b2);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    @Override
    public final void onReset() {}

    public final void doSetPureAncGain(FlowRequest request) {
        logger5.d(logTag, "function = doSetPureAncGain-begin");
        double gain = (Double) request.extras.get("ANC_PASSTHRU_GAIN");
        int syncMode = (Integer) request.extras.get("ANC_SYNC_MODE");
        // -1 passes through as byte -1. Other values keep only their low 8 bits, so 200 becomes
        // -56.
        byte syncModeByte = syncMode != -1 ? (byte) syncMode : (byte) -1;
        // Gain is scaled by 100 and truncated toward zero, so 1.234 becomes 123. Results beyond
        // the short range wrap.
        short gainValue = (short) (int) (gain * 100.0);
        cmdSender.setPureAncGain(gainValue, syncModeByte, true);
        logger5.d(logTag, "function = doSetPureAncGain-end");
    }

    public final void doSetShareMode(FlowRequest request) {
        logger5.d(logTag, "function = doSetShareMode-begin");
        byte shareMode = (Byte) request.extras.get("SHARE_MODE_ONOFF");
        ancControl.stageQueue.offer(new OnOffStage(ancControl, shareMode));
        ancControl.startPollStageQueue();
        logger5.d(logTag, "function = doSetShareMode-end");
    }

    public final void doSetSidetoneStatus(FlowRequest request) {
        logger5.d(logTag, "function = doSetSidetoneStatus-begin");
        LorvevelSidetoneInfo info = (LorvevelSidetoneInfo) request.extras.get("KEY_SIDETONE_INFO");
        boolean on = info.isOn();
        // The on/off stage is queued before the level stage, so the device receives them in that
        // order.
        ancControl.stageQueue.offer(new OnOffStage(ancControl, on));
        ancControl.startPollStageQueue();
        short level = info.getLevel();
        ancControl.stageQueue.offer(new SetSidetoneLevel(ancControl, level));
        ancControl.startPollStageQueue();
        logger5.d(logTag, "function = doSetSidetoneStatus-end");
    }

    public final void doSetSmartSwitchStatus(FlowRequest request) {
        logger5.d(logTag, "function = doSetSmartSwitchStatus-begin");
        int status = (Integer) request.extras.get("SMART_SWITCH_STATUS");
        // 1 turns smart switch off and 2 turns it on. Any other value sends nothing and produces
        // no result in this method.
        if (status == 1) {
            cmdSender.setSmartSwitch(false);
        } else if (status == 2) {
            cmdSender.setSmartSwitch(true);
        }
        logger5.d(logTag, "function = doSetSmartSwitchStatus-end");
    }

    public final void doSetTouchStatus(FlowRequest request) {
        logger5.d(logTag, "function = doSetTouchStatus-begin");
        int status = (Integer) request.extras.get("TOUCH_STATUS");
        // 0 disables touch and 1 enables it. Other values send nothing.
        if (status == 0) {
            ancControl.setTouchStatus(false);
        } else if (status == 1) {
            ancControl.setTouchStatus(true);
        }
        logger5.d(logTag, "function = doSetTouchStatus-end");
    }

    public final void doSetWindDetectionStatus(FlowRequest request) {
        logger5.d(logTag, "function = doSetWindDetectionStatus-begin");
        int status = (Integer) request.extras.get("KEY_WIND_DETECTION_STATUS");
        // Only 0 and 1 queue a stage. Other values send nothing.
        if (status == 0) {
            adaptiveEqCmdSender.stageQueue.offer(new DetectionStatusStage(3, adaptiveEqCmdSender, false));
            adaptiveEqCmdSender.startPollStageQueue();
        } else if (status == 1) {
            adaptiveEqCmdSender.stageQueue.offer(new DetectionStatusStage(3, adaptiveEqCmdSender, true));
            adaptiveEqCmdSender.startPollStageQueue();
        }
        logger5.d(logTag, "function = doSetWindDetectionStatus-end");
    }

    public final void doStartAncUserTrigger(FlowRequest request) {
        logger5.d(logTag, "doStartAncUserTrigger-begin");
        String inputPath = (String) request.extras.get("ANC_USER_TRIGGER_INPUT_PATH");
        String outputPath = (String) request.extras.get("ANC_USER_TRIGGER_OUTPUT_PATH");
        // Start is refused when the ANC manager requires a partner and OTA is not running. Every
        // failure path returns before anything is queued.
        if (adaptiveEqCmdSender.partnerRequired && !flow.isOtaRunning) {
            logger5.d(logTag, "StartAncUserTrigger: ANC user trigger init fail, please check partner is connected.");
            failFlow(request, "ANC user trigger init fail, please check partner is connected.");
            return;
        }
        if (!AncConstants.initPaths(inputPath, outputPath)) {
            String message = "ANC user trigger init fail, " + AncConstants.lastError;
            LogHelper.logJoined("StartAncUserTrigger: ", message, logger5, logTag);
            failFlow(request, message);
            return;
        }
        // Starts at -1, so an exception from checkInputFile does not block the start. Only the
        // statuses 1 and 2 reject the input file.
        int checkStatus = -1;
        int libVersion;
        try {
            // A failing version lookup is only logged as -1 and does not stop the flow.
            libVersion = NativeAnc1568.getLibVersion();
        } catch (Exception e) {
            Log.e("b", e.getMessage());
            libVersion = -1;
        }
        LogHelper.logWithInt("lib_version = ", libVersion, logger5, logTag);
        try {
            checkStatus = NativeAnc1568.checkInputFile(AncConstants.inputFile);
        } catch (Exception e) {
            Log.e("b", e.getMessage());
        }
        LogHelper.logWithInt("check_file_status = ", checkStatus, logger5, logTag);
        if (checkStatus == 1) {
            failFlow(request, "ANC user trigger init fail, parameters error in ut_para.txt file.");
            return;
        }
        if (checkStatus == 2) {
            failFlow(request, "ANC user trigger init fail, version error in ut_para.txt file.");
            return;
        }
        adaptiveEqCmdSender.stageQueue.offer(new StartAncUserTriggerStage(adaptiveEqCmdSender, partnerExisting, agentIsRight));
        adaptiveEqCmdSender.startPollStageQueue();
        logger5.d(logTag, "doStartAncUserTrigger-end");
    }

    public final void doStopAncUserTrigger(FlowRequest request) {
        logger5.d(logTag, "doStopAncUserTrigger-begin");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
        // Success is reported only while ancUserTriggerRunning is set. No stage is queued here,
        // and the flag is left unchanged.
        if (ancUserTriggerRunning) {
            msg.setMsgContent(Boolean.TRUE);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            failFlow(request, "ANC user trigger isn't running.");
        }
        logger5.d(logTag, "doStopAncUserTrigger-end");
    }

    public final void doSuspendDsp(FlowRequest request) {
        logger5.d(logTag, "doSuspendDsp-begin");
        boolean leftRole = (Boolean) request.extras.get("KEY_DSP_SUSPEND_LEFT_ROLE");
        // Turns the requested left or right side into agent or partner. If left is requested and
        // the agent is left (agentIsRight false), true != false selects the agent. If the agent is
        // right, the relay stage reaches the partner instead.
        EarbudRole earbudRole = leftRole != agentIsRight ? EarbudRole.AGENT : EarbudRole.PARTNER;
        if (earbudRole == EarbudRole.AGENT) {
            ancManager.stageQueue.offer(new MmiStageMisc(ancManager, 3));
        } else {
            ancManager.stageQueue.offer(new MmiStageMiscRelay(ancManager, 2));
        }
        ancManager.startPollStageQueue();
        logger5.d(logTag, "doSuspendDsp-end");
    }

    public final void doUpdateAncUserTriggerCoef(FlowRequest request) {
        logger5.d(logTag, "doUpdateAncUserTriggerCoef-begin");
        AdaptiveCoefs coefs = new AdaptiveCoefs();
        // Unboxing casts: the threshold extras must be present Integer values, or this throws.
        coefs.leftUnawareThreshold = (Integer) request.extras.get("LEFT_USER_UNAWARE_THRESHOLD");
        coefs.rightUnawareThreshold = (Integer) request.extras.get("RIGHT_USER_UNAWARE_THRESHOLD");
        coefs.leftCoef = (byte[]) request.extras.get("LEFT_USER_TRIGGER_COEF");
        coefs.rightCoef = (byte[]) request.extras.get("RIGHT_USER_TRIGGER_COEF");
        adaptiveEqCmdSender.updateUserTriggerCoef(partnerExisting, coefs);
        logger5.d(logTag, "doUpdateAncUserTriggerCoef-end");
    }

}
