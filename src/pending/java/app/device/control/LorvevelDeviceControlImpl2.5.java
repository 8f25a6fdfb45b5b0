package app.device.control;

import adaptiveanc.AdaptiveAncListener;
import lorvevel.listeners.AncCallback;
import ancdata.AdaptiveAncStatus;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.google.gson.Gson;
import gesture.GestureConfig;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import mmi.MmiCommandSender;
import mmi.MmiListener;
import mmiapi.MmiManager;
import notification.NotifyListener;
import role.EarbudRole;

/**
 * Each public getter only queues a DeviceRequest on flow and returns. The device's reply arrives
 * through one of the listener callbacks here, which completes the running flow through
 * updateResult or notifyFlowFail.
 */
public final class LorvevelDeviceControlImpl2 extends SdkBaseControl implements LorvevelDeviceControl, MmiListener, NotifyListener, AncCallback, AdaptiveAncListener {

    public final String TAG;
    public final LorvevelLogger logger;

    // Member variable
    public final byte[] mAgentPerfBuf;
    /**
     * Written and read from different threads: public calls and device callbacks.
     */
    public volatile boolean isPartnerExist = false;
    public LorvevelEarCanalCompensationInfo eftbEcInfo;
    /**
     * Sent as the content of the MULTI_AI_STATUS result.
     */
    public volatile int state = 0;
    public final LorvevelAncSettings ancSetting;
    /**
     * Set when the partner's reload succeeds during SET_MULTI_AI_STATUS.
     */
    public volatile boolean isAiStatusNeedRefresh = false;
    public final ControlContext flow;
    public final LorvevelDevice device;
    public final MmiCommandSender cmdSender;

    /**************************************************************
     *                   Interface implementation                 *
     **************************************************************/
    @Override
    public void notifyFeatureReloadNv(boolean success, byte role) {
        logger.d(TAG, "function = notifyReloadNv");

        // The running flow is read once into a local, so every check below sees the same value.
        DeviceRequest runningFlow = flow.mRunningFlow;
        if (runningFlow == null) {
            logger.d(TAG, "state = mRunningFlow is null");
            return;
        }

        // Only the gesture flows and the multi-AI flow react to a reload. For any other running
        // flow the reload is ignored.
        if (runningFlow != null && (runningFlow.flowType == ControlContext.FlowType.SET_GESTURE_STATUS ||
                runningFlow.flowType == ControlContext.FlowType.RESET_GESTURE_STATUS)) {
            logger.d(TAG, "function = notifyReloadNv: SetGestureInfo status: " + success + "; role: " + role);
            // With a partner connected, the agent's reload alone does not complete the flow
            if ((role == EarbudRole.AGENT.getId() && !isPartnerExist) || (role == EarbudRole.PARTNER.getId())) {
                if (!success) {
                    String error = "SetGestureInfo has wrong status:" + success;
                    logger.d(TAG, "error = notifySetGestureInfo: " + error);
                    notifyFlowFail(flow.mRunningFlow, error);
                } else {
                    LorvevelGestureMsg gestureMsg;

                    // Pending gestures become current only after the device confirms the reload.
                    // On failure, currentGestures keeps its old value.
                    GestureConfig.currentGestures = GestureConfig.pendingGestures;

                    gestureMsg = new LorvevelGestureMsg(toGestureSettings(GestureConfig.pendingGestures));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);

                }
            }
        }
        else if (runningFlow != null && runningFlow.flowType == ControlContext.FlowType.SET_MULTI_AI_STATUS) {
            // The partner's successful reload only sets the refresh flag. The agent's success then
            // completes the flow.
            if (role == EarbudRole.PARTNER.getId() && success) {
                isAiStatusNeedRefresh = true;
            }
            else if (role == EarbudRole.AGENT.getId() && success && (!isPartnerExist || isAiStatusNeedRefresh)){
                LorvevelBaseMsg aiStatusMsg = new LorvevelBaseMsg();
                aiStatusMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                // The reported AI status is the value of state, not data read back from the
                // device.
                aiStatusMsg.setMsgContent(state);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, aiStatusMsg);
            }
            else {
                logger.d(TAG, "error = notifyReloadNv: " + "Set AI setting then reload Nv failed.");
                notifyFlowFail(flow.mRunningFlow, "Set AI setting then reload Nv failed.");
            }
        }
    }

    @Override
    public void notifyFullAdaptiveAncStatus(byte status, AdaptiveAncStatus data) {
        logger.d(TAG, "notifyFullAdaptiveAncStatus");
        DeviceRequest runningFlow = flow.mRunningFlow;
        if (runningFlow == null) {
            return;
        }
        // Both the get flow and the set flow for full adaptive ANC are completed by this status
        // notification.
        if (runningFlow.flowType == ControlContext.FlowType.GET_FULL_ADAPTIVE_ANC_STATUS ||
                runningFlow.flowType == ControlContext.FlowType.SET_FULL_ADAPTIVE_ANC_STATUS) {
            LorvevelBaseMsg urMode = new LorvevelBaseMsg();
            urMode.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS);

            // 0x00 means success. Any other status reports STATUS_FAIL with a message that has the
            // ID set but no content.
            if (status == 0x00) {
                byte r2Status = data.status;
                byte status2;
                // Map the device's status codes to the values reported to the SDK
                switch (r2Status) {
                    // Examples: device status 10 is reported as 1, 11 as 2, and 12 as 0. Any other
                    // value, such as 3, passes through unchanged.
                    case 10:
                        status2 = 1;
                        break;
                    case 11:
                        status2 = 2;
                        break;
                    case 12:
                        status2 = 0;
                        break;
                    default:
                        status2 = r2Status;
                        break;
                }

                LorvevelFullAdaptiveAncInfo info = new LorvevelFullAdaptiveAncInfo(status2,
                        data.noiseAdaptiveStatus,
                        data.fadeInState,
                        data.eqState,
                        data.noiseEstimatedLevel,
                        data.etCutOff);

                urMode.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, urMode);
            }
            else {
                updateResult(LorvevelStatusCode.STATUS_FAIL, urMode);
            }
        }
    }

    /**
     * Logs the whole message as JSON, then dispatches it to the flow that is running when the lock
     * is taken.
     */
    public void updateResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        logger.d(TAG, "function = updateResult");
        logger.d(TAG, "result = " + new Gson().toJson(msg));

        try {
            // The lock is tried once without waiting, then again with up to 3000 ms of waiting.
            // The result is handed to its own thread so the listener never runs while the lock is
            // held.
            if (flow.mRunningFlow_lock.tryLock() || flow.mRunningFlow_lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                DeviceRequest runningFlow = flow.mRunningFlow;
                if (runningFlow != null) {
                    Thread thread = new Thread(new ResultNotifier2(this, runningFlow, status, msg));

                    thread.start();
                    ControlContext.FlowType flowType = flow.mRunningFlow.flowType;
                    if (flowType != null) {
                        // The sealing-with-music flow also starts a StopMusicTask on a second
                        // thread. Neither thread waits for the other, so the order of the result
                        // and the stop is not fixed.
                        if (flowType == ControlContext.FlowType.GET_SEALING_STATUS_WITH_MUSIC) {

                            thread = new Thread(new StopMusicTask(this));
                            thread.start();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            flow.mRunningFlow_lock.unlock();
        }

        // This runs after the lock is released, and it runs whether or not a result was
        // dispatched. A callback with no running flow still advances the queue.
        flow.runNextFlow();
    }

    @Override
    public void notifyAncStatus(byte filterType, short gain) {
        logger.d(TAG, "notifyAncStatus");

        DeviceRequest runningFlow = flow.mRunningFlow;
        // During ear canal compensation only the filter is recorded into eftbEcInfo. The gain is
        // dropped, and ancSetting is left alone.
        if (runningFlow != null && runningFlow.flowType == ControlContext.FlowType.GET_EAR_CANAL_COMPENSATION_STATUS) {
            eftbEcInfo.setFilter(mapIntToAncFilter(filterType));
        } else {
            logger.d(TAG, "function = notifyAncStatus");
            if (flow.mRunningFlow == null) {
                logger.d(TAG, "state = mRunningFlow is null");
                return;
            }

            // Gain arrives in hundredths. For example, 250 becomes 2.5, and -300 becomes -3.0.
            ancSetting.setAncGain(gain / 100.0);
            ancSetting.setAncPassthruFilter(filterType);
        }
    }

    /**
     * This is the variant that also carries a mode. Here status is stored as the filter, and
     * filterType is the gain in hundredths, which is why the log labels it as gain.
     */
    @Override
    public void notifyAncStatus2(byte status, short filterType, byte mode) {
        logger.d(TAG, "notifyAncStatus, status = " + status + ", gain = " + filterType + ", mode = " + mode);

        DeviceRequest runningFlow = flow.mRunningFlow;
        if (runningFlow != null && runningFlow.flowType == ControlContext.FlowType.GET_EAR_CANAL_COMPENSATION_STATUS) {
            eftbEcInfo.setFilter(mapIntToAncFilter(status));
        } else {
            if (runningFlow == null) {
                logger.d(TAG, "state = mRunningFlow is null");
                return;
            }

            // For example, filterType 150 gives a gain of 1.5.
            ancSetting.setAncGain(filterType / 100.0);
            ancSetting.setAncPassthruFilter(status);
            ancSetting.setAncMode(mode);
        }
    }
    /**************************************************************
     *                      Public method                       *
     **************************************************************/

    @Override
    public void getAdaptiveEqDetectionRuntimeStatus(LorvevelDeviceListener callback) {
        // The result reaches the callback later, after earlier queued flows have finished.
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getAdaptiveEqDetectionStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_ADAPTIVE_EQ_DETECTION_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getAdaptiveEqInfo(LorvevelDeviceListener callback) {
        // Whether a partner exists is captured when the request is queued, not when it runs.
        HashMap<String, Object> info = new HashMap<>();
        info.put("PARTNER_EXIST", isPartnerExist);
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_ADAPTIVE_EQ_INDEX, LorvevelMessageID.ADAPTIVE_EQ_INDEX, info, callback);
        flow.addFlow(request);
    }

    @Override
    public void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getAdvancedPassthroughStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_ADVANCED_PASSTHROUGH_STATUS,
                LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public MmiManager getLorvevelMmiMgr() {
        // The command sender is exposed as the MMI manager.
        return cmdSender;
    }

    @Override
    public void getAncSetting(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getAncSetting-begin");
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, callback);
        flow.addFlow(request);
        logger.d(TAG, "function = getAncSetting-end");
    }

    @Override
    public void getAudioFeatureCapability(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_AUDIO_FEATURE_CAPABILITY,
                LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES, callback);
        flow.addFlow(request);
    }


    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getAutoPlayPauseStatus");
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, callback);
        flow.addFlow(request);
    }
    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getAutoPowerOffStatus");
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, callback);
        flow.addFlow(request);
    }

    @Override
    public void getBatteryInfo(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getDeviceInfo(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, callback);
        flow.addFlow(request);
    }

    @Override
    public void getDynamicLRStatus(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getDynamicLRStatus");
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_DYNAMIC_LR_STATUS, LorvevelMessageID.DYNAMIC_LR_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getEarCanalCompensationStatus(LorvevelDeviceListener callback) {
        logger.d(TAG, "getEarCanalCompensationStatus-begin");
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, callback);
        flow.addFlow(request);
        logger.d(TAG, "getEarCanalCompensationStatus-end");
    }

    @Override
    public void getEnvironmentDetectionInfo(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getEnvironmentDetectionInfo");
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, callback);
        flow.addFlow(request);
    }

    @Override
    public void getEnvironmentDetectionStatus(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getEnvironmentDetectionStatus");
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getFindMyBuds(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getFullAdaptiveAncPerformance(int feature, LorvevelDeviceListener callback) {
        HashMap<String, Object> fullAdaptiveAncFeatureInfo = new HashMap<>();
        // The feature is passed as an index under KEY_FULL_ADAPTIVE_ANC_INDEX.
        fullAdaptiveAncFeatureInfo.put("KEY_FULL_ADAPTIVE_ANC_INDEX", feature);
        DeviceRequest fullAdaptiveAncRequest = new DeviceRequest(ControlContext.FlowType.GET_FULL_ADAPTIVE_ANC_PERFORMANCE,
                LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE, fullAdaptiveAncFeatureInfo, callback);
        flow.addFlow(fullAdaptiveAncRequest);
    }

    @Override
    public void getFullAdaptiveAncStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getGameChatMixRatio(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getGameChatMixRatio");
        DeviceRequest gameChatMixRatioRequest = new DeviceRequest(ControlContext.FlowType.GET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO, callback);
        flow.addFlow(gameChatMixRatioRequest);
    }

    @Override
    public void getGameMicVolume(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getGameMicVolume");
        DeviceRequest gameMicVolumeRequest = new DeviceRequest(ControlContext.FlowType.GET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME, callback);
        flow.addFlow(gameMicVolumeRequest);
    }

    /**
     * The feature value travels in the request under the "GESTURE" key.
     */
    @Override
    public void getGestureStatus(int feature, LorvevelDeviceListener callback) {
        HashMap<String, Object> gestureInfo = new HashMap<>();
        gestureInfo.put("GESTURE", feature);

        DeviceRequest gestureRequest = new DeviceRequest(ControlContext.FlowType.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, gestureInfo, callback);
        flow.addFlow(gestureRequest);
    }

    @Override
    public void getLeAudioBisState(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_BIS_STATE, LorvevelMessageID.LEAUDIO_GET_BIS_STATE, callback);
        flow.addFlow(request);
    }

    /**
     * Only logs. The callback is never invoked.
     */
    @Override
    public void getLinkHistory(LorvevelDeviceListener callback) {
        logger.e(TAG, "error = Not Support");
    }

    @Override
    public void getMultiAIStatus(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getMultiAIStatus-begin");
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, callback);
        flow.addFlow(request);
        logger.d(TAG, "function = getMultiAIStatus-end");
    }

    @Override
    public void getNvkeyInfo(boolean isLeft, short nvkeyId, LorvevelDeviceListener callback) {
        HashMap<String, Object> nvidInfo = new HashMap<>();
        // isLeft chooses which earbud's NV key is queried.
        nvidInfo.put("KEY_NVKEY_RESP_NVID_LEFT_ROLE", isLeft);
        nvidInfo.put("KEY_NVKEY_RESP_NVID_ID", nvkeyId);
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID, nvidInfo, callback);
        flow.addFlow(request);
    }

    /**
     * Only logs. The callback is never invoked.
     */
    @Override
    public void getPairingModeState(LorvevelDeviceListener callback) {
        logger.e(TAG, "error = Not Support");
    }

    @Override
    public void getRunningOTAInfo(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getSealingStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, callback);
        flow.addFlow(request);
    }

    /**
     * This uses the same message ID as getSealingStatus. Only the flow type tells them apart, and
     * updateResult relies on that flow type to stop the music.
     */
    @Override
    public void getSealingStatusWithMusic(String path, LorvevelDeviceListener callback) {
        HashMap<String, Object> musicPath = new HashMap<>();
        musicPath.put("SEALING_MUSIC_PATH", path);
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_SEALING_STATUS_WITH_MUSIC, LorvevelMessageID.SEALING_STATUS, musicPath, callback);
        flow.addFlow(request);
    }

    @Override
    public void getShareModeState(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, callback);
        flow.addFlow(request);
    }

    @Override
    public void getSidetoneState(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getSidetoneStatus");
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getSmartSwitchStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getTouchStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getTwsConnectStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getWindDetectionStatus(LorvevelDeviceListener callback) {
        logger.d(TAG, "function = getWindDetectionStatus");
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_WIND_DETECTION_STATUS, LorvevelMessageID.WIND_DETECTION_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getWindInfo(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(ControlContext.FlowType.GET_WIND_INFO, LorvevelMessageID.WIND_INFO, callback);
        flow.addFlow(request);
    }

}
