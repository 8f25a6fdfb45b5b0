package app.device.control;

import adaptive.AdaptiveEqListener;
import adaptive.AdaptiveEqManager;
import android.media.MediaPlayer;
import anc.AncListener;
import lorvevel.listeners.AncManager;
import bytes.ByteUtil;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFeatureCapabilities;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import config.GestureConfig;
import device.DeviceRole2;
import environment.EnvironmentInfo;
import feature.FeatureListener;
import feature.FeatureManager;
import gesture.GestureEntry;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import mmi.LorvevelMmiManager;
import mmi.MmiListener;

// Handles incoming device notifications and turns them into result messages.
public final class LorvevelDeviceControlImpl2 extends SdkBaseControl implements LorvevelDeviceControl,
    MmiListener, AncListener, FeatureListener, AdaptiveEqListener {

    // ===========================================================
    // region 1. Static Constants
    // ===========================================================

    // Requested gesture value asking for all gesture info in the GetGestureInfo flow.
    private static final int GESTURE_ALL = 0xFF;
    // Requested gesture value asking for all gestures with an even id.
    private static final int GESTURE_EVEN_IDS = 0xFE;
    // Requested gesture value asking for all gestures with an odd id.
    private static final int GESTURE_ODD_IDS = 0xFD;

    // ===========================================================
    // region 2. Dependencies & Managers
    // ===========================================================

    public final LorvevelLogger logger5;
    public final String logTag;
    public final LorvevelSdkManager flow;
    public final LorvevelMmiManager cmdSender;
    public final AncManager ancControl;
    public final FeatureManager featureControl;
    public final AdaptiveEqManager adaptiveEqCmdSender;
    public final LorvevelDevice agentDevice;
    public final LorvevelDevice partnerDevice;
    public final byte[] agentPerfBuffer;

    public final LorvevelAncSettings ancSettings;
    /**
     * Written on partner existence updates. It decides whether the agent answers alone or waits
     * for the partner.
     */
    public volatile boolean partnerExisting;
    public volatile boolean agentIsRight;
    /**
     * The agent's last reported VA index, compared with the partner's.
     */
    public volatile int vaIndex;
    public volatile int behavior;
    public volatile int agentAiSetting;

    public MediaPlayer mediaPlayer;
    /**
     * While this is 0x00, a successful detection status is always reported as 2.
     */
    public byte adaptiveEqState;

    // ===========================================================
    // region 3. Listener Overrides
    // ===========================================================

    @Override
    public final void onStarted() {
        logger5.d(logTag, "function = notifySetKeyMap");
        // This only logs. No result is reported, whether or not a flow is running.
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void onInfoUpdated(EnvironmentInfo environmentInfo) {
        logger5.d(logTag, "function = notifyEnvironmentDetectionInfo");
        if (flow.runningFlow != null) {
            // Environment info is reported only to a flow that asked for it. Otherwise it is
            // dropped.
            if (flow.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

                LorvevelEnvironmentDetectionInfo info;
                // The fourth and fifth arguments are swapped by side, so each slot of the info
                // always holds the same earbud's value whichever one is the agent.
                if (agentIsRight) {
                    info = new LorvevelEnvironmentDetectionInfo(
                        environmentInfo.status,
                        environmentInfo.scene,
                        environmentInfo.level,
                        environmentInfo.partnerValue,
                        environmentInfo.agentValue
                    );
                } else {
                    info = new LorvevelEnvironmentDetectionInfo(
                        environmentInfo.status,
                        environmentInfo.scene,
                        environmentInfo.level,
                        environmentInfo.agentValue,
                        environmentInfo.partnerValue
                    );
                }
                lorvevelBaseMsg.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            }
        }

    }

    @Override
    public final void onLocalChanged() {
        logger5.d(logTag, "function = notifySetAutoPowerOffStatus");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "error = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // The interval echoed back is the one stored with the request, not a value read from the
        // device. A missing extra gives null content.
        lorvevelBaseMsg.setMsgContent((Integer)flow.runningFlow.extras.get("AUTO_POWER_OFF_INTERVAL"));
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public final void onGameModeState(boolean gameModeEnable) {
        logger5.d(logTag, "function = onGameModeStateChanged");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);

        // 0x01 is reported when game mode is off and 0x02 when it is on.
        int status = 0x01;
        if (gameModeEnable) {
            status = 0x02;
        }
        lorvevelBaseMsg.setMsgContent(status);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public final void onStopped(String s) {
        logger5.d(logTag, "function = onStopped: " + s);
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }
        // The failure uses the running flow's message id, so the caller can match it to its
        // request.
        LorvevelBaseMsg lorvevelBaseMsg = null;
        if (flow.runningFlow != null) {
            logger5.d(logTag, "onStopped: " + flow.runningFlow.command);
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(flow.runningFlow.messageId);
            lorvevelBaseMsg.setMsgContent("FAIL: " + s);
        }
        updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
    }

    @Override
    public final void onMaskChanged(byte value) {
        logger5.d(logTag, "function = notifySetShareModeStatus: " + ByteUtil.byteToString(value));
        if (flow.runningFlow == null) {
            logger5.d(logTag, "error = mRunningFlow is null");
            return;
        }

        // Any nonzero status byte fails the flow. Only 0x00 reports success.
        if (value != 0x00) {
            // fail
            notifyFlowFail(flow.runningFlow, "Failed to set share mode: " + "status= " + ByteUtil.byteToString(value));
        } else {

            LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            lorvevelBaseMsg.setMsgContent(shareModeInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    @Override
    public final void onGestureInfo(byte role) {
        logger5.d(logTag, "function = notifyGetKeyMap");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        if (flow.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_GESTURE_STATUS) {
            boolean isRoleMatch = false;

            // With a partner, only the partner's report answers the request. With no partner, only
            // the agent's does. Any other role never matches, so nothing is reported and the flow
            // stays pending.
            if (role == DeviceRole2.AGENT.getId()) {
                isRoleMatch = !partnerExisting;
            } else if (role == DeviceRole2.PARTNER.getId()) {
                isRoleMatch = true;
            }

            // The request must carry a "GESTURE" extra. A missing value throws on unboxing to int.
            int requestedGestureId = (int)flow.runningFlow.extras.get("GESTURE");

            List<GestureEntry> filteredGestureActions = new ArrayList<>();

            if (requestedGestureId == GESTURE_ALL) {
                if (isRoleMatch) {
                    logger5.d(logTag, "state = GetGestureInfo: return all gesture info: " + formatGestureActions(GestureConfig.gestures));
                    LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(GestureConfig.gestures));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }

            } else if (requestedGestureId == GESTURE_EVEN_IDS || requestedGestureId == GESTURE_ODD_IDS) {
                if (isRoleMatch) {
                    // For example, 0xFE gives remainder 0 and picks ids 2, 4, 6, while 0xFD gives
                    // remainder 1 and picks ids 1, 3, 5.
                    int expectedRemainder = (requestedGestureId == GESTURE_EVEN_IDS) ? 0 : 1;

                    for (GestureEntry action : GestureConfig.gestures) {
                        if (action.gestureId % 2 == expectedRemainder) {
                            // Entries are copied, so the returned settings share no objects with
                            // GestureConfig.gestures.
                            GestureEntry copy = new GestureEntry();
                            copy.gestureId = action.gestureId;
                            copy.action = action.action;
                            filteredGestureActions.add(copy);
                        }
                    }

                    // An empty parity match fails the flow instead of returning an empty list.
                    if (filteredGestureActions.size() > 0) {
                        logger5.d(logTag, "state = GetGestureInfo: total gesture info: " + formatGestureActions(GestureConfig.gestures));
                        logger5.d(logTag, "state = GetGestureInfo: returned gesture info: " + formatGestureActions(filteredGestureActions));
                        LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(filteredGestureActions));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    } else {
                        String errorMsg = "It can't get corresponding gesture action id.";
                        logger5.d(logTag, "error = notifyGetGestureInfo: " + errorMsg);
                        notifyFlowFail(flow.runningFlow, errorMsg);
                    }
                }
            } else {
                // Only the first entry with the requested id is returned. The return skips the
                // failure path below, which is reached only when nothing matches.
                if (isRoleMatch) {
                    for (GestureEntry action : GestureConfig.gestures) {
                        if (action.gestureId == requestedGestureId) {
                            GestureEntry copy = new GestureEntry();
                            copy.gestureId = action.gestureId;
                            copy.action = action.action;
                            filteredGestureActions.add(copy);

                            logger5.d(logTag, "state = GetGestureInfo: total gesture info: " + formatGestureActions(GestureConfig.gestures));
                            logger5.d(logTag, "state = GetGestureInfo: returned gesture info: " + formatGestureActions(filteredGestureActions));
                            LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(filteredGestureActions));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                            return;
                        }
                    }

                    String errorMsg = "It can't get corresponding gesture action id.";
                    logger5.d(logTag, "error = notifyGetGestureInfo: " + errorMsg);
                    notifyFlowFail(flow.runningFlow, errorMsg);
                }
            }
        }
    }

    @Override
    public final void onDataReceived(byte[] features) {

        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // The capabilities are kept on the manager before reporting, so later reads see the same
        // object that was sent.
        flow.featureCapabilities = new LorvevelFeatureCapabilities(features);

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES);
        lorvevelBaseMsg.setMsgContent(flow.featureCapabilities);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);

    }

    @Override
    public final void onNotifyReceived() {
        logger5.d(logTag, "function = notifySetAncPassThruGain");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // A result is reported here only when the settings are not to be saved. When they are
        // saved, this notification reports nothing.
        if (!ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> settings = new LinkedList<>();
            settings.add(ancSettings);
            LorvevelAncStatusMsg lorvevelAncStatusMsg = new LorvevelAncStatusMsg(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelAncStatusMsg);
        }
    }

    @Override
    public final void onDynamicLrStatus(byte value) {
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.DYNAMIC_LR_STATUS);
        lorvevelBaseMsg.setMsgContent(value);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public final void onPeerChanged(DeviceRole2 deviceRole, byte status) {
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // Agent reports are sent whether they succeed or fail. A partner report is sent only when
        // it fails, so a partner success alone never ends the flow.
        if (status != 0x00 || deviceRole == DeviceRole2.AGENT) {
            // The subgroup sent back is the one stored with the request, not one read from the
            // device.
            LorvevelLeAudioSubGroup bis = (LorvevelLeAudioSubGroup)flow.runningFlow.extras.get("KEY_BIS_PLAY_SBUGROUP");

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_PLAY_BIS);
            msg.setMsgContent(bis);

            updateResult((status == 0x00) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL,
                msg);
        }
    }

    @Override
    public final void onGetVaIndex(byte role, boolean existing, byte value) {
        logger5.d(logTag, "function = notifyGetVaIndex");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // The agent's report is expected before the partner's. The agent value is kept in vaIndex
        // so the partner's report can be compared against it.
        if (role == DeviceRole2.AGENT.getId()) {
            if (!existing) {
                String errorMsg = "Agent doesn't exist AI setting.";
                logger5.d(logTag, "error = notifyGetVaIndex: " + errorMsg);
                // A missing agent setting fails the flow only when there is no partner. With a
                // partner, the flow waits for the partner's report.
                if (!partnerExisting) {
                    notifyFlowFail(flow.runningFlow, errorMsg);
                    return;
                }
            }

            if (!partnerExisting) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent(value);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            // This is stored even when the agent has no setting, so the partner comparison always
            // uses the latest agent value.
            vaIndex = value;
        } else if (role == DeviceRole2.PARTNER.getId()) {
            if (!existing) {
                String errorMsg = "Partner doesn't exist AI setting.";
                logger5.d(logTag, "error = notifyGetVaIndex: " + errorMsg);
                notifyFlowFail(flow.runningFlow, errorMsg);
                return;
            }

            // Both sides hold the same sign-extended byte, so equal raw bytes always compare
            // equal.
            if (value == vaIndex) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent(value);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else {
                String errorMsg = "Agent and Partner have the different AI setting.";
                logger5.d(logTag, "error = notifyGetVaIndex: " + errorMsg);
                notifyFlowFail(flow.runningFlow, errorMsg);
            }
        }


    }

    @Override
    public final void onFwInfo(byte role, String vid, String pid) {
        logger5.d(logTag, "function = notifyFwInfo: role: " + role);

        // This runs without a flow check. Any role other than the agent is treated as the partner,
        // and the PID is also stored as the MID.
        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setDeviceVid(vid);
            agentDevice.setDevicePid(pid);
            agentDevice.setDeviceMid(pid);

            // With no partner the agent alone answers. Otherwise the answer waits for the
            // partner's report, which sends both devices, agent first.
            if (!partnerExisting) {
                LinkedList<LorvevelDevice> deviceInfoList = new LinkedList<>();
                deviceInfoList.add(agentDevice);
                LorvevelDeviceInfoMsg lorvevelDeviceInfoMsg = new LorvevelDeviceInfoMsg(deviceInfoList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelDeviceInfoMsg);
            }
        } else {
            partnerDevice.setDeviceVid(vid);
            partnerDevice.setDevicePid(pid);
            partnerDevice.setDeviceMid(pid);

            LinkedList<LorvevelDevice> deviceInfoList = new LinkedList<>();

            deviceInfoList.add(agentDevice);
            deviceInfoList.add(partnerDevice);

            LorvevelDeviceInfoMsg lorvevelDeviceInfoMsg = new LorvevelDeviceInfoMsg(deviceInfoList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelDeviceInfoMsg);
        }
    }

    @Override
    public final void onResponseTimeout() {
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        // The timeout uses the running flow's message id and names the command that got no
        // response.
        LorvevelBaseMsg lorvevelBaseMsg = null;
        if (flow.runningFlow != null) {
            logger5.d(logTag, "error = onResponseTimeout: " + flow.runningFlow.command);
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(flow.runningFlow.messageId);
            lorvevelBaseMsg.setMsgContent("TIMEOUT: " + flow.runningFlow.command);
        }

        updateResult(LorvevelStatusCode.STATUS_TIMEOUT, lorvevelBaseMsg);
    }

    @Override
    public final void onPartnerExistence(boolean existence) {
        logger5.d(logTag, "function = notifyPartnerIsExisting");

        // Partner existence is recorded before the flow check, so it stays current even when no
        // flow is running. The gesture, VA index and firmware handlers read it.
        partnerExisting = existence;
        flow.isOtaRunning = partnerExisting;

        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        if (flow.runningFlow != null) {
            // Only a TWS status request gets an answer here. Other flows just pick up the new
            // state.
            if (flow.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_TWS_CONNECT_STATUS) {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.TWS_STATUS);
                lorvevelBaseMsg.setMsgContent(partnerExisting);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            }
        }
    }

    /**
     * This is reported without checking for a running flow.
     */
    @Override
    public final void onJobChanged(byte value) {
        logger5.d(logTag, "function = notifyGameChatMixRatio");
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.GAME_CHAT_MIX_RATIO);
        lorvevelBaseMsg.setMsgContent(value);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public final void onSettingChanged(byte status, byte value) {
        logger5.d(logTag, "notifyAdaptiveEqDetectionStatus");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS);

        // Status 0x00 is success. While adaptiveEqState is 0x00 the content is always 2, whatever
        // value the device sent.
        if (status == 0x00) {

            if (adaptiveEqState == 0x00) {
                lorvevelBaseMsg.setMsgContent(2);
            } else {
                // The byte is sign-extended, so 0x80 is reported as -128.
                lorvevelBaseMsg.setMsgContent((int)value);
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else {
            // A reason text is attached only for the set-detection flow. Other flows get a failure
            // with no content.
            if (flow.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_ADAPTIVE_EQ_DETECTION_STATUS) {
                String reason;
                switch (status) {
                    case 0x01:
                        reason = "Please turn on Adaptive EQ.";
                        break;
                    case 0x02:
                        reason = "Please turn off ANC.";
                        break;
                    case 0x03:
                        reason = "Please check partner status.";
                        break;
                    case 0x04:
                        reason = "Please check feature enable status.";
                        break;
                    default:
                        reason = "unknown error";
                        break;
                }
                lorvevelBaseMsg.setMsgContent(reason);
            }
            updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        }
    }

    @Override
    public final void onAdaptiveEqSuspendUpdateStatus(byte status, byte value) {
        logger5.d(logTag, "notifyAdaptiveEqSuspendUpdateStatus");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS);

        if (status == 0x00) {
            // The byte is sign-extended, so 0x80 is reported as -128.
            lorvevelBaseMsg.setMsgContent((int)value);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else {
            // A reason text is attached only for the set-suspend-update flow. Other flows get a
            // failure with no content.
            if (flow.runningFlow != null && flow.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS) {
                String reason;
                switch (status) {
                    case 0x01:
                        reason = "Please turn on Adaptive EQ.";
                        break;
                    case 0x02:
                        reason = "Please turn off ANC.";
                        break;
                    case 0x03:
                        reason = "Please check partner status.";
                        break;
                    case 0x04:
                        reason = "Please check feature enable status.";
                        break;
                    default:
                        reason = "unknown error";
                        break;
                }
                lorvevelBaseMsg.setMsgContent(reason);

            }
            updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        }
    }

    @Override
    public final void onIndexChanged(byte value) {
        logger5.d(logTag, "function = notifyShareModeState: " + ByteUtil.byteToString(value));

        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(value);
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        lorvevelBaseMsg.setMsgContent(shareModeInfo);
        // A share mode state that arrives with no flow running goes to the global result, so it
        // still reaches listeners.
        if (flow.runningFlow == null) {
            logger5.d(logTag, "error = mRunningFlow is null");
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        }

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);

    }

    // endregion
}
