/*
 * Adapts a generic earbud-control API to queues of device command stages. Each public request
 * method packs its arguments into a DeviceRequest and hands it to sdkManager.addFlow, and
 * executeRequest later turns the running request into stages on mmiManager or environmentManager,
 * or answers it from cached state. Replies come back through the two callback objects built in the
 * constructor. They update shared state such as ancSettings, agentIsRight, mIsPartnerExisting and
 * the gesture tables in KeyActionRegistry, then end the running request through updateResult or
 * push device-initiated changes through updateGlobalResult. For two-earbud requests the agent's
 * reply completes a request only when no partner is present; otherwise the partner's reply, queued
 * after the agent's, completes it.
 */
package app.device.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelLinkDeviceStatus;
import com.lorvevel.sdk.api.message.LorvevelLinkHistoryInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelDeviceOperationNotifyType;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lorvevel.listeners.AncCallback;
import lorvevel.listeners.AncManager;
import lorvevel.listeners.ListenerManager;
import anc.model.AdaptiveAncStatus;
import anc.model.AdaptiveCoefs;
import anc.model.EnvironmentInfo;
import anc.stage.EnvironmentDetectionInfoGet;
import bytes.ByteUtil;
import connection.ConnectionType;
import connection.ServiceUuids;
import device.DeviceRole2;
import gesture.GestureEntry;
import app.host.AbstractHost;
import connection.BleConnection;
import app.mmi.command.AncOnStage;
import app.mmi.command.CommonStage;
import app.mmi.command.FindMeStage;
import app.mmi.command.FwInfoCommand;
import app.mmi.command.FwInfoRelayCommand;
import app.mmi.command.GameModeCommand;
import app.mmi.command.KeyActionCommand;
import app.mmi.command.LinkHistoryCommand;
import app.mmi.command.MmiQueryStage;
import app.mmi.command.MmiStageMiscRequest;
import app.mmi.command.MmiStageNvRequest;
import app.mmi.command.MmiStageRelayRequest;
import app.mmi.command.MultiAiStage;
import app.mmi.command.NvKeyWriteCommand;
import app.mmi.command.PairingModeStateCommand;
import app.mmi.command.SetDeviceLinkCommand;
import app.mmi.command.SetPairingModeStateCommand;
import app.mmi.command.SetPairingTimeoutCommand;
import app.mmi.command.WriteNvKeyCommand;
import app.mmi3.ClassicNameTask;
import app.mmi3.MmiManager;
import app.mmi3.StageCallback;
import registry.KeyActionRegistry;

/**
 * Both callback objects and executeRequest read and write the fields below. The scalar flags are
 * volatile, so a write made in a callback is visible to whichever thread next runs a request
 * method or executeRequest.
 */
public final class Ab1562DeviceControl extends SdkBaseControl implements LorvevelDeviceControl {

    /**
     * Last share-mode state seen in onModuleStatus. SET_SHARE_MODE compares the requested mode
     * with it, cancels when they are equal, and uses it to pick the game-mode flag. It starts at
     * 0.
     */
    public volatile byte modeOfShare;
    /**
     * Last pairing-mode byte seen in onByteUpdate. SET_PAIRING_MODE_STATE compares the requested
     * int with it, so the byte is widened with its sign and a stored 0xFF compares as -1.
     */
    public volatile byte modeOfPariring;

    /**
     * Log tag, and also the key under which observer3 is registered with mmiManager's listener
     * manager and listener2 with environmentManager.
     */
    public final String toolTag = "AB1562DeviceControl";
    public final LorvevelLogger toolLogger = LorvevelLogger.getInstance();

    /**
     * Channel and behavior of the last find-me request the device acknowledged, copied in
     * OnRespSuccess. GET_FIND_MY_BUDS returns them without device traffic, and both read 0 until
     * the first acknowledgement.
     */
    public volatile int targetTmp = 0;
    public volatile int actionTmp = 0;

    /**
     * agentIsRight decides how two-sided readings (sealing, environment) map to right and left,
     * and which gesture ids are allowed without a partner. mIsPartnerExisting decides whether
     * partner stages are queued and which reply completes a request. It is copied into
     * sdkManager.isPartnerExisting wherever it changes.
     */
    public volatile boolean agentIsRight = false;
    public volatile boolean mIsPartnerExisting = false;

    /**
     * channelWebAI holds the AI index requested by SET_MULTI_AI_STATUS. contentWebAI holds the
     * index the agent reported in onTripleEvent, which the partner's value must match.
     */
    public volatile int channelWebAI = 0;
    public volatile int contentWebAI = 0;

    /**
     * Known link-history entries. The list stays null until onListUpdate builds it, and while it
     * is null onPacketEvent reports status changes without recording them.
     */
    public ArrayList<LorvevelLinkDeviceStatus> linkDeviceStatuses = null;

    /**
     * sdkManager owns the request queue, the running request (runningFlow), the lock taken in
     * updateResult, and the mirrored agent and partner flags.
     */
    public final LorvevelSdkManager sdkManager;
    /**
     * localDevice is the connector's own device object, so values set on it here are seen through
     * the connector too. It stands for the agent. partnerDevice is created in the constructor and
     * filled only from partner replies.
     */
    public final LorvevelDevice localDevice;
    public final LorvevelDevice partnerDevice;
    /**
     * Working copy of the ANC state. Replies write gains, the device filter code and raw data into
     * it, and SET_ANC_SETTINGS writes the request into it. Several replies send this same object
     * back as the result.
     */
    public final LorvevelAncSettings ancSettings;

    /**
     * mmiManager runs the MMI command stages and calls observer3. environmentManager runs the ANC
     * and environment-detection stages and calls listener2.
     */
    public final MmiManager mmiManager;
    public final AncManager environmentManager;

    /**
     * Builds both callback objects first, then sets the final fields and resolves the host for the
     * device's target address. It creates both managers on that host. The callbacks are registered
     * only at the end, after every field they read has been assigned.
     */
    public Ab1562DeviceControl(LorvevelSdkManager sdkManager, LorvevelConnector connector) {

        // Receives MMI replies and notifications. Handlers that answer a request check
        // sdkManager.runningFlow first and drop the data when nothing is running. Handlers for
        // device-initiated changes report through updateGlobalResult, whether or not a request
        // runs.
        StageCallback observer3 = new StageCallback() {
            // The side is recorded in this object and in sdkManager before the running-request
            // check, so the flag stays current even with no request running. Only the channel
            // assignment waits for a request: agent on the right gives local STEREO_RIGHT and
            // partner STEREO_LEFT, and the reverse otherwise.
            @Override
            public void onAgentFlag(boolean isAgentRight) {
                toolLogger.d(toolTag, "function = notifyAgentIsRight: " + isAgentRight);
                agentIsRight = isAgentRight;
                sdkManager.isAgentRight = isAgentRight;
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if (isAgentRight) {
                    localDevice.setChannel(AudioChannel.STEREO_RIGHT);
                    partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
                } else {
                    localDevice.setChannel(AudioChannel.STEREO_LEFT);
                    partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
                }
            }

            // Stores the string as the firmware version of the agent when the role byte equals
            // DeviceRole2.AGENT's id. Any other role byte is treated as the partner.
            @Override
            public void onDeviceName(byte role, String content) {
                toolLogger.d(toolTag, "function = notifyFwInfo, variable = role: " + role);
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if (role == DeviceRole2.AGENT.getId()) {
                    localDevice.setFirmwareVer(content);
                } else {
                    partnerDevice.setFirmwareVer(content);
                }
            }

            @Override
            public void onStageFinished() {
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }
            }

            // Acts only on sealing packets: type 0, first byte 1, exactly three bytes. Any other
            // packet is ignored and the request stays open. A type 0 packet with an empty array
            // throws at data3[0].
            @Override
            public void onDataPacket(byte type, byte[] data3) {
                toolLogger.d(toolTag, "function = notifyLeakageDetectionStatus");
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if (type == 0) {
                    byte b0 = data3[0];
                    if (b0 == 1 && data3.length == 3) {
                        LorvevelSealingInfo info = new LorvevelSealingInfo();
                        // Byte 1 is on the agent's side and byte 2 on the partner's. agentIsRight
                        // maps them to right and left. A zero byte reports 0 for that side.
                        if (agentIsRight) {
                            // The int cast keeps the byte's sign, so a raw 0xC8 is reported as
                            // -56.
                            info.setRightSealing(data3[1] != 0 ? (int) data3[1] : 0);
                            info.setLeftSealing(data3[2] != 0 ? (int) data3[2] : 0);
                        } else {
                            info.setLeftSealing(data3[1] != 0 ? (int) data3[1] : 0);
                            info.setRightSealing(data3[2] != 0 ? (int) data3[2] : 0);
                        }
                        LorvevelBaseMsg msg = new LorvevelBaseMsg();
                        msg.setMessageId(LorvevelMessageID.SEALING_STATUS);
                        msg.setMsgContent(info);
                        // This report ends the GET_SEALING_STATUS request started by the
                        // SetPairingTimeoutCommand stage in executeRequest.
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    }
                }
            }

            @Override
            public void onStageStarted() {
                toolLogger.d(toolTag, "function = notifySetVaIndex");
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

            }

            // Completes requests whose final stage has no data reply, matching the finished stage
            // by the simple name of its class. Renaming FindMeStage, FwInfoRelayCommand,
            // FwInfoCommand or NvKeyWriteCommand breaks the match and leaves those requests open.
            @Override
            public void OnRespSuccess(String stageName) {
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if (stageName.equals(FindMeStage.class.getSimpleName())) {
                    toolLogger.d(toolTag, "OnRespSuccess - MmiStageFindMe");

                    // Echoes the find-me request's channel and behavior as the result and keeps
                    // them in targetTmp and actionTmp. The int casts unbox the stored Integers and
                    // throw if either key is missing.
                    LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();

                    DeviceRequest runningFlow = sdkManager.runningFlow;
                    if(runningFlow != null) {
                        targetTmp = (int) runningFlow.extras.get("DEVICE_CHANNEL");
                        actionTmp = (int) sdkManager.runningFlow.extras.get("BEHAVIOR");
                        myBudsInfo.setTargetDeviceChannel(targetTmp);
                        myBudsInfo.setBehavior(actionTmp);
                    }

                    LorvevelMyBudsMsg msg = new LorvevelMyBudsMsg(myBudsInfo);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else if (!mIsPartnerExisting && stageName.equals(FwInfoRelayCommand.class.getSimpleName())) {
                    // With no partner, SET_DEVICE_NAME queues only the relay-name stage, so its
                    // success ends the request with the requested name as content.
                    toolLogger.d(toolTag, "OnRespSuccess - SetClassicDeviceName");

                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
                    DeviceRequest runningFlow = sdkManager.runningFlow;
                    if(runningFlow != null) {
                        msg.setMsgContent((String) runningFlow.extras.get("DEVICE_NAME"));
                    }
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else if (mIsPartnerExisting && stageName.equals(FwInfoCommand.class.getSimpleName())) {
                    // With a partner, FwInfoCommand is queued after the relay stage, so its
                    // success is the last one and completes SET_DEVICE_NAME.
                    toolLogger.d(toolTag, "OnRespSuccess - SetClassicDeviceNameRelay");

                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
                    DeviceRequest runningFlow = sdkManager.runningFlow;
                    if(runningFlow != null) {
                        msg.setMsgContent((String) runningFlow.extras.get("DEVICE_NAME"));
                    }
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else if (stageName.equals(NvKeyWriteCommand.class.getSimpleName())) {
                    // During SET_ANC_SETTINGS with saving on, this write's success completes the
                    // request with ancSettings as executeRequest updated it. With saving off,
                    // onDone completes it instead. Success during any other command reports
                    // nothing.
                    toolLogger.d(toolTag, "OnRespSuccess - MmiStage_WriteNV");
                    if (sdkManager.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_ANC_SETTINGS) {
                        LinkedList<LorvevelAncSettings> entries = new LinkedList<>();
                        entries.add(ancSettings);
                        LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(entries);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    }
                }
            }

            // Splits raw notifications by type value. Pairing-mode and link-status notifications
            // go through onByteUpdate and onPacketEvent, so they follow the same request-or-global
            // rule as command replies. Any exception is logged and the notification dropped, for
            // example a payload that is not a byte array or is shorter than two bytes.
            @Override
            public void onValueUpdate(int type, Object data2) {
                toolLogger.d(toolTag, "function = notifyUpdateDeviceData");

                try {
                    byte[] dataArray = (byte[]) data2;

                    if (type == LorvevelDeviceOperationNotifyType.NOTIFY_PAIRING_MODE_STATE.getValue()) {
                        onByteUpdate(dataArray[0]);

                    } else if (type == LorvevelDeviceOperationNotifyType.NOTIFY_DEVICE_LINK_STATUS.getValue()) {
                        // Byte 0 is the old status and byte 1 the new one. Bytes 2 to 7 are the
                        // 6-byte address and bytes 8 to 37 the 30-byte name. copyOfRange pads with
                        // zeros, so a 20-byte payload gives 12 real name bytes and 18 zeros, and
                        // the name is never null on this path.
                        onPacketEvent(dataArray[0], dataArray[1], Arrays.copyOfRange(dataArray, 2, 8), Arrays.copyOfRange(dataArray, 8, 38));

                    } else if (type == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
                        // Notifications with the unknown module id are wrapped with their raw
                        // bytes and handed to updateGlobalResult.
                        LorvevelBaseMsg msg = new LorvevelBaseMsg();
                        msg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
                        msg.setMsgContent((byte[]) data2);
                        updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);
                    }

                } catch (Exception e) {
                    toolLogger.e(e);
                }
            }

            // Device-initiated status values. Each recognised module id is reported through
            // updateGlobalResult whether or not a request runs. Unmatched module ids are ignored.
            @Override
            public void onIntPair(int module, int payload) {
                toolLogger.d(toolTag, "function = notifyUpdateDeviceStatus");

                if (module == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
                    // The payload is a device filter code. Code 9, for example, becomes
                    // PassThrough1's ordinal, so the pass-through gain is reported. Only
                    // ancSettings' filter code changes here; the pushed object is a new one
                    // carrying just the UI filter and its gain.
                    ancSettings.setAncPassthruFilter(payload);

                    int ancPassthruFilter = toUiAncFilterOrdinal(Ab1562DeviceControl.this);

                    LinkedList<LorvevelAncSettings> entries = new LinkedList<>();
                    LorvevelAncSettings settings = new LorvevelAncSettings();
                    settings.setFilter(ancPassthruFilter);
                    if (ancPassthruFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()
                            || ancPassthruFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()
                            || ancPassthruFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()
                            || ancPassthruFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                        settings.setGain(ancSettings.getAncGain());
                    } else if (ancPassthruFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal()
                            || ancPassthruFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal()
                            || ancPassthruFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()) {
                        // The pass-through ordinals report the stored pass-through gain, and the
                        // ANC ordinals above report the stored ANC gain.
                        settings.setGain(ancSettings.getPassthruGain());
                    } else {
                        // Ordinals outside the ANC and pass-through groups report gain 0.0.
                        settings.setGain(0.0);
                    }

                    entries.add(settings);
                    LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(entries);
                    updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else if (module == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
                    // Each of the three battery notifications fills one level and sets the other
                    // two to -1. For example, a partner notification of 80 gives master -1, slave
                    // 80 and box -1.
                    LorvevelBatteryInfo info = new LorvevelBatteryInfo();
                    info.setMasterLevel(payload);
                    info.setSlaveLevel(-1);
                    info.setBoxLevel(-1);

                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                    msg.setMsgContent(info);
                    updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else if (module == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
                    LorvevelBatteryInfo info = new LorvevelBatteryInfo();
                    info.setMasterLevel(-1);
                    info.setSlaveLevel(payload);
                    info.setBoxLevel(-1);

                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                    msg.setMsgContent(info);
                    updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else if (module == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
                    LorvevelBatteryInfo info = new LorvevelBatteryInfo();
                    info.setMasterLevel(-1);
                    info.setSlaveLevel(-1);
                    info.setBoxLevel(payload);

                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                    msg.setMsgContent(info);
                    updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else if (module == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
                    // The pushed TWS_STATUS makes updateGlobalResult set mIsPartnerExisting from
                    // payload != 0 before anything else here runs. A GET_TWS_CONNECT_STATUS
                    // request with no listener is then added to confirm it. A payload of exactly 1
                    // also asks the connector to check the device role.
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.TWS_STATUS);
                    msg.setMsgContent(payload != 0);
                    updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);

                    getTwsConnectStatus(null);
                    if (payload == 1) {
                        sdkManager.connector.checkDeviceRole();
                    }

                } else if (module == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
                    // The touch state is passed on as the raw int.
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
                    msg.setMsgContent(payload);
                    updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            @Override
            public void onComplete() {
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }
            }

            // Auto-pause reply. This handler does not check for a running request; with none
            // running, updateResult starts no result task and only advances the queue.
            @Override
            public void onByteEvent(byte result) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);

                // 0xFF marks a failed read
                if (result == (byte) 0xFF) {
                    // The failure result carries the message id but no content.
                    updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
                } else {
                    // Any byte other than 0 and 0xFF reports true; 0 reports false.
                    msg.setMsgContent(result != 0);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            // Keeps the raw ANC bytes in ancSettings; nothing is reported here.
            @Override
            public void onBytesReceived(byte[] data0) {
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }
                ancSettings.setAncData(data0);
            }

            // Result of writing the gesture table. It acts only during SET_GESTURE_STATUS or
            // RESET_GESTURE_STATUS. An agent reply finishes the request only without a partner. A
            // partner reply always finishes it, and any other role byte never does.
            @Override
            public void onFlagAndId(boolean status, byte role) {
                toolLogger.d(toolTag, "function = notifyReloadNv");

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if (sdkManager.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_GESTURE_STATUS || sdkManager.runningFlow.command == LorvevelSdkManager.FlowCommand.RESET_GESTURE_STATUS) {
                    toolLogger.d(toolTag, "notifyReloadNv: SetGestureInfo status= " + status + ", role= " + role);

                    // Only the last responding earbud completes the flow
                    boolean isLastRole;
                    if (role == DeviceRole2.AGENT.getId()) {
                        isLastRole = !mIsPartnerExisting;
                    } else {
                        isLastRole = role == DeviceRole2.PARTNER.getId();
                    }

                    if (isLastRole) {
                        if (status == true) {
                            // Adopts the pending table as current by reference. Both registry
                            // fields then name one list until either is reassigned, and the result
                            // lists those pending entries.
                            KeyActionRegistry.currentGestures = KeyActionRegistry.pendingGestures;

                            LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(Ab1562DeviceControl.this, KeyActionRegistry.pendingGestures));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        } else {
                            String errorMsg = "SetGestureInfo has wrong status =" + status;
                            toolLogger.d(toolTag, "notifySetGestureInfo: " + errorMsg);
                            // A false status from the earbud that finishes the request fails it
                            // with this text.
                            failFlow(sdkManager.runningFlow, errorMsg);
                        }
                    }
                }
            }

            // ANC reply. The gain arrives in hundredths, so -350 is stored as -3.5. The filter
            // byte is stored as the device code, not a UI ordinal. onShortUpdate derives its
            // filter from this code, so this reply must come first for that result to show the
            // current filter.
            @Override
            public void onIdAndCode(byte filter, short dB) {
                toolLogger.d(toolTag, "function = notifyAncStatus");

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                ancSettings.setAncGain((double) dB / (double) 100);
                ancSettings.setAncPassthruFilter(filter);
            }

            // Answers GET_GESTURE_STATUS from KeyActionRegistry.currentGestures and ignores other
            // commands. The agent answers alone only when no partner exists; otherwise the
            // partner's reply answers.
            @Override
            public void onStatusByte(byte role) {
                toolLogger.d(toolTag, "function = notifyGetKeyMap");

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if (sdkManager.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_GESTURE_STATUS) {
                    boolean isSuccess = false;
                    if (role == DeviceRole2.AGENT.getId()) {
                        isSuccess = true;
                        if (mIsPartnerExisting) {
                            isSuccess = false;
                        }
                    } else if (role == DeviceRole2.PARTNER.getId()) {
                        isSuccess = true;
                    }

                    // Unboxes the requested id. It is 0xFF for all, 0xFE for even ids, 0xFD for
                    // odd ids, or a single gesture id. The request must carry GESTURE, or this
                    // throws.
                    int gestureId = (int) sdkManager.runningFlow.extras.get("GESTURE");
                    ArrayList<GestureEntry> gesturesInfoGot = new ArrayList<>();
                    // 0xFF returns the whole current table, even when it is empty; there is no
                    // failure case for it.
                    if (gestureId == 0xFF) {
                        if (isSuccess) {

                            toolLogger.d(toolTag, "GetGestureInfo: return all gesture info = " + gestureListToString(KeyActionRegistry.currentGestures));

                            LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(Ab1562DeviceControl.this, KeyActionRegistry.currentGestures));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        }
                    } else if (gestureId == 0xFE || gestureId == 0xFD) {

                        // Returns copies of the matching entries, not the registry objects. For
                        // example, current <2,5> <3,7> <4,1> with 0xFE gives ids 2 and 4, and with
                        // 0xFD gives 3. No match fails the request.
                        if (isSuccess) {
                            int checkOddOrEven = gestureId == 0xFE ? 0 : 1;
                            for (GestureEntry pair : KeyActionRegistry.currentGestures) {
                                if (pair.gestureId % 2 == checkOddOrEven) {
                                    GestureEntry gesturePair = new GestureEntry();
                                    gesturePair.gestureId = pair.gestureId;
                                    gesturePair.actionId = pair.actionId;
                                    gesturesInfoGot.add(gesturePair);
                                }
                            }
                            if (gesturesInfoGot.size() > 0) {

                                toolLogger.d(toolTag, "GetGestureInfo: total gesture info = " + gestureListToString(KeyActionRegistry.currentGestures));
                                toolLogger.d(toolTag, "GetGestureInfo: returned gesture info = " + gestureListToString(gesturesInfoGot));

                                LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(Ab1562DeviceControl.this, gesturesInfoGot));
                                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

                            } else {
                                toolLogger.d(toolTag, "notifyGetGestureInfo: It can't get corresponding gesture action id.");
                                failFlow(sdkManager.runningFlow, "It can't get corresponding gesture action id.");
                            }
                        }
                    } else {
                        // The first entry with that exact id is returned. For example, 3 in <2,5>
                        // <3,7> gives <3,7>, while 6 finds nothing and fails the request.
                        if (isSuccess) {
                            boolean isMatch = false;
                            for (GestureEntry pair : KeyActionRegistry.currentGestures) {
                                if (pair.gestureId == gestureId) {
                                    GestureEntry gesturePair = new GestureEntry();
                                    gesturePair.gestureId = pair.gestureId;
                                    gesturePair.actionId = pair.actionId;
                                    isMatch = true;
                                    gesturesInfoGot.add(gesturePair);
                                    break;
                                }
                            }
                            if (isMatch) {

                                toolLogger.d(toolTag, "GetGestureInfo: total gesture info = " + gestureListToString(KeyActionRegistry.currentGestures));
                                toolLogger.d(toolTag, "GetGestureInfo: returned gesture info = " + gestureListToString(gesturesInfoGot));

                                LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(Ab1562DeviceControl.this, gesturesInfoGot));
                                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                            } else {
                                toolLogger.d(toolTag, "notifyGetGestureInfo: It can't get corresponding gesture action id.");
                                failFlow(sdkManager.runningFlow, "It can't get corresponding gesture action id.");
                            }
                        }
                    }
                }
            }

            // The state is stored before the running-request check, so SET_SHARE_MODE always
            // compares against the newest value. It is reported to the running request, or pushed
            // globally when none runs.
            @Override
            public void onModuleStatus(byte role) {
                toolLogger.d(toolTag, "function = notifyShareModeState: state: " + role);

                modeOfShare = role;
                LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(role);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
                msg.setMsgContent(shareModeInfo);

                if (sdkManager.runningFlow == null) {   //Report Share Mode state from device
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else {
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            // Vendor and product id per role; the product id is also stored as the MID. An agent
            // reply completes the request only without a partner, reporting the local device
            // alone. Any other role completes it with both devices. This handler does not check
            // for a running request.
            @Override
            public void onNamedEvent(byte role, String vendorId, String productId) {
                toolLogger.d(toolTag, "function = notifyFwInfo, variable = role: " + role);

                if (role == DeviceRole2.AGENT.getId()) {
                    localDevice.setDeviceVid(vendorId);
                    localDevice.setDevicePid(productId);
                    localDevice.setDeviceMid(productId);

                    if (mIsPartnerExisting == false){
                        LinkedList<LorvevelDevice> entries = new LinkedList<>();
                        entries.add(localDevice);
                        LorvevelDeviceInfoMsg msg = new LorvevelDeviceInfoMsg(entries);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    }

                } else {
                    // A non-agent role byte is treated as the partner, the same rule onDeviceName
                    // uses.
                    partnerDevice.setDeviceVid(vendorId);
                    partnerDevice.setDevicePid(productId);
                    partnerDevice.setDeviceMid(productId);

                    LinkedList<LorvevelDevice> entries = new LinkedList<>();
                    entries.add(localDevice);
                    entries.add(partnerDevice);
                    LorvevelDeviceInfoMsg msg = new LorvevelDeviceInfoMsg(entries);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            // Partner presence is stored and copied into sdkManager before the running-request
            // check, so it is kept even with no request running. Only a running
            // GET_TWS_CONNECT_STATUS is answered with it.
            @Override
            public void onStateChange(boolean isPartnerExisting) {
                toolLogger.d(toolTag, "function = notifyPartnerIsExisting");

                mIsPartnerExisting = isPartnerExisting;
                sdkManager.isPartnerExisting = mIsPartnerExisting;

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if(sdkManager.runningFlow != null) {
                    if (sdkManager.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_TWS_CONNECT_STATUS) {
                        LorvevelBaseMsg msg = new LorvevelBaseMsg();
                        msg.setMessageId(LorvevelMessageID.TWS_STATUS);
                        msg.setMsgContent(mIsPartnerExisting);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    }
                }
            }

            // Any non-zero status fails SET_SHARE_MODE and shows the status in hex, e.g. "0x03"
            // style text from ByteUtil. A status of 0 reports STATE_SET_SUCCESS rather than the
            // new mode.
            @Override
            public void onModuleChanged(byte result) { //This is for command: SetShareMode
                toolLogger.d(toolTag, "function = notifySetShareModeStatus: " + result);

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if (result != 0) {
                    failFlow(sdkManager.runningFlow, "Failed to set share mode: status= " + ByteUtil.byteToHex(result));
                } else {
                    LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
                    msg.setMsgContent(shareModeInfo);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            // Completes SET_ANC_SETTINGS only when saving is off; with saving on, the NV write's
            // success in OnRespSuccess reports instead. The two paths are split by ancSettings'
            // save flag, which executeRequest sets.
            @Override
            public void onDone() {
                toolLogger.d(toolTag, "function = notifySetAncPassThruGain");

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if (!ancSettings.getSaveOrNot()) {
                    LinkedList<LorvevelAncSettings> entries = new LinkedList<>();
                    entries.add(ancSettings);
                    LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(entries);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            // AI index reply per role. Agent success without a partner completes at once. Agent
            // failure is only logged and the request stays open. The agent's index is kept in
            // contentWebAI, and the partner must report the same value: agent 2 with partner 2
            // reports 2, while agent 2 with partner 1 fails.
            @Override
            public void onTripleEvent(byte role, boolean successful, byte payload) {
                toolLogger.d(toolTag, "function = notifyGetVaIndex");

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if (role == DeviceRole2.AGENT.getId()) {
                    if (!successful) {
                        toolLogger.d(toolTag, "notifyGetVaIndex: Agent doesn't exist AI setting.");

                    } else {
                        if (!mIsPartnerExisting) {
                            LorvevelBaseMsg msg = new LorvevelBaseMsg();
                            msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                            msg.setMsgContent((int) payload);
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        }
                        contentWebAI = payload;
                    }

                } else if (role == DeviceRole2.PARTNER.getId()) {
                    if (!successful) {
                        toolLogger.d(toolTag, "notifyGetVaIndex: Partner doesn't exist AI setting.");
                        failFlow(sdkManager.runningFlow, "Partner doesn't exist AI setting.");

                    } else {
                        if (payload == contentWebAI) {
                            LorvevelBaseMsg msg = new LorvevelBaseMsg();
                            msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                            msg.setMsgContent((int) payload);
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        } else {
                            toolLogger.d(toolTag, "notifyGetVaIndex: " + "Agent and Partner have the different AI setting.");
                            failFlow(sdkManager.runningFlow, "Agent and Partner have the different AI setting.");
                        }
                    }
                }
            }

            // A stage timed out. The running request ends with STATUS_TIMEOUT and a message
            // carrying its own message id and its command name, e.g. "TIMEOUT: GET_BATTERY_INFO".
            @Override
            public void onResponseTimeout() {
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                LorvevelBaseMsg msg = null;
                if (sdkManager.runningFlow != null) {
                    toolLogger.d(toolTag, "onResponseTimeout: " + sdkManager.runningFlow.command);
                    msg = new LorvevelBaseMsg();
                    msg.setMessageId(sdkManager.runningFlow.messageId);
                    msg.setMsgContent("TIMEOUT: " + sdkManager.runningFlow.command);
                }
                updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
            }

            // The stage queue stopped; the running request fails with "FAIL: " plus the given
            // reason.
            @Override
            public void onStopped(String message) {
                toolLogger.d(toolTag, "onStopped: " + message);
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                LorvevelBaseMsg msg = null;
                if (sdkManager.runningFlow != null) {
                    toolLogger.d(toolTag, "onStopped: " + sdkManager.runningFlow.command);
                    msg = new LorvevelBaseMsg();
                    msg.setMessageId(sdkManager.runningFlow.messageId);
                    msg.setMsgContent("FAIL: " + message);
                }
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }

            // Link-status change for one address. A known address has its stored record's statuses
            // updated in place, and the stored name is reused when none arrives. An unknown
            // address is reported as given and appended if the list exists. The result goes to the
            // running request, or is pushed globally when none runs.
            @Override
            public void onPacketEvent(byte oldStatus, byte newStatus, byte[] address, byte[] name) {
                toolLogger.d(toolTag, "function = notifyLinkDeviceStatus: oldStatus: " + ByteUtil.byteToHex(oldStatus) + "; newStatus: " + ByteUtil.byteToHex(newStatus));

                LorvevelLinkDeviceStatus entry = null;
                if (linkDeviceStatuses != null) {
                    for (int i = 0; i < linkDeviceStatuses.size(); i++) {
                        LorvevelLinkDeviceStatus record = linkDeviceStatuses.get(i);
                        // Addresses are matched by content, so a fresh array with the same six
                        // bytes finds the record.
                        if (Arrays.equals(record.getAddress(), address)) {
                            if (name == null) {
                                entry = new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, linkDeviceStatuses.get(i).getName());
                            } else {
                                entry = new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, name);
                            }
                            record.setOldStatus(oldStatus);
                            record.setNewStatus(newStatus);
                            break;
                        }
                    }
                }
                if (entry == null) {
                    entry = new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, name);
                    if (linkDeviceStatuses != null) {
                        // A separate object is stored from the one reported, so later in-place
                        // updates of the stored record do not change this result.
                        linkDeviceStatuses.add(new LorvevelLinkDeviceStatus(oldStatus, newStatus, address, name));
                    }
                }

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.LINK_DEVICE_STATUS);
                msg.setMsgContent(entry);

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else {
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            // Game-mode query. The device value is shifted up by one, so 0 reports 1 and 1 reports
            // 2, the same scale SET_SMART_SWITCH_STATUS accepts.
            @Override
            public void onQuery(byte mode) {
                toolLogger.d(toolTag, "function = notifyGameModeState");

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
                msg.setMsgContent(mode + 1);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            // Battery reply, with role in mode and level in result. The level is stored on the
            // matching device first. When this reply is the finishing one, GET_BATTERY_INFO gets
            // both stored levels. Without a partner the slave level is whatever partnerDevice last
            // held.
            @Override
            public void onPairStatus(byte mode, byte result) {
                toolLogger.d(toolTag, "function = OnBattery, variable = role: " + mode + "; level: " + result);

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                boolean isSuccess = false;
                if (mode == DeviceRole2.AGENT.getId()) {
                    isSuccess = true;
                    if (mIsPartnerExisting) {
                        isSuccess = false;
                    }
                } else if (mode == DeviceRole2.PARTNER.getId()) {
                    isSuccess = true;
                }

                // Any non-agent role byte stores the level on the partner, even one that the
                // success check above does not accept.
                if (mode == DeviceRole2.AGENT.getId()) {
                    localDevice.setBatteryInfo(result);
                } else {
                    partnerDevice.setBatteryInfo(result);
                }

                if (isSuccess) {
                    if (sdkManager.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_BATTERY_INFO) {
                        LorvevelBatteryInfo info = new LorvevelBatteryInfo();
                        info.setMasterLevel(localDevice.getBatteryInfo());
                        info.setSlaveLevel(partnerDevice.getBatteryInfo());
                        LorvevelBaseMsg msg = new LorvevelBaseMsg();
                        msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                        msg.setMsgContent(info);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    }
                }
            }

            // Game-mode change acknowledged: true reports 2 and false reports 1, the scale onQuery
            // uses.
            @Override
            public void onEnabledChanged(boolean currentState) {
                toolLogger.d(toolTag, "onGameModeStateChanged");

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
                msg.setMsgContent(currentState == true ? 2 : 1);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            @Override
            public void onTick() {
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }
            }

            // Link-history reply. It replaces linkDeviceStatuses with one entry per record, and
            // from then on onPacketEvent can update known addresses. Byte 0 is the status, used as
            // both old and new. Bytes 1 to 6 are the address and bytes 7 to 36 the name; shorter
            // records are zero-padded.
            @Override
            public void onListUpdate(int count, LinkedList data1) {
                toolLogger.d(toolTag, "function = notifyLinkHistory: count: " + count);

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                linkDeviceStatuses = new ArrayList<>();
                // The raw list is cast element by element, so a non-byte-array element throws
                // ClassCastException here.
                for (byte[] data2 : (LinkedList<byte[]>) data1) {
                    byte payload = data2[0];
                    byte[] address = Arrays.copyOfRange(data2, 1, 7); //6 bytes
                    byte[] name = Arrays.copyOfRange(data2, 7, 37); //30 bytes
                    LorvevelLinkDeviceStatus entry = new LorvevelLinkDeviceStatus(payload, payload, address, name);
                    linkDeviceStatuses.add(entry);
                }

                LorvevelLinkHistoryInfo linkHistoryInfo = new LorvevelLinkHistoryInfo(linkDeviceStatuses);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.LINK_HISTORY);
                msg.setMsgContent(linkHistoryInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            // Completes SET_ANC_SETTINGS with ancSettings when the requested UI filter ordinal is
            // 0; for other filters this reply reports nothing. The extras must hold
            // ANC_PASSTHRU_FILTER, or the unboxing throws.
            @Override
            public void onReset() {
                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                int ancPassthruFilter = (Integer) sdkManager.runningFlow.extras.get("ANC_PASSTHRU_FILTER");
                if (ancPassthruFilter == 0) {
                    LinkedList<LorvevelAncSettings> entries = new LinkedList<>();
                    entries.add(ancSettings);
                    LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(entries);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            // Raw reply to SEND_CUSTOM_CMD, returned unchanged as the result. No running-request
            // check is made here.
            @Override
            public void onBytesUpdate(byte[] data) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
                msg.setMsgContent(data);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            // Device name per role. An empty name is stored only when flagged as the default, so
            // an empty non-default reply keeps the earlier name. Nothing is reported here.
            @Override
            public void onNamedFlag(byte role, boolean isDefault, String deviceName) {
                toolLogger.d(toolTag, "function = notifyDeviceName, variable = role: " + role + "; deviceName: " + deviceName + "; isDefault: " + isDefault);

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                if (deviceName.length() != 0 || isDefault) {
                    if (role == DeviceRole2.AGENT.getId()) {
                        localDevice.setDeviceName(deviceName);
                    } else {
                        partnerDevice.setDeviceName(deviceName);
                    }
                }
            }

            // Pairing-mode state from a command reply or from onValueUpdate. It is always stored
            // in modeOfPariring, then reported to the running request, or pushed globally when
            // none runs.
            @Override
            public void onByteUpdate(byte status) {
                toolLogger.d(toolTag, "function = notifyPairingModeState: state: " + status);

                modeOfPariring = status;
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.PAIRING_MODE_STATE);
                msg.setMsgContent(modeOfPariring);

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);

                } else {
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            // Pass-through gain in hundredths, so 250 becomes 2.5. The UI filter comes from the
            // device code onIdAndCode stored, and queryGain picks the gain for that filter. Filter
            // and gain are written back into ancSettings, which then completes the request.
            @Override
            public void onShortUpdate(short dB) {
                toolLogger.d(toolTag, "function = notifyGetPassThruGain");

                if (sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                ancSettings.setPassthruGain((double) dB / (double) 100);

                int uiAncFilter = toUiAncFilterOrdinal(Ab1562DeviceControl.this);
                double passthruGain = ancSettings.queryGain(uiAncFilter);
                ancSettings.setFilter(uiAncFilter);
                ancSettings.setGain(passthruGain);

                LinkedList<LorvevelAncSettings> entries = new LinkedList<>();
                entries.add(ancSettings);
                LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(entries);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        };

        // Receives environmentManager's callbacks. Only environment results, stops and timeouts
        // are handled; the remaining methods have empty bodies.
        AncCallback listener2 = new AncCallback() {
            @Override
            public void onDataArray(byte arg, byte[] payload) {
            }

            @Override
            public void onRefresh() {
            }

            @Override
            public void onDeviceData(DeviceRole2 role, byte type, byte[] data) {
            }

            @Override
            public void onStatusChanged(byte status, byte mode) {
            }

            // Completes GET_ENVIRONMENT_DETECTION_INFO only. During any other request, or with
            // none running, the info is dropped here.
            @Override
            public void onInfoUpdated(EnvironmentInfo status) {
                toolLogger.d(toolTag, "function = notifyEnvironmentDetectionInfo");

                DeviceRequest runningFlow = sdkManager.runningFlow;
                if (runningFlow != null && runningFlow.command == LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                    // The agent and partner values are swapped by agentIsRight, as in the sealing
                    // report, so argument order follows right and left.
                    msg.setMsgContent(agentIsRight ? new LorvevelEnvironmentDetectionInfo(status.sensorStatus, status.temperatureInt, status.temperatureFraction, status.windVelocity, status.measurement)
                            : new LorvevelEnvironmentDetectionInfo(status.sensorStatus, status.temperatureInt, status.temperatureFraction, status.measurement, status.windVelocity));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            @Override
            public void onSettingChanged(byte arg1, byte arg2) {
            }

            // Environment info pushed by the device is sent globally whether or not a request
            // runs. It uses the same right-left ordering as onInfoUpdated.
            @Override
            public void onValueChanged(int property, Object payload) {
                if (property == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()) {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                    EnvironmentInfo info = (EnvironmentInfo) payload;
                    msg.setMsgContent(agentIsRight ? new LorvevelEnvironmentDetectionInfo(info.sensorStatus, info.temperatureInt, info.temperatureFraction, info.windVelocity, info.measurement)
                            : new LorvevelEnvironmentDetectionInfo(info.sensorStatus, info.temperatureInt, info.temperatureFraction, info.measurement, info.windVelocity));
                    updateGlobalResult(Ab1562DeviceControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            @Override
            public void onModeChanged(byte arg1, byte arg2) {
            }

            @Override
            public void onParamUpdated(byte arg, byte data) {
            }

            // Status from the environment stages. For the status get and set requests, 0 reports
            // the payload as the state; any other value fails with getEnvironmentErrorText. For
            // the info request only failures end it here, and success arrives through
            // onInfoUpdated.
            @Override
            public void onFlagUpdated(byte result, byte payload) {
                if(sdkManager.runningFlow != null) {
                    if (sdkManager.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS
                            || sdkManager.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS) {
                        LorvevelBaseMsg msg = new LorvevelBaseMsg();
                        msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
                        if (result == 0) {
                            msg.setMsgContent((int) payload);
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        } else {
                            // For example, result 4 fails the request with "Please turn off
                            // PassThrough.".
                            msg.setMsgContent(getEnvironmentErrorText(Ab1562DeviceControl.this, result));
                            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
                        }
                    } else if (sdkManager.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
                        LorvevelBaseMsg msg = new LorvevelBaseMsg();
                        msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                        if (result != 0) {
                            msg.setMsgContent(getEnvironmentErrorText(Ab1562DeviceControl.this, result));
                            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
                        }
                    }
                }
            }

            @Override
            public void onCleared() {
            }

            @Override
            public void onFeatureUpdated(byte feature, AdaptiveAncStatus status) {
            }

            @Override
            public void onPartnerChanged(AdaptiveCoefs partnerCoef) {
            }

            @Override
            public void onStatusByte3(byte mask, byte currentFeatures, byte newFeatures) {
            }

            @Override
            public void onLevelChanged(byte padding, short dB) {
            }

            @Override
            public void onIntPair(int key, int value) {
            }

            @Override
            public void onNotifyReceived(byte arg, byte payload) {
            }

            @Override
            public void onDeviceFlag(DeviceRole2 role, byte payload) {
            }

            @Override
            public void onDeviceEvent(DeviceRole2 role, byte status) {
            }

            // Same handling as observer3's onStopped: the running request fails with the reason.
            @Override
            public void onStopped(String reason) {
                toolLogger.d(toolTag, "onStopped: " + reason);
                if(sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                LorvevelBaseMsg msg = null;
                if(sdkManager.runningFlow != null) {
                    toolLogger.d(toolTag, "onStopped: " + sdkManager.runningFlow.command);
                    msg = new LorvevelBaseMsg();
                    msg.setMessageId(sdkManager.runningFlow.messageId);
                    msg.setMsgContent("FAIL: " + reason);
                }
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }

            @Override
            public void OnRespSuccess(String stageName) {
                if(sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }
            }

            @Override
            public void onResponseSuccess() {
            }

            // Same handling as observer3's timeout: the running request ends with STATUS_TIMEOUT.
            @Override
            public void onResponseTimeout() {
                if(sdkManager.runningFlow == null) {
                    toolLogger.d(toolTag, "state = mRunningFlow is null");
                    return;
                }

                LorvevelBaseMsg msg = null;
                if(sdkManager.runningFlow != null) {
                    toolLogger.d(toolTag, "onResponseTimeout: " + sdkManager.runningFlow.command);
                    msg = new LorvevelBaseMsg();
                    msg.setMessageId(sdkManager.runningFlow.messageId);
                    msg.setMsgContent("TIMEOUT: " + sdkManager.runningFlow.command);
                }
                updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
            }
        };

        this.sdkManager = sdkManager;
        this.localDevice = connector.device;
        String targetAddress = localDevice.getTargetAddr();
        // The host for the agent's target address backs both managers created below.
        AbstractHost registry = connector.linker.getHost(targetAddress);

        // The partner starts empty apart from the protocol copied from the agent.
        partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(localDevice.getPreferredProtocol());
        ancSettings = new LorvevelAncSettings();

        // Connection parameters are resolved here but not kept
        if (localDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || localDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            localDevice.getTargetAddr();
            ConnectionType connectionType = ConnectionType.SPP;
            BleConnection.ConnectionMode connectionMode = BleConnection.ConnectionMode.AUTO;
            UUID writeUuid = ServiceUuids.SERVICE_UUID;
            UUID notifyUuid = ServiceUuids.SERVICE_UUID;
            UUID connectUuid = ServiceUuids.SERVICE_UUID;
            localDevice.getRelatedDeviceMAC();
        } else {
            localDevice.getTargetAddr();
            ConnectionType connectionType = ConnectionType.SPP;
            UUID serviceUuid = ServiceUuids.SERVICE_UUID;
        }

        // The observer is registered under toolTag. The check and the put run while holding
        // listenerManager's monitor, so they act as one step against other code that locks the
        // same object.
        mmiManager = new MmiManager(registry);
        ListenerManager listenerManager = mmiManager.mmiController;
        synchronized (listenerManager) {
            if (!listenerManager.listeners.contains(toolTag)) {
                listenerManager.listeners.put(toolTag, observer3);
            }
        }
        mmiManager.stopOnFail = true;

        // listener2 is added under the same toolTag key as observer3.
        environmentManager = new AncManager(registry);
        environmentManager.addListener(toolTag, listener2);
        environmentManager.mStopOnFail = true;
    }

    @Override
    public MmiManager getLorvevelMmiMgr() {
        return mmiManager;
    }

    /**
     * Maps the device filter code stored in ancSettings to a UI_ANC_FILTER ordinal. Code 0 gives
     * OFF, 1 to 4 give ANC1 to ANC4, 9 to 11 give PassThrough1 to PassThrough3, and any other code
     * gives 0. SET_ANC_SETTINGS applies the reverse, so PassThrough2 becomes code 10 and maps back
     * to PassThrough2.
     */
    public static int toUiAncFilterOrdinal(Ab1562DeviceControl control) {
        int ancPassthruFilter;
        switch (control.ancSettings.getAncPassthruFilter()) {
            case 0:
                ancPassthruFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;
            case 1:
                ancPassthruFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;
            case 2:
                ancPassthruFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;
            case 3:
                ancPassthruFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;
            case 4:
                ancPassthruFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;
            case 9:
                ancPassthruFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case 10:
                ancPassthruFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case 11:
                ancPassthruFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                break;
            default:
                ancPassthruFilter = 0;
                break;
        }
        return ancPassthruFilter;
    }

    // Begin Method IMMI command list
    @Override
    public void getNvkeyInfo(boolean useLibrary, short id, LorvevelDeviceListener listener) {
        // This method and the other "Not Support" methods log an error and return without adding a
        // request. Their listener is never called.
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void setNvkeyInfo(LorvevelNvkeyInfo lorvevelNvkeyInfo, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }
    // End Method IMMI command list

    // Begin Method Device Control
    @Override
    public void getDeviceInfo(LorvevelDeviceListener listener) {
        // Request methods only add a DeviceRequest, with its command, result message id, optional
        // extras and listener, to sdkManager. executeRequest below turns it into device stages.
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener);
        sdkManager.addFlow(deviceControl);
    }

    @Override
    public void setDeviceName(String name, LorvevelDeviceListener listener) {
        HashMap<String, Object> reqObj = new HashMap<>();
        // The name travels in the extras under DEVICE_NAME; executeRequest and OnRespSuccess both
        // read it from there.
        reqObj.put("DEVICE_NAME", name);
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, reqObj, listener);
        this.sdkManager.addFlow(deviceControl);
    }

    @Override
    public void getBatteryInfo(LorvevelDeviceListener deviceControlListener) {
        // Completed in onPairStatus when the finishing earbud's level arrives.
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, deviceControlListener);
        this.sdkManager.addFlow(deviceControl);
    }

    @Override
    public void getRunningOTAInfo(LorvevelDeviceListener listener) {
        // Answered from sdkManager.fotaStatus without device traffic; see executeRequest.
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        this.sdkManager.addFlow(deviceControl);
    }

    @Override
    public void getAudioFeatureCapability(LorvevelDeviceListener deviceControlListener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }
    // End Method Device Control

    // Begin Method TWS (True Wireless Stereo) Device Control
    @Override
    public void getTwsConnectStatus(LorvevelDeviceListener deviceControlListener) {
        // Also called with a null listener from onIntPair when the device reports a TWS state
        // change.
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, deviceControlListener);
        this.sdkManager.addFlow(deviceControl);
    }

    @Override
    public void getDynamicLRStatus(LorvevelDeviceListener listener) {
        String message = "error = Not Support";
        toolLogger.e(toolTag, message);
    }
    // End Method TWS (True Wireless Stereo) Device Control

    // Begin Method DSP Control
    @Override
    public void suspendDsp(boolean isSuspend, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void resumeDsp(boolean isResume, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }
    // End Method DSP Control

    // Begin Method ANC Functionality
    @Override
    public void getAncSetting(LorvevelDeviceListener listener) {
        toolLogger.d(toolTag, "function = getAncSetting-begin");

        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, listener);
        this.sdkManager.addFlow(deviceControl);

        toolLogger.d(toolTag, "function = getAncSetting-end");
    }

    @Override
    public void setAncSetting(LorvevelAncSettings lorvevelAncSettings, boolean save, LorvevelDeviceListener listener) {
        toolLogger.d(toolTag, "function = setAncSetting-begin");

        HashMap<String, Object> reqObj = new HashMap<>();
        // Only the UI filter ordinal, the gain, the save flag and the ANC mode are carried.
        // executeRequest derives the device filter code from the ordinal.
        reqObj.put("ANC_PASSTHRU_FILTER", lorvevelAncSettings.getFilter());
        reqObj.put("ANC_PASSTHRU_GAIN", lorvevelAncSettings.getGain());
        reqObj.put("ANC_SAVE_OR_NOT", save);
        reqObj.put("ANC_FILTER_MODE", lorvevelAncSettings.getAncMode());
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, reqObj, listener);
        this.sdkManager.addFlow(deviceControl);

        toolLogger.d(toolTag, "function = setAncSetting-end");
    }

    @Override
    public void setPureAncGain(double gain, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getAdaptiveEqDetectionRuntimeStatus(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getAdaptiveEqDetectionStatus(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void setAdaptiveEqDetectionStatus(int status, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getAdaptiveEqInfo(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void setAdaptiveEqOutOfEarDetectionStatus(int status, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void setAdaptiveEqSuspendedUpdateStatus(int status, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getEarCanalCompensationStatus(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo info, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void restoreAncUserTriggerCoef(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings lorvevelAncUserTriggerSettings, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void startAncUserTrigger(LorvevelAncUserTriggerSettings lorvevelAncUserTriggerSettings, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void stopAncUserTrigger(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void sendCustomCommand(LorvevelCmdSettings lorvevelCmdSettings, LorvevelDeviceListener listener) {
        // executeRequest casts SEND_CUSTOM_CMD to byte[] and RESP_CUSTOM_TYPE to a byte by
        // unboxing, so getRespType must give a Byte.
        HashMap paramMap = new HashMap();
        paramMap.put("SEND_CUSTOM_CMD", lorvevelCmdSettings.getCommand());
        paramMap.put("RESP_CUSTOM_TYPE", lorvevelCmdSettings.getRespType());
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, paramMap, listener);
        this.sdkManager.addFlow(deviceControl);
    }
    // End Method ANC Functionality

    // Begin Method Wind Detection
    @Override
    public void getWindDetectionStatus(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getWindInfo(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void setWindDetectionStatus(int status, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }
    // End Method Wind Detection

    // Begin Method Environment Sound Detection
    @Override
    public void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        // Runs on environmentManager. It succeeds in listener2's onInfoUpdated or fails in
        // onFlagUpdated.
        toolLogger.d(toolTag, "function = getEnvironmentDetectionInfo");

        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO,
                listener);
        sdkManager.addFlow(deviceControl);
    }

    @Override
    public void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        toolLogger.d(toolTag, "function = getEnvironmentDetectionStatus");

        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS,
                listener);
        sdkManager.addFlow(deviceControl);
    }

    @Override
    public void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener listener) {
        toolLogger.d(toolTag, "function = setEnvironmentDetectionStatus");

        HashMap reqObj = new HashMap();
        // Only 0 and 1 lead to a stage; other values are accepted but queue nothing.
        reqObj.put("KEY_ENVIRONMENT_DETECTION_STATUS", status);
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS,
                reqObj, listener);
        sdkManager.addFlow(deviceControl);
    }
    // End Method Environment Sound Detection

    // Begin Method Run-Time Sealing Algorithm Setting
    @Override
    public void getSealingStatusWithMusic(String status, LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getSealingStatus(LorvevelDeviceListener listener) {

        // Answered by observer3's onDataPacket with a type 0 sealing packet.
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        this.sdkManager.addFlow(deviceControl);
    }
    // End Method Run-Time Sealing Algorithm Setting

    // Begin Method System Audio Data Control
    @Override
    public void setShareMode(byte mode, LorvevelDeviceListener listener) {
        // A share-mode query with no listener is added before the set. If requests run in the
        // order they are added, modeOfShare then holds the device's state when SET_SHARE_MODE
        // compares against it.
        DeviceRequest preCheck = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, null);
        sdkManager.addFlow(preCheck);

        HashMap reqObj = new HashMap();
        reqObj.put("SHARE_MODE_ONOFF", mode);
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_SHARE_MODE, LorvevelMessageID.SHARE_MODE_STATE, reqObj, listener);
        sdkManager.addFlow(deviceControl);
    }

    @Override
    public void getShareModeState(LorvevelDeviceListener listener) {
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, listener);
        this.sdkManager.addFlow(deviceControl);
    }

    @Override
    public void setPairingModeState(int status, LorvevelDeviceListener listener) {
        HashMap reqObj = new HashMap();
        // Compared with modeOfPariring in executeRequest; an equal value is cancelled without
        // device traffic.
        reqObj.put("PAIRING_MODE_ONOFF", status);
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_PAIRING_MODE_STATE, LorvevelMessageID.PAIRING_MODE_STATE, reqObj, listener);
        this.sdkManager.addFlow(deviceControl);
    }

    @Override
    public void getPairingModeState(LorvevelDeviceListener listener) {
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_PAIRING_MODE_STATE, LorvevelMessageID.PAIRING_MODE_STATE, listener);
        this.sdkManager.addFlow(deviceControl);
    }

    @Override
    public void setDeviceLink(byte[] address, int action, LorvevelDeviceListener listener) {
        HashMap reqObj = new HashMap();
        // The action is stored as an Integer and narrowed to a byte in executeRequest, so only its
        // low 8 bits reach the device.
        reqObj.put("DEVICE_OPERATION_ADDRESS", address);
        reqObj.put("DEVICE_OPERATION_ACTION", action);
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_DEVICE_LINK, LorvevelMessageID.LINK_DEVICE_STATUS, reqObj, listener);
        this.sdkManager.addFlow(deviceControl);
    }

    @Override
    public void getLinkHistory(LorvevelDeviceListener listener) {
        // Answered in onListUpdate, which also builds the list that onPacketEvent updates.
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_LINK_HISTORY, LorvevelMessageID.LINK_HISTORY, listener);
        this.sdkManager.addFlow(deviceControl);
    }
    // End Method System Audio Data Control

    // Begin Method Audio Control
    @Override
    public void setSidetoneState(LorvevelSidetoneInfo lorvevelSidetoneInfo, LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getSidetoneState(LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void setGameMicVolume(int volume, LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getGameMicVolume(LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void setGameChatMixRatio(int ratio, LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getGameChatMixRatio(LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }
    // End Method Audio Control

    // Begin Method Low-Latency Mode V2 (Game Mode )
    @Override
    public void setSmartSwitchStatus(int status, LorvevelDeviceListener listener) {
        HashMap reqObj = new HashMap();
        // Status 1 queues the game-mode stage with false and status 2 with true; any other value
        // queues no stage.
        reqObj.put("SMART_SWITCH_STATUS", status);
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, reqObj, listener);
        this.sdkManager.addFlow(deviceControl);
    }

    @Override
    public void getSmartSwitchStatus(LorvevelDeviceListener listener) {
        // Answered in onQuery, which reports the device value plus one.
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        this.sdkManager.addFlow(deviceControl);
    }
    // End Method Low-Latency Mode V2 (Game Mode )

    // Begin Method Audio Playback Controller
    @Override
    public void setAutoPowerOffStatus(int lBtSetTime, LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {
        toolLogger.d(toolTag, "function = setAutoPlayPauseStatus: enableOrNot" + ":" + enableOrNot);
        HashMap reqObj = new HashMap();
        // The flag is read back in executeRequest and passed to MmiStageMiscRequest.
        reqObj.put("AUTO_PAUSE_ONOFF", enableOrNot);
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, reqObj, listener);
        this.sdkManager.addFlow(deviceControl);
    }

    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {
        toolLogger.d(toolTag, "function = getAutoPlayPauseStatus");

        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, listener);
        this.sdkManager.addFlow(deviceControl);
    }
    // End Method Audio Playback Controller

    @Override
    public void getMultiAIStatus(LorvevelDeviceListener listener) {
    }

    @Override
    public void setMultiAIStatus(int index, LorvevelDeviceListener listener) {
    }

    // Begin Method AB1562 Control
    @Override
    public void setFindMyBuds(int targetDeviceChannel, int behavior, LorvevelDeviceListener listener) {
    }

    @Override
    public void getFindMyBuds(LorvevelDeviceListener listener) {
    }

    @Override
    public void setTouchStatus(int status, LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getTouchStatus(LorvevelDeviceListener listener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }
    // End Method AB1562 Control

    // Begin Method LE AUDIO Control
    @Override
    public void setLeAudioBroadcastCode(byte[] broadcastCode, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getLeAudioBisState(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void resetLeAudioBis(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void scanLeAudioBroadcastSource(int mode, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource lorvevelLeAudioBroadcastSource, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup lorvevelLeAudioSubGroup, LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void stopLeAudioBis(LorvevelDeviceListener listener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }
    // End Method LE AUDIO Control

    // Begin Method Gesture Settings
    @Override
    public void getGestureStatus(int action, LorvevelDeviceListener listener) {
        HashMap<String, Object> reqObj = new HashMap<>();
        // The id may be one gesture id, or 0xFF for all, 0xFE for even ids, 0xFD for odd ids, as
        // onStatusByte filters.
        reqObj.put("GESTURE", action);
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, reqObj, listener);
        sdkManager.addFlow(deviceControl);
    }

    @Override
    public void setGestureStatus(List<LorvevelGestureSettings> gesture, LorvevelDeviceListener listener) {
        HashMap<String, Object> reqObj = new HashMap<>();
        // The list is stored as given; executeRequest converts it and merges in the current
        // entries it does not mention.
        reqObj.put("GESTURELIST", gesture);
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, reqObj, listener);
        sdkManager.addFlow(deviceControl);
    }

    @Override
    public void resetGestureStatus(int action, LorvevelDeviceListener listener) {
        HashMap<String, Object> reqObj = new HashMap<>();
        // 0xFF clears every gesture, 0xFE the even ids and 0xFD the odd ids. Any other value
        // removes the odd ids as well, since only 0xFE selects even ones.
        reqObj.put("RESET_GESTURE", action);
        DeviceRequest deviceControl = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, reqObj, listener);
        sdkManager.addFlow(deviceControl);
    }
    // End Method Gesture Settings

    // Begin Method Ai Audio Algorithm
    @Override
    public void setAdvancedPassthroughStatus(int enabled, LorvevelDeviceListener deviceControlListener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getAdvancedPassthroughStatus(LorvevelDeviceListener deviceControlListener) {
        String message = "error = Not support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void setFullAdaptiveAncStatus(int enabled, LorvevelFullAdaptiveAncInfo lorvevelFullAdaptiveAncInfo,
                                         LorvevelDeviceListener deviceControlListener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getFullAdaptiveAncStatus(LorvevelDeviceListener deviceControlListener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }

    @Override
    public void getFullAdaptiveAncPerformance(int trait, LorvevelDeviceListener deviceControlListener) {
        String message = "Not Support";
        toolLogger.e(toolTag, message);
    }
    // End Method Ai Audio Algorithm

    @Override
    public final boolean executeRequest(final DeviceRequest flowObj) {
        // Turns the running request into queued stages, or answers it from cached state. It
        // returns false only for commands without a case. Cancelled requests and the wind commands
        // still return true. Stage results come back later through the callbacks, which call
        // updateResult.
        int passthruCode = 0;

        toolLogger.d(toolTag, "function = execFlow");
        // Logs the whole request, extras included, as JSON.
        toolLogger.d(toolTag, "variable = " + new Gson().toJson(flowObj));

        switch (flowObj.command) {
            case GET_DEVICE_INFO:
                toolLogger.d(toolTag, "function = doGetDeviceInfo-begin");
                MmiManager mmiManagerCommon = this.mmiManager;
                // Agent stages are queued before the partner's, so the partner's reply in
                // onNamedEvent arrives last and completes the request. The roles set below follow
                // mIsPartnerExisting as it is now, not the replies.
                mmiManagerCommon.stageQueue.offer(new MmiStageMiscRequest(mmiManagerCommon, 0));
                mmiManagerCommon.startStageQueue();

                this.mmiManager.queueRoleStages(DeviceRole2.AGENT);
                localDevice.setDeviceMAC(localDevice.getTargetAddr());

                MmiManager mmiManagerRole = this.mmiManager;
                mmiManagerRole.stageQueue.offer(new FwInfoCommand(mmiManagerRole, DeviceRole2.AGENT , 1));
                mmiManagerRole.startStageQueue();
                this.mmiManager.queueShareStages(DeviceRole2.AGENT);

                if (mIsPartnerExisting) {
                    this.mmiManager.queueRoleStages(DeviceRole2.PARTNER);

                    MmiManager mmiManager = this.mmiManager;
                    mmiManager.stageQueue.offer(new FwInfoCommand(mmiManager, DeviceRole2.PARTNER , 1));
                    mmiManager.startStageQueue();
                    this.mmiManager.queueShareStages(DeviceRole2.PARTNER);

                    // With a partner, the agent is TWS_MASTER and connectable and the partner
                    // TWS_SLAVE and not connectable. Both get the connector's target address as
                    // MAC. Alone, the agent is MASTER.
                    localDevice.setRole(DeviceRole.TWS_MASTER);
                    localDevice.setConnectable(true);
                    partnerDevice.setDeviceMAC(localDevice.getTargetAddr());
                    partnerDevice.setRole(DeviceRole.TWS_SLAVE);
                    partnerDevice.setConnectable(false);
                } else {
                    localDevice.setRole(DeviceRole.MASTER);
                    localDevice.setConnectable(true);
                }
                toolLogger.d(toolTag, "function = doGetDeviceInfo-end");
                break;

            case GET_ANC_SETTINGS:
                toolLogger.d(toolTag, "function = doGetAncSettings-begin");
                MmiManager mmiManagerGetReq = this.mmiManager;
                // Each of the two stages is offered and then started with startNextStage before
                // the next is offered.
                mmiManagerGetReq.stageQueue.offer(new MmiStageRelayRequest(mmiManagerGetReq, 0));
                mmiManagerGetReq.startNextStage();
                mmiManagerGetReq.stageQueue.offer(new MmiStageNvRequest(mmiManagerGetReq, 2));
                mmiManagerGetReq.startNextStage();
                toolLogger.d(toolTag, "function = doGetAncSettings-end");

                break;

            case SET_ANC_SETTINGS:
                toolLogger.d(toolTag, "function = doSetAncSettings-begin");
                // All four keys must be present with the boxed types setAncSetting stored, or
                // unboxing throws. filter is a UI ordinal and must lie inside
                // UI_ANC_FILTER.values(), else the lookup throws ArrayIndexOutOfBoundsException.
                int filter = (int) flowObj.extras.get("ANC_PASSTHRU_FILTER");
                double gain = (double) flowObj.extras.get("ANC_PASSTHRU_GAIN");
                boolean isSaveOrNot = (boolean) flowObj.extras.get("ANC_SAVE_OR_NOT");
                int mode = (int) flowObj.extras.get("ANC_FILTER_MODE");

                ancSettings.setSaveOrNot(isSaveOrNot);
                ancSettings.setAncMode(mode);

                // Starts from the stored gains and replaces only the chosen group's, so the other
                // group's gain survives. For example, PassThrough2 with gain 2.5 gives code 0xa
                // and pass-through gain 2.5, and leaves the ANC gain unchanged.
                double ancGain = ancSettings.getAncGain();
                double passThruGain = ancSettings.getPassthruGain();
                switch (LorvevelAncSettings.UI_ANC_FILTER.values()[filter]) {
                    case ANC1:
                        passthruCode = 0x1;
                        ancGain = gain;
                        break;
                    case ANC2:
                        passthruCode = 0x2;
                        ancGain = gain;
                        break;
                    case ANC3:
                        passthruCode = 0x3;
                        ancGain = gain;
                        break;
                    case ANC4:
                        passthruCode = 0x4;
                        ancGain = gain;
                        break;
                    case PassThrough1:
                        passthruCode = 0x9;
                        passThruGain = gain;
                        break;
                    case PassThrough2:
                        passthruCode = 0xa;
                        passThruGain = gain;
                        break;
                    case PassThrough3:
                        passthruCode = 0xb;
                        passThruGain = gain;
                        break;
                    default:
                        passthruCode = 0;
                        break;
                }
                // Both gains, the device code and the requested UI filter and gain are stored
                // before any stage runs. Replies that report ancSettings therefore show the
                // requested values.
                ancSettings.setAncGain(ancGain);
                ancSettings.setPassthruGain(passThruGain);
                ancSettings.setAncPassthruFilter(passthruCode);
                ancSettings.setGain(gain);
                ancSettings.setFilter(filter);

                // Code 0 covers OFF and any ordinal without a case. It queues MmiQueryStage(0) and
                // a LinkHistoryCommand carrying 0, and onReset completes the request when the UI
                // ordinal is 0.
                if (passthruCode == 0) {
                    MmiManager mmiManager = this.mmiManager;
                    mmiManager.stageQueue.offer(new MmiQueryStage(mmiManager, 0));
                    mmiManager.startNextStage();
                    MmiManager linkHistoryCommand = this.mmiManager;
                    linkHistoryCommand.stageQueue.offer(new LinkHistoryCommand(linkHistoryCommand, (short) 0));
                    linkHistoryCommand.startNextStage();
                } else {
                    if (isSaveOrNot) {
                        MmiManager mmiManager = this.mmiManager;
                        // With saving on, NvKeyWriteCommand goes first; its success in
                        // OnRespSuccess completes this request.
                        mmiManager.stageQueue.offer(new NvKeyWriteCommand(mmiManager));
                        mmiManager.startStageQueue();
                    }

                    // Pass-through codes 9 to 11 always go out with mode 4; ANC codes carry the
                    // requested ANC mode.
                    switch (passthruCode) {
                        case 9:
                        case 10:
                        case 11:
                            MmiManager mmiManager = this.mmiManager;
                            mmiManager.stageQueue.offer(new AncOnStage(mmiManager, (byte) passthruCode, (byte) 4));
                            mmiManager.startNextStage();
                            break;
                        default:
                            MmiManager mmiManager1 = this.mmiManager;
                            mmiManager1.stageQueue.offer(new AncOnStage(mmiManager1, (byte) passthruCode, (byte) mode));
                            mmiManager1.startNextStage();
                            break;
                    }
                    MmiManager linkHistoryCommand = this.mmiManager;
                    // The gain goes out in hundredths, so 2.5 becomes 250. The cast truncates
                    // toward zero, so 1.234 gives 123. Values outside -327.68 to 327.67 do not
                    // keep their value through the short cast.
                    linkHistoryCommand.stageQueue.offer(new LinkHistoryCommand(linkHistoryCommand, (short) (gain * 100)));
                    linkHistoryCommand.startNextStage();

                    if (isSaveOrNot) {
                        toolLogger.d(toolTag, "function = saveAncSettingToNv");
                        // The 12-byte NV record is laid out as follows. Byte 0 is 1 when a filter
                        // is on. Byte 1 is the device filter code. Bytes 2 and 3 stay 0. Bytes 4
                        // and 5 hold the ANC gain in hundredths, bytes 6 and 7 the pass-through
                        // gain in hundredths, and bytes 8 to 11 the mode, all in ByteUtil byte
                        // order. The local ancSettings names the same object as the field.
                        byte[] bytes = new byte[12];
                        // Example: code 0x9, ANC gain 1.0, pass-through gain 2.5 and mode 1 give
                        // byte 0 = 1 and byte 1 = 9. Bytes 4 and 5 hold 100, bytes 6 and 7 hold
                        // 250, and bytes 8 to 11 hold 1.
                        LorvevelAncSettings ancSettings = this.ancSettings;
                        int filter2 = ancSettings.getAncPassthruFilter();
                        double ancGain2 = ancSettings.getAncGain();
                        double ptGain = ancSettings.getPassthruGain();
                        int mode2 = ancSettings.getAncMode();

                        if (filter2 != 0) {
                            bytes[0] = 1;
                        } else {
                            bytes[0] = 0;
                        }

                        bytes[1] = (byte) filter2;
                        byte[] ancGainBytes = ByteUtil.shortToBytes((short) (ancGain2 * 100));
                        bytes[4] = ancGainBytes[0];
                        bytes[5] = ancGainBytes[1];
                        byte[] ptGainBytes = ByteUtil.shortToBytes((short) (ptGain * 100));
                        bytes[6] = ptGainBytes[0];
                        bytes[7] = ptGainBytes[1];

                        byte[] modeBytes = ByteUtil.intToBytes(mode2);
                        bytes[8] = modeBytes[0];
                        bytes[9] = modeBytes[1];
                        bytes[10] = modeBytes[2];
                        bytes[11] = modeBytes[3];

                        // Queue the NV write for the agent, and for the partner when present
                        MmiManager mmiManager2 = this.mmiManager;
                        // These stages are only offered; no start call follows in this case. The
                        // partner part begins with MmiQueryStage(1) and writes the same 12 bytes.
                        boolean havePartner = mIsPartnerExisting;
                        short nvLength = (short) 12;
                        mmiManager2.stageQueue.offer(new MmiStageRelayRequest(mmiManager2, nvLength, 5));
                        mmiManager2.stageQueue.offer(new NvKeyWriteCommand(mmiManager2, bytes));
                        if (havePartner) {
                            mmiManager2.stageQueue.offer(new MmiQueryStage(mmiManager2, 1));
                            mmiManager2.stageQueue.offer(new MmiStageNvRequest(mmiManager2, nvLength, 5));
                            mmiManager2.stageQueue.offer(new WriteNvKeyCommand(mmiManager2, bytes));
                        }
                    }
                    toolLogger.d(toolTag, "function = doSetAncSettings-end");
                }
                break;

            case GET_FIND_MY_BUDS:
                toolLogger.d(toolTag, "function = doGetFindMyBuds-begin");
                // Answered at once from the values cached by the last acknowledged find-me; both
                // are 0 until one has happened.
                LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
                myBudsInfo.setTargetDeviceChannel(targetTmp);
                myBudsInfo.setBehavior(actionTmp);

                LorvevelMyBudsMsg msg = new LorvevelMyBudsMsg(myBudsInfo);
                msg.setMsgContent(myBudsInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

                toolLogger.d(toolTag, "function = doGetFindMyBuds-end");
                break;

            case SET_FIND_MY_BUDS:
                toolLogger.d(toolTag, "function = doSetFindMyBuds-begin");
                // Channel 0 and channel 3 give code 2, channel 1 gives code 1, and anything else
                // gives 0. Behavior 1 sets the action code, 2 the lock code, 3 both, and other
                // values neither. For example, channel 1 with behavior 3 queues lock 1, action 1,
                // channel 1.
                int targetDeviceChannel = (int) flowObj.extras.get("DEVICE_CHANNEL");
                int behavior = (int) flowObj.extras.get("BEHAVIOR");

                int channelCode;
                if (targetDeviceChannel == 0x0) {
                    channelCode = 0x2;
                } else if (targetDeviceChannel == 0x1) {
                    channelCode = 0x1;
                } else if (targetDeviceChannel == 0x3) {
                    channelCode = 0x2;
                } else {
                    channelCode = 0x0;
                }

                int actionCode = 0;
                int lockCode = 0;
                if (behavior == 0x1) {
                    actionCode = 0x1;
                } else if (behavior == 0x2) {
                    lockCode = 0x1;
                } else if (behavior == 0x3) {
                    actionCode = 0x1;
                    lockCode = 0x1;
                }

                MmiManager mmiManagerFindMy = this.mmiManager;
                mmiManagerFindMy.stageQueue.offer(new FindMeStage(mmiManagerFindMy, (byte) lockCode, (byte) actionCode, (byte) channelCode));
                mmiManagerFindMy.startStageQueue();
                toolLogger.d(toolTag, "function = doSetFindMyBuds-end");
                break;

            case RESET_GESTURE_STATUS:
                toolLogger.d(toolTag, "function = doResetGestureStatus-begin");
                // 0xFF empties the pending table. Otherwise the current entries of the other
                // parity are kept: current <2,5> <3,7> with 0xFE leaves <3,7> pending.
                int gestureIdReset = (int) flowObj.extras.get("RESET_GESTURE");

                if (gestureIdReset == 0xFF) {

                    KeyActionRegistry.pendingGestures = new ArrayList<>();

                } else {

                    toolLogger.d(toolTag, "variable = mIsAgentRight: " + agentIsRight);
                    boolean isLegal = true;
                    // Without a partner only the agent's side may be reset. These checks treat
                    // even ids as the right side's and odd ids as the left's. So 0xFD with the
                    // agent on the right, or 0xFE with it on the left, cancels the request.
                    if ((mIsPartnerExisting == false && agentIsRight == true && gestureIdReset == 0xFD)
                            || (mIsPartnerExisting == false && agentIsRight == false && gestureIdReset == 0xFE)) {
                        isLegal = false;
                    }

                    if (isLegal) {

                        int checkOddOrEven = gestureIdReset == 0xFE ? 0 : 1;

                        toolLogger.d(toolTag, "variable = Reset gesture ID: " + gestureIdReset);
                        toolLogger.d(toolTag, "variable = Got Before: gesture info: " + gestureListToString(KeyActionRegistry.currentGestures));

                        ArrayList<GestureEntry> temp = new ArrayList<>();
                        for (int i = 0; i < KeyActionRegistry.currentGestures.size(); i++) {
                            if (KeyActionRegistry.currentGestures.get(i).gestureId % 2 != checkOddOrEven) {
                                temp.add(KeyActionRegistry.currentGestures.get(i));
                            }
                        }

                        KeyActionRegistry.pendingGestures = temp;

                    } else {
                        toolLogger.d(toolTag, "error = flowObj: ResetGestureInfo to partner; but partner does not exist.");
                        cancelFlow(flowObj, "ResetGestureInfo to partner; but partner does not exist.");
                        break;
                    }
                }

                toolLogger.d(toolTag, "variable = To set after Combined: gesture info: " + gestureListToString(KeyActionRegistry.pendingGestures));
                toolLogger.d(toolTag, "variable = mIsPartnerExisting: " + mIsPartnerExisting);
                // The write result comes back through onFlagAndId, which adopts pendingGestures as
                // current on success.
                this.mmiManager.queueStatusStages(mIsPartnerExisting);
                toolLogger.d(toolTag, "function = doResetGestureStatus-end");

                break;

            case GET_GESTURE_STATUS:
                toolLogger.d(toolTag, "function = doGetGestureStatus-begin");
                // Empties the current table in place before the read stages are queued. A partner
                // adds MmiQueryStage(3) after KeyActionCommand. onStatusByte answers from the
                // table once the finishing reply arrives.
                KeyActionRegistry.currentGestures.clear();

                toolLogger.d(toolTag, "variable = mIsPartnerExisting: " + mIsPartnerExisting);
                MmiManager mmiManagerGesture = this.mmiManager;
                boolean existPartner = mIsPartnerExisting;
                mmiManagerGesture.stageQueue.offer(new KeyActionCommand(mmiManagerGesture));

                if (existPartner) {
                    mmiManagerGesture.stageQueue.offer(new MmiQueryStage(mmiManagerGesture, 3));
                }

                mmiManagerGesture.startStageQueue();
                toolLogger.d(toolTag, "function = doGetGestureStatus-end");
                break;

            case SET_GESTURE_STATUS:
                toolLogger.d(toolTag, "function = doSetGestureStatus-begin");
                // Unchecked cast of the list setGestureStatus stored. pendingGestures becomes a
                // new list converted from it, separate from the one converted for the log line
                // above.
                List<LorvevelGestureSettings> gesture = (List<LorvevelGestureSettings>) flowObj.extras.get("GESTURELIST");

                toolLogger.d(toolTag, "variable = From API: gesture info: " + gestureListToString(toGestureEntries(gesture)));
                toolLogger.d(toolTag, "variable = Got Before: gesture info: " + gestureListToString(KeyActionRegistry.currentGestures));
                KeyActionRegistry.pendingGestures = toGestureEntries(gesture);
                if (!mIsPartnerExisting) {

                    // Without a partner, no gesture may target the partner's side
                    boolean isLegal = true;

                    // With the agent on the right, any odd id cancels the request; on the left,
                    // any even id does. For example, agent right with request <3,1> is cancelled.
                    List<GestureEntry> leftOrRightAction = KeyActionRegistry.pendingGestures;
                    if(agentIsRight) {
                        for (int i = 0; i < leftOrRightAction.size(); i++) {
                            if (leftOrRightAction.get(i).gestureId % 2 == 1) {
                                isLegal = false;
                                break;
                            }
                        }
                    }else {
                        for (int i = 0; i < leftOrRightAction.size(); i++) {
                            if (leftOrRightAction.get(i).gestureId % 2 == 0) {
                                isLegal = false;
                                break;
                            }
                        }
                    }

                    if (!isLegal) {
                        toolLogger.d(toolTag, "error = SetGestureStatus: SetGestureInfo to partner; but partner does not exist.");
                        cancelFlow(flowObj, "SetGestureInfo to partner; but partner does not exist.");
                        break;
                    }
                }
                // Appends every current entry whose id the request does not name, sharing the
                // entry objects. For example, current <1,4> <2,5> with request <2,9> gives pending
                // <2,9> <1,4>.
                for (int i = 0; i < KeyActionRegistry.currentGestures.size(); i++) {
                    boolean isReuse = true;
                    for (int j = 0; j < gesture.size(); j++) {
                        if (gesture.get(j).getGestureId() == KeyActionRegistry.currentGestures.get(i).gestureId) {
                            isReuse = false;
                            break;
                        }
                    }

                    if (isReuse) {
                        GestureEntry aTemp = KeyActionRegistry.currentGestures.get(i);
                        KeyActionRegistry.pendingGestures.add(aTemp);
                    }
                }

                toolLogger.d(toolTag, "state = To set after Combined: gesture info: " + gestureListToString(KeyActionRegistry.pendingGestures));
                toolLogger.d(toolTag, "variable = mIsPartnerExisting: " + mIsPartnerExisting);
                this.mmiManager.queueStatusStages(mIsPartnerExisting);
                toolLogger.d(toolTag, "function = doSetGestureStatus-end");
                break;

            case GET_SHARE_MODE_STATE:
                toolLogger.d(toolTag, "function = doGetShareModeState-begin");
                MmiManager mmiManagerShare = this.mmiManager;
                // Answered in onModuleStatus, which also refreshes modeOfShare.
                mmiManagerShare.stageQueue.offer(new MmiQueryStage(mmiManagerShare, 4));
                mmiManagerShare.startStageQueue();
                toolLogger.d(toolTag, "function = doGetShareModeState-end");
                break;

            case SET_SHARE_MODE:
                toolLogger.d(toolTag, "function = doSetShareMode-begin");
                boolean modeOfShareNew = false;

                // Unboxes the Byte setShareMode stored. When it equals modeOfShare, the request is
                // cancelled and reports the current state without device traffic.
                byte shareMode = (byte) flowObj.extras.get("SHARE_MODE_ONOFF");
                if (shareMode == modeOfShare) {
                    LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(modeOfShare);
                    LorvevelBaseMsg msg_share = new LorvevelBaseMsg();
                    msg_share.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
                    msg_share.setMsgContent(shareModeInfo);
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, msg_share);
                    break;
                } else {
                    // The game-mode flag is true when moving to 2, or from 2 to 0. So 0 to 1 gives
                    // false, 2 to 0 gives true, and 1 to 0 gives false.
                    if (shareMode == 0x2 || (shareMode == 0x0 && modeOfShare == 0x2)) {
                        modeOfShareNew = true;
                    }
                }
                MmiManager mmiManagerGame = this.mmiManager;
                mmiManagerGame.stageQueue.offer(new GameModeCommand(mmiManagerGame, modeOfShareNew, 1));
                mmiManagerGame.startStageQueue();

                toolLogger.d(toolTag, "function = doSetShareMode-end");
                break;

            case GET_PAIRING_MODE_STATE:
                toolLogger.d(toolTag, "function = doGetPairingModeState-begin");
                MmiManager mmiPairingModeState = this.mmiManager;
                mmiPairingModeState.stageQueue.offer(new PairingModeStateCommand(mmiPairingModeState));
                mmiPairingModeState.startStageQueue();
                toolLogger.d(toolTag, "function = doGetPairingModeState-end");
                break;

            case SET_PAIRING_MODE_STATE:
                toolLogger.d(toolTag, "function = doSetPairingMode-begin");
                boolean currentState = false;
                int modePairing = (int) flowObj.extras.get("PAIRING_MODE_ONOFF");
                // The int request is compared with the stored byte. An equal value cancels with a
                // share-mode info object carrying the pairing state. Any non-zero request queues
                // the stage with true, and zero with false.
                if (modePairing == modeOfPariring) {
                    LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(modeOfPariring);
                    LorvevelBaseMsg msg_share = new LorvevelBaseMsg();
                    msg_share.setMessageId(LorvevelMessageID.PAIRING_MODE_STATE);
                    msg_share.setMsgContent(shareModeInfo);
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, msg_share);
                    break;
                } else {
                    if (modePairing != 0) {
                        currentState = true;
                    }
                }
                MmiManager mmiManagerSetPairingModeState = this.mmiManager;
                mmiManagerSetPairingModeState.stageQueue.offer(new SetPairingModeStateCommand(mmiManagerSetPairingModeState, currentState));
                mmiManagerSetPairingModeState.startStageQueue();
                toolLogger.d(toolTag, "function = doSetPairingMode-end");
                break;

            case SET_DEVICE_LINK:
                toolLogger.d(toolTag, "function = doSetDeviceLink-begin");

                byte[] address = (byte[]) flowObj.extras.get("DEVICE_OPERATION_ADDRESS");
                // Unboxes the Integer and keeps its low 8 bits, so 257 becomes 1. The extras must
                // hold both keys.
                final byte action = (byte) ((Integer) flowObj.extras.get("DEVICE_OPERATION_ACTION")).intValue();
                MmiManager mmiSetDeviceLink = this.mmiManager;
                mmiSetDeviceLink.stageQueue.offer(new SetDeviceLinkCommand(action, mmiSetDeviceLink, address));
                mmiSetDeviceLink.startStageQueue();

                toolLogger.d(toolTag, "function = doSetDeviceLink-end");
                break;

            case GET_LINK_HISTORY:
                toolLogger.d(toolTag, "function = doGetLinkHistory-begin");
                MmiManager mmiGetLinkHistory = this.mmiManager;
                mmiGetLinkHistory.stageQueue.offer(new LinkHistoryCommand(mmiGetLinkHistory));
                mmiGetLinkHistory.startStageQueue();

                toolLogger.d(toolTag, "function = doGetLinkHistory-end");
                break;

            case GET_AUTO_PLAY_PAUSE_STATUS:
                toolLogger.d(toolTag, "function = doGetAutoPlayPauseStatus-begin");
                MmiManager mmiManagerAuto = this.mmiManager;
                mmiManagerAuto.stageQueue.offer(new MmiQueryStage(mmiManagerAuto, 5));
                mmiManagerAuto.startStageQueue();
                toolLogger.d(toolTag, "function = doGetAutoPlayPauseStatus-end");
                break;

            case SET_AUTO_PLAY_PAUSE_STATUS:

                toolLogger.d(toolTag, "function = doSetAutoPlayPauseStatus-begin");
                boolean isEnableAutoPause = (boolean) flowObj.extras.get("AUTO_PAUSE_ONOFF");
                MmiManager mmiManagerAudio = this.mmiManager;
                mmiManagerAudio.stageQueue.offer(new MmiStageMiscRequest(mmiManagerAudio, isEnableAutoPause));
                mmiManagerAudio.startStageQueue();
                toolLogger.d(toolTag, "function = doSetAutoPlayPauseStatus-end");
                break;

            case GET_BATTERY_INFO:
                toolLogger.d(toolTag, "function = doGetBatteryInfo-begin");
                // Agent first, then the partner when present, so onPairStatus completes on the
                // partner's level whenever a partner exists.
                this.mmiManager.queueDeviceStage(DeviceRole2.AGENT.getId());
                if (mIsPartnerExisting) {
                    this.mmiManager.queueDeviceStage(DeviceRole2.PARTNER.getId());
                }
                toolLogger.d(toolTag, "function = doGetBatteryInfo-end");
                break;

            case GET_TWS_CONNECT_STATUS:
                toolLogger.d(toolTag, "function = doGetTwsConnectStatus-begin");
                MmiManager mmiManagerGetTws = this.mmiManager;
                // Answered in onStateChange, which reports the partner flag.
                mmiManagerGetTws.stageQueue.offer(new MmiStageMiscRequest(mmiManagerGetTws, 0));
                mmiManagerGetTws.startStageQueue();
                mmiManagerGetTws.stageQueue.offer(new MmiQueryStage(mmiManagerGetTws, 1));
                mmiManagerGetTws.startNextStage();
                toolLogger.d(toolTag, "function = doGetTwsConnectStatus-end");
                break;

            case SET_SMART_SWITCH_STATUS:
                toolLogger.d(toolTag, "function = doSetSmartSwitchStatus-begin");
                int type = (int) flowObj.extras.get("SMART_SWITCH_STATUS");
                MmiManager mmiManager5 = this.mmiManager;
                // Statuses 1 and 2 map to the game-mode stage with false and true; any other
                // status queues nothing and no result is produced here.
                if (type == 1) {
                    mmiManager5.stageQueue.offer(new GameModeCommand(mmiManager5, false, 0));
                    mmiManager5.startNextStage();
                } else if (type == 2) {
                    mmiManager5.stageQueue.offer(new GameModeCommand(mmiManager5, true, 0));
                    mmiManager5.startNextStage();
                }
                toolLogger.d(toolTag, "function = doSetSmartSwitchStatus-end");
                break;

            case GET_SMART_SWITCH_STATUS:
                toolLogger.d(toolTag, "function = doGetSmartSwitchStatus-begin");
                MmiManager mmiGetSs = this.mmiManager;
                mmiGetSs.stageQueue.offer(new MmiQueryStage(mmiGetSs, 2));
                mmiGetSs.startNextStage();
                toolLogger.d(toolTag, "function = doGetSmartSwitchStatus-end");
                break;

            case GET_SEALING_STATUS:
                toolLogger.d(toolTag, "function = doGetSealingStatus-begin");
                MmiManager mmiGetSealing = this.mmiManager;
                // The sealing result comes back as a type 0 packet in onDataPacket.
                mmiGetSealing.stageQueue.offer(new SetPairingTimeoutCommand(mmiGetSealing));
                mmiGetSealing.startStageQueue();
                toolLogger.d(toolTag, "function = doGetSealingStatus-end");
                break;

            case GET_RUNNING_OTA_INFO:
                toolLogger.d(toolTag, "function = doGetRunningOTAInfo-begin");
                // Earbuds without a partner are cancelled. Otherwise the FOTA status kept by
                // sdkManager is returned at once, with no stage.
                if (sdkManager.deviceType == DeviceType.EARBUDS && !mIsPartnerExisting) {
                    cancelFlow(flowObj, "Partner is not found.");
                    toolLogger.d(toolTag, "error = doGetRunningOTAInfo: Partner is not found.");
                    toolLogger.d(toolTag, "function = doGetRunningOTAInfo-end");
                    break;
                }

                LorvevelOTAInfo something = new LorvevelOTAInfo();
                something.setFotaStatus(sdkManager.fotaStatus);

                LorvevelOTAInfoMsg ota_msg = new LorvevelOTAInfoMsg(something);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, ota_msg);

                toolLogger.d(toolTag, "function = doGetRunningOTAInfo-end");

                break;

            case GET_MULTI_AI_STATUS:
                toolLogger.d(toolTag, "function = doGetMultiAiStatus-begin");

                // Both multi-AI requests need a partner and are cancelled without one.
                if (!mIsPartnerExisting) {
                    cancelFlow(flowObj,"Partner is not found.");
                    toolLogger.d(toolTag, "error = doGetMultiAiStatus: Partner is not found.");
                    toolLogger.d(toolTag, "function = doGetMultiAiStatus-end");
                    break;
                }
                MmiManager mmiManagerMultiAi = this.mmiManager;
                mmiManagerMultiAi.stageQueue.offer(new MmiStageNvRequest(mmiManagerMultiAi, 3));
                mmiManagerMultiAi.stageQueue.offer(new MmiStageRelayRequest(mmiManagerMultiAi, 3));
                mmiManagerMultiAi.startStageQueue();

                toolLogger.d(toolTag, "function = doGetMultiAiStatus-end");
                break;

            case SET_MULTI_AI_STATUS:
                toolLogger.d(toolTag, "function = doSetMultiAiStatus-begin");

                // The index is stored before the partner check, so even a cancelled request
                // updates channelWebAI. The stages receive it narrowed to a byte.
                channelWebAI = (int) flowObj.extras.get("MULTIAI");
                toolLogger.d(toolTag, "variable = doSetMultiAiStatus: Ai index: " + channelWebAI);
                if (!mIsPartnerExisting) {
                    cancelFlow(flowObj, "Partner is not found.");
                    toolLogger.d(toolTag, "error = doSetMultiAiStatus: Partner is not found.");
                    toolLogger.d(toolTag, "function = doSetMultiAiStatus-end");
                    break;
                }

                MmiManager mmiManagerSetAiStatus = this.mmiManager;

                byte indexSetAiStatus = (byte) channelWebAI;
                mmiManagerSetAiStatus.stageQueue.offer(new MmiStageMiscRequest(mmiManagerSetAiStatus, indexSetAiStatus));
                mmiManagerSetAiStatus.stageQueue.offer(new MultiAiStage(mmiManagerSetAiStatus, indexSetAiStatus));
                mmiManagerSetAiStatus.stageQueue.offer(new MmiStageRelayRequest(mmiManagerSetAiStatus, (short) 0xf2ea, 4));
                mmiManagerSetAiStatus.stageQueue.offer(new MmiStageNvRequest(mmiManagerSetAiStatus, (short) 0xf2ea, 4));
                mmiManagerSetAiStatus.startStageQueue();

                toolLogger.d(toolTag, "function = doSetMultiAiStatus-end");
                break;

            case GET_ENVIRONMENT_DETECTION_INFO:
                toolLogger.d(toolTag, "function = doGetEnvironmentDetectionInfo-begin");
                AncManager environmentInfoMgr = this.environmentManager;
                // Each environment request starts with enqueueStopAnc. The info request then adds
                // its own stage and polls the next one.
                environmentInfoMgr.enqueueStopAnc();
                environmentInfoMgr.mStageQueue.offer(new EnvironmentDetectionInfoGet(environmentInfoMgr));
                environmentInfoMgr.pollNextStage();
                toolLogger.d(toolTag, "function = doGetEnvironmentDetectionInfo-end");
                break;
            case GET_ENVIRONMENT_DETECTION_STATUS:
                toolLogger.d(toolTag, "function = doGetEnvironmentDetectionStatus-begin");
                AncManager environmentStatusMgr = this.environmentManager;
                environmentStatusMgr.enqueueStopAnc();
                toolLogger.d(toolTag, "function = doGetEnvironmentDetectionStatus-end");
                break;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                toolLogger.d(toolTag, "function = doSetEnvironmentDetectionStatus-begin");
                int setEnvironmentStatus = (int) flowObj.extras.get("KEY_ENVIRONMENT_DETECTION_STATUS");
                AncManager environmentMgr = this.environmentManager;
                // Only 0 and 1 queue a change; other statuses queue nothing.
                if (setEnvironmentStatus == 0) {
                    environmentMgr.enqueueSetEnabled(false);
                } else if (setEnvironmentStatus == 1) {
                    environmentMgr.enqueueSetEnabled(true);
                }
                toolLogger.d(toolTag, "function = doSetEnvironmentDetectionStatus-end");
                break;
            case SEND_CUSTOM_CMD:
                // Both extras must be present with the types sendCustomCommand stored; the reply
                // arrives in onBytesUpdate.
                byte[] command = (byte[]) flowObj.extras.get("SEND_CUSTOM_CMD");
                byte cusType = (byte) flowObj.extras.get("RESP_CUSTOM_TYPE");
                MmiManager customCmdDelivery = this.mmiManager;
                customCmdDelivery.stageQueue.offer(new CommonStage(customCmdDelivery, command, cusType));
                customCmdDelivery.startStageQueue();
                break;

            case SET_DEVICE_NAME:
                toolLogger.d(toolTag, "function = setDeviceName-begin");

                // Earbuds without a partner are cancelled. Otherwise the relay-name stage is
                // queued, followed by the direct one when a partner exists. OnRespSuccess
                // completes on whichever comes last.
                if (sdkManager.deviceType == DeviceType.EARBUDS && !mIsPartnerExisting) {
                    cancelFlow(flowObj, "Partner is not found.");
                    toolLogger.e(toolTag, "error = setDeviceName: Partner is not found.");
                } else {

                    final String deviceName = (String) flowObj.extras.get("DEVICE_NAME");
                    MmiManager mmiSetDeviceName = this.mmiManager;
                    boolean havePartner = mIsPartnerExisting;

                    try {
                        mmiSetDeviceName.stageQueue.offer(new FwInfoRelayCommand(mmiSetDeviceName, deviceName));
                        if (havePartner) {
                            mmiSetDeviceName.stageQueue.offer(new FwInfoCommand(mmiSetDeviceName, deviceName));
                        }
                        mmiSetDeviceName.startStageQueue();
                    } catch (Exception ex) {

                        // If queueing or starting throws, a ClassicNameTask for the same manager
                        // runs on a new thread.
                        final Thread thread = new Thread(new ClassicNameTask(mmiSetDeviceName));
                        thread.start();
                    }
                }

                toolLogger.d(toolTag, "function = setDeviceName-end");
                break;

            case GET_WIND_DETECTION_STATUS:
            case SET_WIND_DETECTION_STATUS:
                // The wind commands return true without any stage or result.
                break;

            default:
                // The only path that returns false.
                return false;
        }
        return true;
    }

    /**
     * Converts API gesture settings into new registry entries, in order; an empty list gives an
     * empty result.
     */
    public final ArrayList<GestureEntry> toGestureEntries(List<LorvevelGestureSettings> gestureList) {
        ArrayList<GestureEntry> output = new ArrayList<>();
        for (int i = 0; i < gestureList.size(); i++) {
            output.add(new GestureEntry(gestureList.get(i).getGestureId(),
                    gestureList.get(i).getActionId()));
        }

        return output;
    }

    /**
     * Reverse of toGestureEntries, building new LorvevelGestureSettings objects in the same order.
     */
    public static ArrayList<LorvevelGestureSettings> toGestureSettings(Ab1562DeviceControl control, List<GestureEntry> gestureList) {
        ArrayList<LorvevelGestureSettings> output = new ArrayList<>();
        for (int i = 0; i < gestureList.size(); i++) {
            output.add(new LorvevelGestureSettings(gestureList.get(i).gestureId, gestureList.get(i).actionId));
        }
        return output;
    }

    /**
     * Handles device-initiated changes. TWS_STATUS first sets the partner flag and its copy in
     * sdkManager from the boolean content, before any listener hears of it. Only the listed ids
     * are marked as push and passed to notifyGlobalChanged; other ids go no further.
     */
    public static void updateGlobalResult(Ab1562DeviceControl control, LorvevelStatusCode statusCode, LorvevelBaseMsg msg) {
        control.toolLogger.d(control.toolTag, "function = updateGlobalResult");

        switch (msg.getMsgID()) {
            case TWS_STATUS:
                // The content must be a Boolean for TWS_STATUS, or this cast throws.
                control.mIsPartnerExisting = (boolean) msg.getMsgContent();
                control.sdkManager.isPartnerExisting = control.mIsPartnerExisting;
                control.toolLogger.d(control.toolTag, "variable = mIsPartnerExisting: " + control.mIsPartnerExisting);
                break;
            default:
                break;
        }

        switch (msg.getMsgID()) {
            case TWS_STATUS:
            case BATTERY_STATUS:
            case ANC_STATUS:
            case LINK_DEVICE_STATUS:
            case SHARE_MODE_STATE:
            case PAIRING_MODE_STATE:
            case TOUCH_STATUS:
            case ENVIRONMENT_DETECTION_INFO:
                control.toolLogger.d(control.toolTag, "result = " + new Gson().toJson(msg));
                msg.setPush(true);
                control.notifyGlobalChanged(statusCode, msg);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the running request with STATUS_CANCEL and "CANCEL: " plus the reason. updateResult
     * delivers to sdkManager.runningFlow, so flowObj supplies only the message id.
     */
    public final void cancelFlow(DeviceRequest flowObj, String message) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.messageId);
        msg.setMsgContent("CANCEL: " + message);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
    }

    /**
     * Same as cancelFlow with STATUS_FAIL and a "FAIL: " prefix.
     */
    public final void failFlow(DeviceRequest flowObj, String message) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.messageId);
        msg.setMsgContent("FAIL: " + message);
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    /**
     * Log text: "null" for a null or empty list, otherwise for example "<GestureID,ActionID> <2,5>
     * <3,7> ".
     */
    public final String gestureListToString(List<GestureEntry> gestureList) {
        String result = "null";

        if (gestureList != null && gestureList.size() != 0) {
            result = "<GestureID,ActionID> ";

            for (GestureEntry g : gestureList) {
                result += "<" + g.gestureId + ",";
                result += g.actionId + "> ";
            }
        }

        return result;
    }

    /**
     * Passes the running request's result to a FotaEventTask on a new thread while holding
     * sdkManager.lock. It tries once at once, then waits up to 3000 ms. Without the lock, or
     * without a running request, no task starts. The request is read under the lock and handed to
     * the task, so later changes to runningFlow do not affect it.
     */
    public final void updateResult(LorvevelStatusCode statusCode, LorvevelBaseMsg output) {
        toolLogger.d(toolTag, "function = updateResult");
        toolLogger.d(toolTag, "result = " + new Gson().toJson(output));

        boolean locked = false;
        try {
            if (sdkManager.lock.tryLock() || sdkManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                locked = true;
                DeviceRequest runningFlow = sdkManager.runningFlow;
                if (runningFlow != null) {
                    Runnable r = new FotaEventTask(this, runningFlow, statusCode, output);
                    Thread thread = new Thread(r);
                    thread.start();
                }
            }
        } catch (Exception ex) {
            toolLogger.e(ex);
        } finally {
            // Unlocks only when this call acquired the lock, since unlocking a lock this thread
            // does not hold would throw.
            if (locked) {
                sdkManager.lock.unlock();
            }
        }
        // Called in every case, after any lock taken here is released, including when no task was
        // started.
        sdkManager.runNextFlow();
    }

    /**
     * Codes 1 to 4 map to the four texts; every other code gives "unknown error".
     */
    public static String getEnvironmentErrorText(Ab1562DeviceControl control, byte payload) {
        return payload == 1 ? "Please turn on ANC."
                : payload == 2 ? "Please check partner status."
                : payload == 3 ? "Please check feature enable status."
                : payload == 4 ? "Please turn off PassThrough."
                : "unknown error";
    }

}
