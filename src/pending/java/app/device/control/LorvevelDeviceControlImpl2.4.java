package app.device.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAdaptiveEqInfo;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.google.gson.Gson;
import anc.AdaptiveCoefs;
import anc.AncConstants;
import anc.EnvironmentInfo;
import app.device.control.device.EarbudRole;
import app.mmi.MmiListener;
import app.mmi.MmiManager;
import bytes.ByteUtil;
import lorvevel.listeners.AncCallback;
import lorvevel.listeners.AncManager;
import java.util.LinkedList;

/**
 * Turns device, MMI and ANC callbacks into LorvevelBaseMsg results. Replies to the running request
 * go through updateResult, and unsolicited state changes go through updateGlobalResult.
 */
public final class LorvevelDeviceControlImpl2
        extends SdkBaseControl implements
        LorvevelDeviceControl,
        MmiListener,
        mmi.MmiListener,
        mmi.manager.MmiListener,
        AncCallback {

    public final MmiManager cmdSender;
    public final LorvevelSdkManager flow;
    public final AncManager adaptiveEqCmdSender;
    public final LorvevelAncSettings ancSettings;
    public final String logTag;
    public final LorvevelLogger logger5;
    public final LorvevelDevice partnerDevice;
    /**
     * Written from device callbacks and read elsewhere, so it is volatile.
     */
    public volatile boolean partnerExisting;
    public volatile boolean agentIsRight;

    public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;
    /**
     * The agent's last adaptive EQ index, kept so it can be paired with the partner's later
     * report.
     */
    public int agentEqIndex;

    /**
     * Maps a raw filter code to a UI_ANC_FILTER ordinal, covering only off, the ANC filters and
     * the plain passthrough filters.
     */
    public final int mapIntToAncFilter(final int filterIndex) {
        int ancFilterValue;
        switch (filterIndex) {
            case 0x0:
                ancFilterValue = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;
            case 0x1:
                ancFilterValue = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;
            case 0x2:
                ancFilterValue = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;
            case 0x3:
                ancFilterValue = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;
            case 0x4:
                ancFilterValue = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;
            case 0x9:
                ancFilterValue = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case 0xA:
                ancFilterValue = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case 0xB:
                ancFilterValue = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                break;
            // Unlisted codes, including 0x5 to 0x8 and anything above 0xB, give the raw int 0.
            // Hybrid and vivid passthrough codes are not mapped here.
            default:
                ancFilterValue = 0;
                break;
        }
        return ancFilterValue;
    }

    /**
     * Maps the stored passthrough filter code to a UI_ANC_FILTER ordinal, including the hybrid and
     * vivid families.
     */
    public final int getPassthruFilterIndex() {
        int flrIndex;
        switch (ancSettings.getAncPassthruFilter()) {
            case 0x0:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;
            case 0x1:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;
            case 0x2:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;
            case 0x3:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;
            case 0x4:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;
            case 0x5:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal();
                break;
            case 0x6:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal();
                break;
            case 0x7:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal();
                break;
            case 0x9:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case 0xA:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case 0xB:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                break;
            case 0xC:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough1.ordinal();
                break;
            case 0xD:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough2.ordinal();
                break;
            case 0xE:
                flrIndex = LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough3.ordinal();
                break;
            // Codes 0x8 and anything above 0xE give the raw int 0.
            default:
                flrIndex = 0;
                break;
        }
        return flrIndex;
    }

    /**
     * Pushes only the message IDs listed below to global listeners. All other IDs are ignored.
     */
    public final void updateGlobalResult(final LorvevelStatusCode statusCode, final LorvevelBaseMsg msg) {
        logger5.d(logTag, "function = updateGlobalResult");
        switch (msg.getMsgID()) {
            case TWS_STATUS:
                // The TWS flag is stored before falling through, so later partner checks see the
                // new state before listeners get the push.
                partnerExisting = (Boolean) msg.getMsgContent();
                flow.isOtaRunning = partnerExisting;
                logger5.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
                // falls through: the TWS status is pushed like the other results
            case BATTERY_STATUS:
            case ANC_STATUS:
            case TOUCH_STATUS:
            case ADVANCED_PASSTHROUGH_STATUS:
            case AUTO_POWER_OFF:
            case ADAPTIVE_EQ_INDEX:
            case AUTO_PAUSE:
            case ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
            case ENVIRONMENT_DETECTION_STATUS:
            case WIND_DETECTION_STATUS:
            case AUTO_VOL_CAL_PAIRED:
            case AFE_POLLING_CHK_RESP:
            case EAR_CANAL_COMPENSATION_STATUS:
            case ANC_USER_TRIGGER_STATUS:
            case FF_IIR_STATE:
                // Every pushed message is serialized with a new Gson instance, just for the debug
                // log.
                logger5.d(logTag, "result = " + new Gson().toJson(msg));
                // Marks the message as an unsolicited push rather than a reply to a request.
                msg.setPush(true);
                notifyGlobalChanged(statusCode, msg);
                break;
            // Message IDs outside the list above are dropped without notifying anyone.
            default:
                break;
        }
    }

    @Override
    public final void onCountChanged(int countSeconds) {
        logger5.d(logTag, "function = notifyAutoPowerOffStatus");
        final LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Seconds become whole minutes by integer division, so 119 gives 1 and 59 gives 0.
        msg.setMsgContent(countSeconds / 60);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void onDeviceChanged(byte enable) {
        final LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        // A byte of 0xFF means the read failed. Any other nonzero byte means enabled.
        if (enable == (byte) 0xFF) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        } else {
            msg.setMsgContent(enable != 0x00);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * Reports the cancelled request under its own message ID, with the reason prefixed by "CANCEL:
     * ".
     */
    public final void notifyFlowCancel(final DeviceRequest flow, final String reason) {
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(flow.messageId);
        baseMsg.setMsgContent("CANCEL: " + reason);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, baseMsg);
    }

    /**
     * Reports the failed request under its own message ID, with the reason prefixed by "FAIL: ".
     */
    public final void notifyFlowFail(final DeviceRequest flow, final String reason) {
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(flow.messageId);
        baseMsg.setMsgContent("FAIL: " + reason);
        updateResult(LorvevelStatusCode.STATUS_FAIL, baseMsg);
    }

    @Override
    public final void onDeviceEvent(EarbudRole role, byte event) {
        logger5.d(logTag, "notifyAdaptiveEqIndex");
        // The request is read once, so the null check and every later use see the same request
        // even if the running flow changes meanwhile.
        final DeviceRequest flowRef = flow.runningFlow;
        if (flowRef == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // The running request must carry a PARTNER_EXIST entry. Unboxing a missing entry throws
        // NullPointerException before any role is checked.
        boolean partnerExist = (Boolean) flowRef.extras.get("PARTNER_EXIST");
        if (role == EarbudRole.AGENT) {
            if (!partnerExist) {
                // With no partner, only the agent's side is known. Its index goes in the second
                // argument when the agent is the right earbud, and -1 fills the other slot.
                LorvevelAdaptiveEqInfo eqInfo = new LorvevelAdaptiveEqInfo(agentIsRight ? -1 : event, agentIsRight ? event : -1);
                LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
                baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
                baseMsg.setMsgContent(eqInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
            }
            // kept until the partner reports its index
            agentEqIndex = event;
        } else if (role == EarbudRole.PARTNER) {
            // The partner's index goes in the slot the agent does not fill, and agentEqIndex fills
            // the other. For example, with agentIsRight true, an agent report of 3 and a partner
            // report of 5 give (5, 3). If no agent event came first, the agent slot holds the int
            // default 0.
            LorvevelAdaptiveEqInfo eqInfo = new LorvevelAdaptiveEqInfo(agentIsRight ? event : agentEqIndex, agentIsRight ? agentEqIndex : event);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
            baseMsg.setMsgContent(eqInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        }
    }

    @Override
    public final void onBytesReceived(byte[] data) {
        // Incoming ANC data is stored only while a request is running. Otherwise it is discarded.
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }
        ancSettings.setAncData(data);
    }

    @Override
    public final void onAdaptiveCoefs(AdaptiveCoefs coefs) {
        DeviceRequest flowRef = flow.runningFlow;
        // Coefficients are reported only during a START_ANC_USER_TRIGGER flow. At any other time
        // they are ignored.
        if (flowRef != null && flowRef.command == LorvevelSdkManager.FlowCommand.START_ANC_USER_TRIGGER) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(coefs.status);
            settings.setFilter(coefs.filter);
            settings.setLeftAncOffset(coefs.leftAncOffset);
            settings.setLeftAncData(coefs.leftAncData);
            settings.setRightAncOffset(coefs.rightAncOffset);
            settings.setRightAncData(coefs.rightAncData);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            baseMsg.setMsgContent(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);

            double adaptiveSpk = ByteUtil.toShort((byte) 0, (byte) 0) / 100.0;
            double leakDetect = ByteUtil.toShort((byte) 0, (byte) 0) / 100.0;
            short dState = ByteUtil.toShort((byte) 0, (byte) 0);
            short agcGain = ByteUtil.toShort((byte) 0x20, (byte) 0xAC);

            EnvironmentInfo environmentInfo = new EnvironmentInfo(0, adaptiveSpk, leakDetect, dState, agcGain);
            logger5.d(logTag, "notifyUpdateDeviceData: module id = 300");
            adaptiveEqCmdSender.notifier.notifyUpdateDeviceData(300, environmentInfo);
        }
    }

    @Override
    public final void onFlagUpdated(byte status, byte envIndex) {
        final DeviceRequest flowRef = flow.runningFlow;
        if (flowRef != null && (flowRef.command == LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS ||
                flowRef.command == LorvevelSdkManager.FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS)) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
            // A status of 0 carries the environment index as an Integer. Any other status is
            // turned into an error message and reported as a failure.
            if (status == 0x00) {
                msg.setMsgContent((int) envIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else {
                msg.setMsgContent(errorMessageFor(status));
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }
        } else if (flowRef != null && flowRef.command == LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            // A successful info read sends no result from this callback. Only a nonzero status is
            // reported, as a failure.
            if (status != 0x00) {
                msg.setMsgContent(errorMessageFor(status));
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }
        }
    }

    @Override
    public final void onEmptyEvent() {
        //Do nothing
    }

    @Override
    public final void onIntPair(int moduleId, int value) {
        // Each module ID maps to one message type. Unknown module IDs are ignored.
        if (moduleId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            ancSettings.setAncPassthruFilter(value);
            // This must follow setAncPassthruFilter, because getPassthruFilterIndex reads the
            // value just stored.
            final int flrIndex = getPassthruFilterIndex();
            // The status message always carries exactly one setting, built from the current
            // filter.
            final LinkedList<LorvevelAncSettings> ancSettingList = new LinkedList<>();
            final LorvevelAncSettings ancSetting = new LorvevelAncSettings();
            ancSetting.setFilter(flrIndex);
            // ANC filters report the ANC gain, and every passthrough family reports the
            // passthrough gain. OFF and unmapped codes report 0.0.
            if (flrIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                ancSetting.setGain(ancSettings.getAncGain());
            } else if (flrIndex == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough1.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough2.ordinal()
                    || flrIndex == LorvevelAncSettings.UI_ANC_FILTER.VividPassThrough3.ordinal()) {
                ancSetting.setGain(ancSettings.getPassthruGain());
            } else {
                ancSetting.setGain(0.0);
            }
            ancSettingList.add(ancSetting);
            final LorvevelAncStatusMsg ancMsg = new LorvevelAncStatusMsg(ancSettingList);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, ancMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            // -1 marks the battery levels this notification does not report, leaving only the
            // agent level.
            batteryInfo.setMasterLevel(value);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(-1);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            baseMsg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            // Only the partner level is known from this notification.
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(value);
            batteryInfo.setBoxLevel(-1);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            baseMsg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            // Only the case level is known from this notification.
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(value);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            baseMsg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
            LorvevelBaseMsg twsMsg = new LorvevelBaseMsg();
            twsMsg.setMessageId(LorvevelMessageID.TWS_STATUS);
            // Any nonzero value is reported as connected, but onTwsConnected runs only for exactly
            // 1.
            twsMsg.setMsgContent(value != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, twsMsg);
            // After the push, the TWS connection status is queried again with no callback.
            getTwsConnectStatus(null);
            if (value == 1) {
                flow.connector.onTwsConnected();
            }
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            LorvevelBaseMsg changeTouch = new LorvevelBaseMsg();
            changeTouch.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            changeTouch.setMsgContent(value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, changeTouch);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_ADVANCED_PASSTHROUGH.getValue()) {
            LorvevelBaseMsg advPassthrough = new LorvevelBaseMsg();
            advPassthrough.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
            advPassthrough.setMsgContent(value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, advPassthrough);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS.getValue()) {
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);
            baseMsg.setMsgContent(value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_STATUS.getValue()) {
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
            baseMsg.setMsgContent(value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_WIND_DETECTION_STATUS.getValue()) {
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.WIND_DETECTION_STATUS);
            baseMsg.setMsgContent(value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        }
    }

    /**
     * Completes whichever ANC user-trigger or ear canal request is running. With no running
     * request, it only logs.
     */
    @Override
    public final void onCleared() {
        logger5.d(logTag, "OnAncTurnOn");
        DeviceRequest flowRef = flow.runningFlow;
        if (flowRef != null && flowRef.command == LorvevelSdkManager.FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            // A restore reports status 0x01 with no coefficients. An update reports 0x00 and
            // echoes the coefficients stored on the request.
            settings.setStatus(0x01);
            settings.setFilter(AncConstants.USER_TRIGGER_FILTER);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            baseMsg.setMsgContent(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (flowRef != null && flowRef.command == LorvevelSdkManager.FlowCommand.UPDATE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(0x00);
            settings.setFilter(AncConstants.USER_TRIGGER_FILTER);
            // These casts need all four extras on the running request. A missing offset throws
            // NullPointerException when it is unboxed.
            settings.setLeftAncOffset((Integer) flow.runningFlow.extras.get("LEFT_USER_UNAWARE_THRESHOLD"));
            settings.setRightAncOffset((Integer) flow.runningFlow.extras.get("RIGHT_USER_UNAWARE_THRESHOLD"));
            settings.setLeftAncData((byte[]) flow.runningFlow.extras.get("LEFT_USER_TRIGGER_COEF"));
            settings.setRightAncData((byte[]) flow.runningFlow.extras.get("RIGHT_USER_TRIGGER_COEF"));
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            baseMsg.setMsgContent(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (flowRef != null && flowRef.command == LorvevelSdkManager.FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS) {
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            // earCanalCompensationInfo must be set before this flow ends. The shared object is
            // changed in place with the chosen filter and then sent as the message content.
            int filter = (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1) ? earCanalCompensationInfo.getEarCanalCompensationFilter() : earCanalCompensationInfo.getDefaultFilter();
            earCanalCompensationInfo.setFilter(filter);
            baseMsg.setMsgContent(earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (flowRef == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
        }
    }
}
