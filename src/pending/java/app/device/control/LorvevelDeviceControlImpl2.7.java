package app.device.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import app.mmi.MmiListener;
import app.mmi.MmiManager;
import device.DeviceRole2;
import gesture.GestureEntry;
import lorvevel.listeners.AncCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each setter only builds a DeviceRequest and enqueues it on the flow manager. The result reaches
 * the listener later, through updateResult, from the running flow. The parameter key strings are
 * read back by name elsewhere, so a key must be kept exactly as spelled here.
 */
public final class LorvevelDeviceControlImpl2 extends SdkBaseControl
   implements LorvevelDeviceControl, MmiListener, mmi.MmiListener, mmi.manager.MmiListener, AncCallback {

    public final LorvevelSdkManager flow;

    public final LorvevelDevice agentDevice;
    public final LorvevelDevice partnerDevice;

    public final LorvevelLogger logger5;
    public final String logTag;

    public volatile boolean busy;
    public volatile boolean stopped;
    public volatile int state;

    public final MmiManager cmdSender;


    @Override
    public final void setAutoPowerOffStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "function = setAutoPowerOffStatus: autoPowerOff: " + i);
        HashMap<String, Object> params = new HashMap<>();
        params.put("AUTO_POWER_OFF_INTERVAL", i);

        DeviceRequest request = new DeviceRequest(
                LorvevelSdkManager.FlowCommand.SET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF,
                params,
                lorvevelDeviceListener
        );
        flow.addFlow(request);
    }

    @Override
    public final void setTouchStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("TOUCH_STATUS", i);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> list, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("GESTURELIST", list);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean b, LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "function = setAutoPlayPauseStatus: enableOrNot: " + b);
        HashMap<String, Object> params = new HashMap<>();
        // Stored as a Boolean, so the reader of AUTO_PAUSE_ONOFF must expect a boolean.
        params.put("AUTO_PAUSE_ONOFF", b);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADAPTIVE_EQ_DETECTION_STATUS", i);
        DeviceRequest cmd = new DeviceRequest(
                LorvevelSdkManager.FlowCommand.SET_ADAPTIVE_EQ_DETECTION_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS,
                params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }


    @Override
    public final void setGameMicVolume(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "function = setGameMicVolume");
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GAME_MIC_VOLUME", i);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setEnvironmentDetectionStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "function = setEnvironmentDetectionStatus");
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_ENVIRONMENT_DETECTION_STATUS", i);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setGameChatMixRatio(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "function = setGameChatMixRatio");
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_GAME_CHAT_MIX_RATIO", i);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setNvkeyInfo(LorvevelNvkeyInfo lorvevelNvkeyInfo, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_NVKEY_RESP_NVID_INFO", lorvevelNvkeyInfo);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setDeviceLink(byte[] bytes, int i, LorvevelDeviceListener lorvevelDeviceListener) {
        // Returns after logging and never calls the listener, so a caller waiting for a reply gets
        // none.
        logger5.e(logTag, "error = Not Support");
    }

    @Override
    public final void notifyGameModeState(byte b) {
        logger5.d(logTag, "function = notifyGameModeState");
        // Without a running flow there is nothing to answer, so the notification is dropped, not
        // queued.
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        // The content is the byte plus one, widened to int. For example, b = 0 is sent as 1 and b
        // = 1 as 2. It is reported under the smart-switch message ID, not a game-mode one.
        lorvevelBaseMsg.setMsgContent(b + 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public final void resumeDsp(boolean isLeft, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_DSP_RESUME_LEFT_ROLE", isLeft);
        DeviceRequest dspResume = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESUME_DSP, LorvevelMessageID.DSP_RESUME, params, listener);
        flow.addFlow(dspResume);
    }

    @Override
    public final void setMultiAIStatus(int i, final LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "function = setMultiAIStatus-begin");
        HashMap<String, Object> params = new HashMap<>();
        params.put("MULTIAI", i);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
        logger5.d(logTag, "function = setMultiAIStatus-end");
    }

    @Override
    public final void setSidetoneState(LorvevelSidetoneInfo lorvevelSidetoneInfo, LorvevelDeviceListener lorvevelDeviceListener) {
        // The info object is dereferenced for logging, so a null argument throws here, before
        // anything is queued.
        logger5.d(logTag, "function = setSidetoneStatus: isOn: " + lorvevelSidetoneInfo.isOn() + "; level: " + (int) lorvevelSidetoneInfo.getLevel());
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_SIDETONE_INFO", lorvevelSidetoneInfo);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setFullAdaptiveAncStatus(int i, LorvevelFullAdaptiveAncInfo lorvevelFullAdaptiveAncInfo, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // The index travels alongside the mode fields, as its own key.
        params.put("KEY_FULL_ADAPTIVE_ANC_INDEX", i);
        // Each field is copied out of the info object at call time. A null info throws before the
        // request is built.
        params.put("KEY_FULL_ADAPTIVE_ANC_MODE", lorvevelFullAdaptiveAncInfo.getMode());
        params.put("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE", lorvevelFullAdaptiveAncInfo.getPowerSavingMode());
        params.put("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE", lorvevelFullAdaptiveAncInfo.getActiveRate());
        params.put("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE", lorvevelFullAdaptiveAncInfo.getPassiveRate());
        params.put("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE", lorvevelFullAdaptiveAncInfo.getFreezeEngineeringMode());
        params.put("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME", lorvevelFullAdaptiveAncInfo.getCoefficientUpdateTime());
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setAdvancedPassthroughStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADVANCED_PASSTHROUGH_STATUS", i);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_ADVANCED_PASSTHROUGH_STATUS, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo lorvevelEarCanalCompensationInfo, LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "setEarCanalCompensationStatus-begin");
        HashMap<String, Object> params = new HashMap<>();
        params.put("EAR_CANAL_COMPENSATION_STATUS", lorvevelEarCanalCompensationInfo);
        // Shares the ANC_USER_TRIGGER_STATUS message ID with restoreAncUserTriggerCoef. Only the
        // flow command tells the two requests apart.
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
        logger5.d(logTag, "setEarCanalCompensationStatus-end");
    }

    @Override
    public final void resetGestureStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("RESET_GESTURE", i);
        // Uses the same GESTURE_STATUS message ID as setGestureStatus, under a different flow
        // command and key.
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void scanLeAudioBroadcastSource(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BIS_SCAN_MODE", i);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SCAN_BROADCAST_SOURCE_BIS, LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource lorvevelLeAudioBroadcastSource, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BIS_BROADCAST_SOURCE", lorvevelLeAudioBroadcastSource);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SELECT_BROADCAST_SOURCE_BIS, LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup lorvevelLeAudioSubGroup, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BIS_PLAY_SBUGROUP", lorvevelLeAudioSubGroup);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.PLAY_SUBGROUP_BIS, LorvevelMessageID.LEAUDIO_PLAY_BIS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void resetLeAudioBis(LorvevelDeviceListener lorvevelDeviceListener) {
        // This request carries no parameter map. It uses the three-argument constructor.
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESET_BIS, LorvevelMessageID.LEAUDIO_BIS_RESET, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings lorvevelCmdSettings, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // The command and response type are read now, so a null settings object throws before
        // enqueueing.
        params.put("SEND_CUSTOM_CMD", lorvevelCmdSettings.getCommand());
        params.put("RESP_CUSTOM_TYPE", lorvevelCmdSettings.getRespType());
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, params, lorvevelDeviceListener);
        flow.addFlow(request);
    }

    @Override
    public final void setFindMyBuds(int i, int i1, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // Two separate ints: the channel goes under DEVICE_CHANNEL and the behavior under
        // BEHAVIOR. Their order in the signature must match.
        params.put("DEVICE_CHANNEL", i);
        params.put("BEHAVIOR", i1);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setDeviceName(String s, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // The name string is passed as given. An empty or null name is not checked here.
        params.put("DEVICE_NAME", s);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] broadcastcode, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_BROADCAST_CODE", broadcastcode);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_BROADCAST_CODE, LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS", i);
        DeviceRequest cmd = new DeviceRequest(
                LorvevelSdkManager.FlowCommand.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS,
                params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void restoreAncUserTriggerCoef(LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "restoreAncUserTriggerCoef-begin");
        // No parameters are needed. The flow command alone selects the restore action.
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, lorvevelDeviceListener);
        flow.addFlow(cmd);
        logger5.d(logTag, "restoreAncUserTriggerCoef-end");
    }

    @Override
    public final void setShareMode(byte b, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // Stored as a boxed Byte, unlike most other setters, which pass an int.
        params.put("SHARE_MODE_ONOFF", b);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_SHARE_MODE, LorvevelMessageID.SHARE_MODE_STATE, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS", i);
        DeviceRequest cmd = new DeviceRequest(
                LorvevelSdkManager.FlowCommand.SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS,
                params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    /**
     * Keeps the input order, one GestureEntry per setting. An empty list gives an empty list, and
     * a null list throws.
     */
    public final ArrayList<GestureEntry> convertGestureSettings(List<LorvevelGestureSettings> list) {
        ArrayList<GestureEntry> gestureList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            LorvevelGestureSettings setting = list.get(i);
            gestureList.add(new GestureEntry(setting.getGestureId(), setting.getActionId()));
        }
        return gestureList;
    }


    @Override
    public final void setSmartSwitchStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("SMART_SWITCH_STATUS", i);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setPairingModeState(int state, LorvevelDeviceListener listener) {
        // Like setDeviceLink, this only logs. The listener is never invoked.
        logger5.e(logTag, "error = Not Support");
    }

    @Override
    public final void onSessionChanged(DeviceRole2 role, byte state) {
        // Session changes that arrive while no flow is running are discarded.
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // A success status from a role other than the agent is not reported
        if (state == 0x00 && role != DeviceRole2.AGENT) {
            return;
        }

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_STOP_BIS);
        // State 0x00 is the only success value. Any other value from any role is reported as
        // STATUS_FAIL with content false.
        lorvevelBaseMsg.setMsgContent((state == 0x00) ? true : false);
        updateResult((state == 0x00) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
    }

    @Override
    public final void onBatteryLevel(byte role, byte level) {
        logger5.d(logTag, "function = OnBattery: role: " + role + "; level: " + level);
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // Decides whether this event completes a battery query. An agent level alone completes it
        // only when the running flow has no partner; a partner level always completes it. With a
        // partner, the agent level is only stored and the reply waits for the partner.
        boolean shouldReport = (role == DeviceRole2.AGENT.getId()) ? !flow.runningFlow.hasPartner : role == DeviceRole2.PARTNER.getId();

        // Both levels are stored even when no GET_BATTERY_INFO flow is running, so a later reply
        // can use a level that arrived earlier.
        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setBatteryInfo(level);
            if (shouldReport) {
                // With no partner, the slave level is set to -1 so the reply never carries a stale
                // partner level.
                partnerDevice.setBatteryInfo(-1);
            }
        } else {
            partnerDevice.setBatteryInfo(level);
        }
        // For a GET_BATTERY_INFO flow, respond with the levels stored in the devices
        if (shouldReport &&
                flow.runningFlow.flowType == LorvevelSdkManager.FlowCommand.GET_BATTERY_INFO) {
            LorvevelBatteryInfo lorvevelBatteryInfo = new LorvevelBatteryInfo();
            lorvevelBatteryInfo.setMasterLevel(agentDevice.getBatteryInfo());
            lorvevelBatteryInfo.setSlaveLevel(partnerDevice.getBatteryInfo());

            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            lorvevelBaseMsg.setMsgContent(lorvevelBatteryInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    @Override
    public final void setPureAncGain(double v, LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "function = setPureAncGain-begin");
        // Same sync-mode rule as setAncSetting: 2 when supported, otherwise -1. Here it goes only
        // into the request, since no settings object is involved.
        int syncMode = -1;
        if (flow.featureCapabilities.isAncSyncModeSupport()) {
            logger5.d(logTag, "use new fw, setSyncMode(2)");
            syncMode = 2;
        }

        HashMap<String, Object> params = new HashMap<>();
        // The gain is boxed as a Double, so whatever reads this key must expect a double.
        params.put("ANC_PASSTHRU_GAIN", v);
        params.put("ANC_SYNC_MODE", syncMode);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_PURE_ANC_GAIN, LorvevelMessageID.PURE_ANC_GAIN, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
        logger5.d(logTag, "function = setPureAncGain-end");
    }

    @Override
    public final void setAncSetting(LorvevelAncSettings lorvevelAncSettings, boolean needSave, LorvevelDeviceListener listener) {
        logger5.d(logTag, "function = setAncSetting-begin");
        // -1 is used when the firmware lacks ANC sync-mode support. Supporting firmware gets mode
        // 2.
        int syncMode = -1;
        if (flow.featureCapabilities.isAncSyncModeSupport()) {
            logger5.d(logTag, "use new fw, setSyncMode(2)");
            syncMode = 2;
        }
        // The caller's settings object is changed in place. After this call its sync mode is 2 or
        // -1, depending on the connected firmware.
        lorvevelAncSettings.setSyncMode(syncMode);

        HashMap<String, Object> params = new HashMap<>();
        params.put("ANC_PASSTHRU_FILTER", lorvevelAncSettings.getFilter());
        params.put("ANC_PASSTHRU_GAIN", lorvevelAncSettings.getGain());
        params.put("ANC_SAVE_OR_NOT", needSave);
        params.put("ANC_FILTER_MODE", lorvevelAncSettings.getAncMode());
        params.put("ANC_SYNC_MODE", lorvevelAncSettings.getSyncMode());
        DeviceRequest anc = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, params, listener);
        flow.addFlow(anc);
        logger5.d(logTag, "function = setAncSetting-end");
    }


}
