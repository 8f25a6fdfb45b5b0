/*
 * Bridges the SDK device-control interface to an MMI stage queue for an agent earbud and an
 * optional partner. Each public request method wraps its arguments in a DeviceRequest and queues
 * it on flowManager, and executeRequest later turns the running request into queued MMI stages, an
 * immediate answer, or a cancel. Device replies come back through the MmiListener callbacks. These
 * update shared state (the two device records, ancSettings, the KeyActionRegistry gesture lists,
 * partnerExists and agentRight) and answer the running request through updateResult. Unsolicited
 * notifications are pushed through updateGlobalResult instead. Several two-earbud replies rely on
 * arrival order, agent first and partner last.
 */
package app.device.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncSettings.UI_ANC_FILTER;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import connection.BleConnection;
import connection.SppConnectionParams;
import gesture.GestureEntry;
import registry.KeyActionRegistry;
import app.host.AbstractHost;
import app.mmi.MmiListener;
import app.mmi2.FindMeCommand;
import app.mmi2.MmiStageGetKeyMap;
import app.mmi2.AncOnCommand;
import app.mmi2.SetOnOffCommand;
import app.mmi2.MmiStageSetDeviceNameRelay;
import app.mmi2.MmiStageSetDeviceName;
import app.mmi2.NvKeyWriteTask;
import app.mmi.MmiManager;
import bytes.ByteUtil;
import device.DeviceRole2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One instance acts as two things. It is the SDK-facing control, made of the request methods and
 * executeRequest, and it is the MmiListener that receives replies from its own mmiManager. The two
 * halves share the fields below, so a callback can only interpret a reply correctly while the
 * matching request is flowManager's running request.
 */
public final class Ab155xDeviceControl extends SdkBaseControl implements LorvevelDeviceControl, MmiListener {
    /**
     * Shared ANC state. SET_ANC_SETTINGS and the ANC reply callbacks both write it, and several
     * callbacks send this same object back as the reply. A reply therefore reflects whichever
     * write came last.
     */
    public final LorvevelAncSettings ancSettings;
    public final MmiManager mmiManager;
    /**
     * Holds the running request, the lock used by updateResult, the device type and FOTA status
     * read by executeRequest, and the mirrored isAgentRight and isPartnerExisting flags.
     */
    public final LorvevelSdkManager flowManager;
    public final String tag2 = "AB155xDeviceControl";
    public final LorvevelLogger logger2 = LorvevelLogger.getInstance();
    /**
     * These hold the last channel and behavior confirmed by a FindMeCommand success.
     * GET_FIND_MY_BUDS answers from them without contacting the device, so it reports 0 and 0
     * until a set has succeeded.
     */
    public volatile int findMyChannel, findMyBehavior;
    /**
     * agentRight decides which side the agent's values belong to: audio channels, sealing bytes,
     * and gesture parity. partnerExists decides how many role replies a request waits for.
     * multiAiPending records that the partner confirmed a multi-AI write before the agent did.
     */
    public volatile boolean agentRight, partnerExists, multiAiPending;
    /**
     * multiAiStatus keeps the requested voice-assistant index so the success reply can echo it.
     * ancVaIndex keeps the index the agent reported, so the partner's report can be compared
     * against it.
     */
    public volatile int multiAiStatus, ancVaIndex;
    /**
     * agentDevice is the connector's own device object and is updated in place. partnerDevice is a
     * separate record that is filled only from partner replies and from GET_DEVICE_INFO.
     */
    public final LorvevelDevice agentDevice, partnerDevice;

    public Ab155xDeviceControl(LorvevelSdkManager flowManager, LorvevelConnector connector) {
        ancSettings = new LorvevelAncSettings();
        findMyChannel = 0;
        findMyBehavior = 0;
        agentRight = false;
        partnerExists = false;
        multiAiPending = false;
        multiAiStatus = 0;
        ancVaIndex = 0;
        this.flowManager = flowManager;
        agentDevice = connector.device;
        String agentAddr = agentDevice.getTargetAddr();
        // mmiManager talks through the host that the connector's linker returns for the agent's
        // target address.
        AbstractHost host = connector.linker.getHost(agentAddr);
        partnerDevice = new LorvevelDevice();
        // The partner record starts empty except for the agent's preferred protocol.
        partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());
        if (agentDevice.getPreferredProtocol() != ConnectionProtocol.PROTOCOL_BLE &&
                agentDevice.getPreferredProtocol() != ConnectionProtocol.PROTOCOL_LEA) {
            SppConnectionParams addr = new SppConnectionParams(agentDevice.getTargetAddr());
        } else {
            BleConnection target = new BleConnection(agentDevice.getTargetAddr());
            target.relatedDeviceMac = agentDevice.getRelatedDeviceMAC();
        }

        mmiManager = new MmiManager(host);
        // Registering this object on the manager routes the manager's stage callbacks and
        // OnRespSuccess here.
        mmiManager.addListener("AB155xDeviceControl", this);
        mmiManager.stopOnFail = true;
    }

    /**
     * Only logs. No result is sent, so the running request keeps waiting for later callbacks.
     */
    @Override
    public final void onStarted() {
        String func = "function = notifySetKeyMap";
        logger2.d(tag2, func);
        // Callbacks that arrive while no request is running are only logged and ignored. The same
        // guard appears in many handlers below.
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Handles one role's battery level. With a partner, executeRequest set isPending to true, so
     * the agent's report only stores its level and the partner's report completes the reply.
     * Without a partner, the agent's report completes the reply and the partner level is stored as
     * -1. Example: no partner and agent reports 80, so the reply carries master 80 and slave -1.
     */
    @Override
    public final void onPairResult(byte role, byte battLeft) {
        String func = "function = OnBattery: role: " + role + "; level: " + battLeft;
        logger2.d(tag2, func);
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        // the report is complete once the last expected earbud has answered
        boolean isComplete = role == DeviceRole2.AGENT.getId() ? !flowManager.runningFlow.isPending : role == DeviceRole2.PARTNER.getId();
        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setBatteryInfo(battLeft);
            if (isComplete) {
                partnerDevice.setBatteryInfo(-1);
            }
        } else {
            partnerDevice.setBatteryInfo(battLeft);
        }
        // Only a GET_BATTERY_INFO request gets an answer. Reports that arrive during other
        // requests just refresh the device records.
        if (!isComplete || flowManager.runningFlow.command != LorvevelSdkManager.FlowCommand.GET_BATTERY_INFO) {
            return;
        }
        LorvevelBatteryInfo info = new LorvevelBatteryInfo();
        info.setMasterLevel(agentDevice.getBatteryInfo());
        info.setSlaveLevel(partnerDevice.getBatteryInfo());
        LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
        msgObj.setMessageId(LorvevelMessageID.BATTERY_STATUS);
        msgObj.setMsgContent(info);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
    }

    /**
     * This handler does not check for a running request; updateResult itself drops the result when
     * none is running. Any value other than 0xFF becomes a boolean: 0x01 gives true and 0x00 gives
     * false.
     */
    @Override
    public final void onFlagChanged(byte autoPauseStatus) {
        LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
        msgObj.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        // 0xFF marks a failed query
        if (autoPauseStatus == (byte) 0xFF) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msgObj);
        } else {
            msgObj.setMsgContent(autoPauseStatus != 0);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        }
    }

    /**
     * Stores the agent's ANC gain, which arrives in hundredths, and stores the status byte as the
     * device filter index that currentAncFilterOrdinal later maps. It sends no reply itself.
     */
    @Override
    public final void onParamSetWithFlag(byte status, short gain, byte filter) {
        String func = "function = notifyAncStatus(byte status, short gain, byte mode)";
        logger2.d(tag2, func);
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        // Example: a gain of 250 is stored as 2.5. A negative short gives a negative gain.
        double agentGain = gain / 100.0;
        ancSettings.setAncGain(agentGain);
        ancSettings.setAncPassthruFilter(status);
    }

    /**
     * Handles a role's confirmation after an NV reload. What the confirmation means depends on the
     * running command: a gesture set or reset, or a multi-AI write. For any other command it does
     * nothing.
     */
    @Override
    public final void onModeChanged(boolean status, byte role) {
        String func = "function = notifyReloadNv";
        logger2.d(tag2, func);
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        if (flowManager.runningFlow != null && (flowManager.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_GESTURE_STATUS || flowManager.runningFlow.command == LorvevelSdkManager.FlowCommand.RESET_GESTURE_STATUS)) {
            func = "function = notifyReloadNv: SetGestureInfo status: " + status + "; role: " + role;
            logger2.d(tag2, func);
            // isLast is true for an agent report when there is no partner, and for a partner
            // report. An agent report that arrives while a partner exists is ignored, so the
            // partner's confirmation settles the request.
            boolean isLast = role == DeviceRole2.AGENT.getId() ? !partnerExists : role == DeviceRole2.PARTNER.getId();
            if (isLast) {
                if (!status) {
                    func = "error = notifySetGestureInfo: ";
                    String errMsg = "SetGestureInfo has wrong status =" + status;
                    logger2.d(tag2, func + errMsg);
                    failFlow(flowManager.runningFlow, errMsg);
                    return;
                }

                // Only a confirmed write promotes pendingGestures to currentGestures. Later
                // gesture queries then see the merged list that executeRequest built.
                KeyActionRegistry.currentGestures = KeyActionRegistry.pendingGestures;
                List<LorvevelGestureSettings> gestures = toGestureSettings(KeyActionRegistry.pendingGestures);
                LorvevelGestureMsg msgObj = new LorvevelGestureMsg(gestures);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
                return;
            }
            return;
        }
        // Multi-AI writes need the partner confirmation first. A successful partner report sets
        // multiAiPending. A successful agent report then succeeds if there is no partner or if the
        // partner has already confirmed. A failed report from either role, or a report from any
        // other role, fails the request.
        if (flowManager.runningFlow != null && flowManager.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_MULTI_AI_STATUS) {
            if (role == DeviceRole2.PARTNER.getId() && status) {
                multiAiPending = true;
            } else if (role == DeviceRole2.AGENT.getId() && status) {
                if (partnerExists && !multiAiPending) {
                    logger2.d(tag2, "error = notifyReloadNv: Set AI setting then reload Nv failed.");
                    failFlow(flowManager.runningFlow, "Set AI setting then reload Nv failed.");
                } else {
                    LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
                    msgObj.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    msgObj.setMsgContent(multiAiStatus);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
                }
            } else {
                logger2.d(tag2, "error = notifyReloadNv: Set AI setting then reload Nv failed.");
                failFlow(flowManager.runningFlow, "Set AI setting then reload Nv failed.");
            }
        }
    }

    /**
     * Records which side the agent is on before the running-request check. agentRight and the flow
     * manager's copy therefore stay current even when no request is running. The channel
     * assignment below only happens while a request runs.
     */
    @Override
    public final void onAudioEnabled(boolean status) {
        String func = "function = notifyAgentIsRight: " + status;
        logger2.d(tag2, func);
        agentRight = status;
        flowManager.isAgentRight = status;
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        // The partner always takes the opposite stereo side. Example: agentRight true gives agent
        // STEREO_RIGHT and partner STEREO_LEFT.
        if (agentRight) {
            agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
            partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            agentDevice.setChannel(AudioChannel.STEREO_LEFT);
            partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }

    /**
     * Stores the reported string as the firmware version of the matching role. Any role other than
     * the agent is treated as the partner. No reply is sent.
     */
    @Override
    public final void onDeviceName(byte role, String version) {
        String func = "function = notifyFwVersion: role: " + role + "; version: " + version;
        logger2.d(tag2, func);
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setFirmwareVer(version);
        } else {
            partnerDevice.setFirmwareVer(version);
        }
    }

    /**
     * Answers a multi-AI query in role order. The agent reports first and its index is kept in
     * ancVaIndex. Without a partner, the agent's report answers the query. With a partner, the
     * partner's report succeeds only if its index matches. Example: agent 2 then partner 2
     * succeeds with 2; agent 2 then partner 1 fails.
     */
    @Override
    public final void onConfigChanged(byte role, boolean status, byte lVaIndex) {
        String func = "function = notifyGetVaIndex";
        logger2.d(tag2, func);
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        if (role == DeviceRole2.AGENT.getId()) {
            // An agent report with no AI setting fails the request only when there is no partner.
            // With a partner, execution continues and still stores lVaIndex for the later
            // comparison.
            if (!status) {
                logger2.d(tag2, "error = notifyGetVaIndex: Agent doesn't exist AI setting.");
                if (!partnerExists) {
                    failFlow(flowManager.runningFlow, "Agent doesn't exist AI setting.");
                    return;
                }
            }
            if (!partnerExists) {
                LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
                msgObj.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msgObj.setMsgContent((int) lVaIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
            }
            ancVaIndex = lVaIndex;
        } else if (role == DeviceRole2.PARTNER.getId()) {
            if (!status) {
                logger2.d(tag2, "error = notifyGetVaIndex: Partner doesn't exist AI setting.");
                failFlow(flowManager.runningFlow, "Partner doesn't exist AI setting.");
            } else {
                if (lVaIndex == ancVaIndex) {
                    LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
                    msgObj.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    msgObj.setMsgContent((int) lVaIndex);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
                } else {
                    String message = "Agent and Partner have the different AI setting.";
                    logger2.d(tag2, "error = notifyGetVaIndex: " + message);
                    failFlow(flowManager.runningFlow, message);
                }
            }
        }
    }

    /**
     * Stores the name of the reporting role. No reply is sent here.
     */
    @Override
    public final void onNamed(byte role, boolean isDefaultDeviceName, String deviceName) {
        String func = "function = notifyDeviceName: role: " + role + "; deviceName: " + deviceName + "; isDefault: " + isDefaultDeviceName;
        logger2.d(tag2, func);

        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }

        // An empty name that is not flagged as the default leaves the stored name unchanged. A
        // default flag stores the name even when it is empty.
        if (deviceName.length() == 0 && !isDefaultDeviceName) {
            //the device name is not set
        } else {
            if (role == DeviceRole2.AGENT.getId()) {
                agentDevice.setDeviceName(deviceName);
            } else {
                partnerDevice.setDeviceName(deviceName);
            }
        }
    }

    /**
     * Handles unsolicited device notifications by module id and pushes them through
     * updateGlobalResult, so it runs whether or not a request is pending. Module ids not listed
     * are ignored.
     */
    @Override
    public final void onProgress(int moduleId, int status) {
        String func = "function = notifyUpdateDeviceStatus";
        logger2.d(tag2, func);

        if (moduleId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            // For ANC notifications, the status is the device filter index. A fresh settings
            // object carries the UI filter and the gain for that filter's class. Example: status 6
            // maps to PassThrough2 and carries the stored pass-through gain; status 0 carries 0.0.
            LorvevelAncSettings module209 = (LorvevelAncSettings) ancSettings;
            module209.setAncPassthruFilter(status);
            int uiFilter = this.currentAncFilterOrdinal();
            LinkedList<LorvevelAncSettings> ancSettingsList;
            ancSettingsList = new LinkedList<>();
            LorvevelAncSettings sdkSettings = new LorvevelAncSettings();
            sdkSettings.setFilter(uiFilter);
            if (uiFilter == UI_ANC_FILTER.ANC1.ordinal() || uiFilter == UI_ANC_FILTER.ANC2.ordinal() || uiFilter == UI_ANC_FILTER.ANC3.ordinal() || uiFilter == UI_ANC_FILTER.ANC4.ordinal()) {
                sdkSettings.setGain(module209.getAncGain());
            } else if (uiFilter == UI_ANC_FILTER.PassThrough1.ordinal() || uiFilter == UI_ANC_FILTER.PassThrough2.ordinal() || uiFilter == UI_ANC_FILTER.PassThrough3.ordinal()) {
                sdkSettings.setGain(module209.getPassthruGain());
            } else {
                sdkSettings.setGain(0.0);
            }
            ancSettingsList.add(sdkSettings);
            LorvevelAncStatusMsg msgObj = new LorvevelAncStatusMsg(ancSettingsList);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            // Each battery push fills only the reporting slot and marks the other two slots as -1.
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(status);
            info.setSlaveLevel(-1);
            info.setBoxLevel(-1);
            LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msgObj.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(status);
            info.setBoxLevel(-1);
            LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msgObj.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(-1);
            info.setBoxLevel(status);
            LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msgObj.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
            LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(LorvevelMessageID.TWS_STATUS);
            msgObj.setMsgContent(status != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
            // Pushing TWS_STATUS also updates partnerExists inside updateGlobalResult. A follow-up
            // GET_TWS_CONNECT_STATUS request with no listener is then queued. When the status is
            // 1, the connector re-checks the device role.
            getTwsConnectStatus(null);
            if (status == 1) {
                flowManager.connector.checkDeviceRole();
            }
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            msgObj.setMsgContent(status);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        }
    }

    /**
     * Forwards the raw bytes of notifications the device layer reports as unknown. For this module
     * id, lArg must be a byte array or the cast throws.
     */
    @Override
    public final void onResult(int moduleId, Object lArg) {
        if (moduleId == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
            LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            msgObj.setMsgContent((byte[]) lArg);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        }
    }

    /**
     * Completes requests whose last stage reports plain success, matched by the stage's simple
     * class name. A device-name success is taken from the relay stage when a partner exists and
     * from the direct stage otherwise, so only the stage that matches the current pairing answers.
     */
    @Override
    public final void OnRespSuccess(String stageName) {
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        if (stageName.equals(FindMeCommand.class.getSimpleName())) {
            logger2.d(tag2, "state = OnRespSuccess - MmiStageFindMe");
            LorvevelMyBudsInfo budsInfo = new LorvevelMyBudsInfo();
            DeviceRequest runningFlow = flowManager.runningFlow;
            if (runningFlow != null) {
                // Copies the find-me values from the request's extras into the cached fields, so a
                // later GET_FIND_MY_BUDS can answer without asking the device.
                findMyChannel = (Integer) runningFlow.extras.get("DEVICE_CHANNEL");
                findMyBehavior = (Integer) flowManager.runningFlow.extras.get("BEHAVIOR");
                budsInfo.setTargetDeviceChannel(findMyChannel);
                budsInfo.setBehavior(findMyBehavior);
            }
            LorvevelMyBudsMsg msgObj = new LorvevelMyBudsMsg(budsInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        } else if (!partnerExists && stageName.equals(MmiStageSetDeviceName.class.getSimpleName())) {
            logger2.d(tag2, "state = OnRespSuccess - SetClassicDeviceName");
            LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(LorvevelMessageID.DEVICE_NAME);
            DeviceRequest runningFlow = flowManager.runningFlow;
            if (runningFlow != null) {
                msgObj.setMsgContent((String) runningFlow.extras.get("DEVICE_NAME"));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        } else if (partnerExists && stageName.equals(MmiStageSetDeviceNameRelay.class.getSimpleName())) {
            logger2.d(tag2, "state = OnRespSuccess - SetClassicDeviceNameRelay");
            LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(LorvevelMessageID.DEVICE_NAME);
            DeviceRequest runningFlow = flowManager.runningFlow;
            if (runningFlow != null) {
                msgObj.setMsgContent((String) runningFlow.extras.get("DEVICE_NAME"));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        } else if (stageName.equals(NvKeyWriteTask.class.getSimpleName())) {
            logger2.d(tag2, "state = OnRespSuccess - MmiStage_WriteNV");
            // An NV write success answers SET_ANC_SETTINGS with the whole shared ancSettings. That
            // stage is queued only when saving, and onAbort replies instead when the save flag is
            // off.
            if (flowManager.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_ANC_SETTINGS) {
                LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
                ancSettingsList.add(ancSettings);
                LorvevelAncStatusMsg msgObj = new LorvevelAncStatusMsg(ancSettingsList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
            }
        }
    }

    /**
     * Ends the running request with STATUS_TIMEOUT. The message carries the request's own message
     * id and its command, so the listener can tell which request expired.
     */
    @Override
    public final void onResponseTimeout() {
        DeviceRequest runningFlow = flowManager.runningFlow;
        if (runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msgObj = null;
        if (runningFlow != null) {
            logger2.d(tag2, "error = onResponseTimeout: " + flowManager.runningFlow.command);
            msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(flowManager.runningFlow.messageId);
            msgObj.setMsgContent("TIMEOUT: " + flowManager.runningFlow.command);
        }
        updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msgObj);
    }

    /**
     * Reports a stopped stage queue as STATUS_FAIL, with the given reason, under the running
     * request's message id.
     */
    @Override
    public final void onStopped(String reason) {
        String func = "function = onStopped: " + reason;
        logger2.d(tag2, func);
        DeviceRequest runningFlow = flowManager.runningFlow;
        if (runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msgObj = null;
        if (runningFlow != null) {
            logger2.d(tag2, "onStopped: " + flowManager.runningFlow.command);
            msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(flowManager.runningFlow.messageId);
            msgObj.setMsgContent("FAIL: " + reason);
        }
        updateResult(LorvevelStatusCode.STATUS_FAIL, msgObj);
    }

    /**
     * Stores the pass-through gain, which arrives in hundredths: 120 becomes 1.2. It then sets the
     * shared settings' filter to the current UI filter and its gain to what queryGain returns for
     * that filter, and answers with the shared settings object.
     */
    @Override
    public final void onScheduleChanged(short sGain) {
        String func = "function = notifyGetPassThruGain";
        logger2.d(tag2, func);
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }

        LorvevelAncSettings module209 = (LorvevelAncSettings) ancSettings;
        double agentPassthruGain = sGain / 100.0;
        module209.setPassthruGain(agentPassthruGain);

        int uiFilter = this.currentAncFilterOrdinal();
        double uiGain = module209.queryGain(uiFilter);
        module209.setFilter(uiFilter);
        module209.setGain(uiGain);

        LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
        ancSettingsList.add(module209);
        LorvevelAncStatusMsg msgObj = new LorvevelAncStatusMsg(ancSettingsList);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
    }

    /**
     * Echoes the raw short gain as PURE_ANC_GAIN content without scaling. The other gain callbacks
     * divide by 100.
     */
    @Override
    public final void onTimeout(short sGain) {
        String func = "function = notifySetAncPassThruPureGainOnly";
        logger2.d(tag2, func);

        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
        msgObj.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
        msgObj.setMsgContent(sGain);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
    }

    /**
     * Keeps the raw ANC NV data. SET_ANC_SETTINGS later reuses the first byte of this data when it
     * builds the saved record.
     */
    @Override
    public final void onRawData(byte[] data) {
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }

        ancSettings.setAncData(data);
    }

    /**
     * Does the same storage as onParamSetWithFlag: the gain in hundredths goes to the agent ANC
     * gain, and the mode becomes the device filter index. No reply is sent.
     */
    @Override
    public final void onParamSet(byte mode, short gain) {
        String func = "function = notifyAncStatus";
        logger2.d(tag2, func);

        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }

        double agentGain = gain / 100.0;
        ancSettings.setAncGain(agentGain);
        ancSettings.setAncPassthruFilter(mode);
    }

    @Override
    public final void onDataReceived(byte type, byte[] status) {
        String func = "function = notifyLeakageDetectionStatus";
        logger2.d(tag2, func);
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }

        // Only type 0 with a three-byte status whose first byte is 1 answers. Other reports are
        // dropped and the request keeps waiting. Byte 1 is the agent's sealing value and byte 2 is
        // the partner's, placed by agentRight. Example: with agentRight, [1, 40, 55] gives right
        // 40 and left 55.
        if (type == 0) {
            if (status[0] == 1 && status.length == 3) {
                LorvevelSealingInfo info = new LorvevelSealingInfo();
                if (agentRight) {
                    info.setRightSealing(status[1] == 0 ? 0 : status[1]);
                    info.setLeftSealing(status[2] == 0 ? 0 : status[2]);
                } else {
                    info.setLeftSealing(status[1] == 0 ? 0 : status[1]);
                    info.setRightSealing(status[2] == 0 ? 0 : status[2]);
                }

                LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
                msgObj.setMessageId(LorvevelMessageID.SEALING_STATUS);
                msgObj.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
            }
        }
    }

    /**
     * Only logs and sends no result.
     */
    @Override
    public final void onEnd() {
        String func = "function = notifySetVaIndex";
        logger2.d(tag2, func);

        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Intentionally empty handler; nothing is recorded.
     */
    @Override
    public final void onAudioPathNotify() {
    }

    /**
     * Answers GET_GESTURE_STATUS from KeyActionRegistry.currentGestures once the last expected
     * role has reported. The GESTURE extra selects what is returned: 255 gives every entry except
     * ids 9 and 10, 254 gives even ids, 253 gives odd ids, and any other value gives the first
     * entry with that id.
     */
    @Override
    public final void onQueried(byte keyId) {
        String func = "function = notifyGetKeyMap";
        logger2.d(tag2, func);
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        if (flowManager.runningFlow.command != LorvevelSdkManager.FlowCommand.GET_GESTURE_STATUS) {
            return;
        }
        // isAgent is true for the report that settles the request: an agent report with no
        // partner, or a partner report. An agent report while a partner exists gives false and is
        // ignored.
        boolean isAgent = keyId == DeviceRole2.AGENT.getId() ? (partnerExists ? false : true) : keyId == DeviceRole2.PARTNER.getId();
        int gestureId = (int) (Integer) flowManager.runningFlow.extras.get("GESTURE");
        List<GestureEntry> reply = new ArrayList<>();
        // An empty list under 255 still succeeds, with an empty gesture message.
        if (gestureId == 255) {
            if (isAgent) {
                for (int i = 0; i < KeyActionRegistry.currentGestures.size(); i++) {
                    if (((KeyActionRegistry.currentGestures.get(i).gestureId != 9) && (KeyActionRegistry.currentGestures.get(i).gestureId != 10))) {
                        reply.add(KeyActionRegistry.currentGestures.get(i));
                    }
                }
                func = "state = GetGestureInfo: return all gesture info: ";
                logger2.d(tag2, func + describeGestures(reply));
                LorvevelGestureMsg msgObj = new LorvevelGestureMsg(toGestureSettings(reply));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
            }
        } else if (gestureId == 254 || gestureId == 253) {
            if (isAgent) {
                for (GestureEntry gesture : KeyActionRegistry.currentGestures) {
                    int g = gestureId == 254 ? 0 : 1;
                    if (gesture.gestureId != 9 && gesture.gestureId != 10 && gesture.gestureId % 2 == g) {
                        GestureEntry gesturex = new GestureEntry();
                        gesturex.gestureId = gesture.gestureId;
                        gesturex.actionId = gesture.actionId;
                        reply.add(gesturex);
                    }
                }
                if (reply.size() > 0) {
                    func = "variable = GetGestureInfo: total gesture info: ";
                    logger2.d(tag2, func + describeGestures(KeyActionRegistry.currentGestures));
                    func = "variable = GetGestureInfo: returned gesture info: ";
                    logger2.d(tag2, func + describeGestures(reply));
                    LorvevelGestureMsg msgObj = new LorvevelGestureMsg(toGestureSettings(reply));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
                } else {
                    func = "error = notifyGetGestureInfo: It can't get corresponding gesture action id.";
                    logger2.d(tag2, func);
                    failFlow(flowManager.runningFlow, "It can't get corresponding gesture action id.");
                }
            }
        } else {
            // A single id returns a copy of its first match and stops. If nothing matches, the
            // request fails.
            if (isAgent) {
                for (GestureEntry gesture : KeyActionRegistry.currentGestures) {
                    if (gesture.gestureId == gestureId) {
                        GestureEntry gesturex = new GestureEntry();
                        gesturex.gestureId = gesture.gestureId;
                        gesturex.actionId = gesture.actionId;
                        reply.add(gesturex);

                        func = "variable = GetGestureInfo: total gesture info: ";
                        logger2.d(tag2, func + describeGestures(KeyActionRegistry.currentGestures));
                        func = "variable = GetGestureInfo: returned gesture info: ";
                        logger2.d(tag2, func + describeGestures(reply));
                        LorvevelGestureMsg msgObj = new LorvevelGestureMsg(toGestureSettings(reply));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
                        return;
                    }
                }
                func = "error = notifyGetGestureInfo: It can't get corresponding gesture action id.";
                logger2.d(tag2, func);
                failFlow(flowManager.runningFlow, "It can't get corresponding gesture action id.");
            }
        }
    }

    /**
     * Maps the boolean to the smart-switch scale that setSmartSwitchStatus uses: true gives 2 (on)
     * and false gives 1 (off).
     */
    @Override
    public final void onEnabledChanged(boolean isOn) {
        String func = "function = onGameModeStateChanged";
        logger2.d(tag2, func);
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
        msgObj.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        msgObj.setMsgContent(isOn ? 2 : 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
    }

    /**
     * Only guards and logs; no result is produced. onReady and onFinished below behave the same
     * way.
     */
    @Override
    public final void onRhoDone() {
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
    }

    @Override
    public final void onTick() {
    }

    @Override
    public final void onReady() {
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Answers SET_ANC_SETTINGS only on the off path (filter 0), which queued a single command. It
     * reads ANC_PASSTHRU_FILTER from the running request, so a request without that extra makes
     * the unboxing throw.
     */
    @Override
    public final void onIdle() {
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        int filter = (int) (Integer) flowManager.runningFlow.extras.get("ANC_PASSTHRU_FILTER");
        if (filter == 0) {
            LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
            ancSettingsList.add(ancSettings);
            LorvevelAncStatusMsg msgObj = new LorvevelAncStatusMsg(ancSettingsList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        }
    }

    /**
     * Updates partnerExists and the flow manager's copy before the running-request check, so later
     * requests see the new pairing even when this arrives unsolicited. A GET_TWS_CONNECT_STATUS
     * request is answered with the new value.
     */
    @Override
    public final void onConnectionChanged(boolean isPartnerExists) {
        String func = "function = notifyPartnerIsExisting";
        logger2.d(tag2, func);
        partnerExists = isPartnerExists;
        flowManager.isPartnerExisting = partnerExists;
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
        if (flowManager.runningFlow != null && flowManager.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_TWS_CONNECT_STATUS) {
            LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
            msgObj.setMessageId(LorvevelMessageID.TWS_STATUS);
            msgObj.setMsgContent(partnerExists);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        }
    }

    @Override
    public final void onAbort() {
        String func = "function = notifySetAncPassThruGain";
        logger2.d(tag2, func);

        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }

        // Answers SET_ANC_SETTINGS only when the save flag is off. When saving, the reply comes
        // from the NvKeyWriteTask success in OnRespSuccess instead.
        if (!ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
            ancSettingsList.add(ancSettings);
            LorvevelAncStatusMsg msgObj = new LorvevelAncStatusMsg(ancSettingsList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        }
    }

    /**
     * Reports the state shifted by one, so 0 becomes 1 and 1 becomes 2 on the smart-switch scale.
     */
    @Override
    public final void onModuleAttached(byte state) {
        String func = "function = notifyGameModeState";
        logger2.d(tag2, func);
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
        msgObj.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        msgObj.setMsgContent(state + 1); // 0:Unknown; 1:Off, 2:On
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
    }

    @Override
    public final void onFinished() {
        if (flowManager.runningFlow == null) {
            logger2.d(tag2, "state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Stores the vid and mid strings for the reporting role. Any role other than the agent is
     * treated as the partner.
     */
    @Override
    public final void onInfo(byte pid, String vid, String mid) {
        String func = "function = notifyFwInfo: role: " + pid;
        logger2.d(tag2, func);

        if (pid == DeviceRole2.AGENT.getId()) {
            agentDevice.setDeviceVid(vid);
            agentDevice.setDevicePid(mid);
            agentDevice.setDeviceMid(mid);

            // The agent's report answers only when there is no partner. Otherwise the partner's
            // report answers with both device records, agent first. This relies on the agent
            // reporting before the partner.
            if (!partnerExists) {
                LinkedList<LorvevelDevice> deviceList = new LinkedList<>();
                deviceList.add(agentDevice);
                LorvevelDeviceInfoMsg msgObj = new LorvevelDeviceInfoMsg(deviceList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
            }
        } else {
            partnerDevice.setDeviceVid(vid);
            partnerDevice.setDevicePid(mid);
            partnerDevice.setDeviceMid(mid);

            LinkedList<LorvevelDevice> deviceList = new LinkedList<>();
            deviceList.add(agentDevice);
            deviceList.add(partnerDevice);
            LorvevelDeviceInfoMsg msgObj = new LorvevelDeviceInfoMsg(deviceList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
        }
    }

    /**
     * Returns a custom command's response bytes, as SEND_CUSTOM_CMD content, to whichever request
     * is running.
     */
    @Override
    public final void onBytes(byte[] data) {
        LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
        msgObj.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        msgObj.setMsgContent(data);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
    }

    /**
     * Unsupported here: it logs at error level and returns without calling the listener, so the
     * caller gets no reply. Every other method below that logs "Not Support" behaves the same way.
     */
    @Override
    public final void getAdaptiveEqDetectionRuntimeStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getAdaptiveEqDetectionStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getAdaptiveEqInfo(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getAdvancedPassthroughStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    /**
     * Exposes the shared MMI manager. Stages queued through it report back to this object's
     * callbacks.
     */
    @Override
    public final MmiManager getLorvevelMmiMgr() {
        return mmiManager;
    }

    @Override
    public final void getAncSetting(LorvevelDeviceListener listener) {
        String func = "function = getAncSetting-begin";
        logger2.d(tag2, func);
        // Like the other request methods, this only wraps the call in a DeviceRequest and queues
        // it on flowManager. executeRequest later handles GET_ANC_SETTINGS by queueing a refresh
        // stage and a default stage.
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, listener);
        flowManager.addFlow(lDeviceFlow);
        logger2.d(tag2, "function = getAncSetting-end");
    }

    @Override
    public final void getAudioFeatureCapability(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {
        String func = "function = getAutoPlayPauseStatus";
        logger2.d(tag2, func);

        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void getSmartSwitchStatus(LorvevelDeviceListener listener) {
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void getAutoPowerOffStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getBatteryInfo(LorvevelDeviceListener listener) {
        // The reply is assembled in onPairResult from one or two role reports, depending on
        // isPending.
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void getDeviceInfo(LorvevelDeviceListener listener) {
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void getDynamicLRStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getEarCanalCompensationStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getFindMyBuds(LorvevelDeviceListener listener) {
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int performanceIndex, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getFullAdaptiveAncStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getGameChatMixRatio(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getGameMicVolume(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getGestureStatus(int gestureId, LorvevelDeviceListener listener) {
        HashMap<String, Object> lExtras;
        lExtras = new HashMap<>();
        // The gesture id travels in the GESTURE extra. onQueried reads 255 as all, 254 as even
        // ids, 253 as odd ids, and anything else as a single id.
        lExtras.put("GESTURE", gestureId);
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, lExtras, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void getLeAudioBisState(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getLinkHistory(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getMultiAIStatus(LorvevelDeviceListener listener) {
        String func = "function = getMultiAIStatus-begin";
        logger2.d(tag2, func);

        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, listener);
        flowManager.addFlow(lDeviceFlow);
        logger2.d(tag2, "function = getMultiAIStatus-end");
    }

    @Override
    public final void getNvkeyInfo(boolean checkList, short keyNum, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void getPairingModeState(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getRunningOTAInfo(LorvevelDeviceListener listener) {
        // executeRequest answers this at once from flowManager's FOTA status, or cancels it for
        // earbuds that have no partner.
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void getSealingStatus(LorvevelDeviceListener listener) {
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void getSealingStatusWithMusic(String OGGFilePath, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getShareModeState(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getSidetoneState(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getTouchStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getTwsConnectStatus(LorvevelDeviceListener listener) {
        // Also queued by onProgress on a TWS notification, with a null listener.
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void getWindDetectionStatus(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void getWindInfo(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void resetGestureStatus(int gestureId, LorvevelDeviceListener listener) {
        HashMap<String, Object> lExtras;
        lExtras = new HashMap<>();
        // RESET_GESTURE: 255 clears every gesture, while 254 and 253 drop even or odd ids from the
        // current set. Any other value is treated like 253.
        lExtras.put("RESET_GESTURE", gestureId);
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, lExtras, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void resetLeAudioBis(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void restoreAncUserTriggerCoef(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void resumeDsp(boolean isResume, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void scanLeAudioBroadcastSource(int maxResults, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource leAudioBroadcastSource, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings cmdType, LorvevelDeviceListener listener) {
        HashMap<String, Object> lExtras = new HashMap<>();
        // Stores the command bytes and the expected response type as extras. executeRequest reads
        // them back as a byte array and a Byte.
        lExtras.put("SEND_CUSTOM_CMD", cmdType.getCommand());
        lExtras.put("RESP_CUSTOM_TYPE", cmdType.getRespType());
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, lExtras, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(int status, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int status, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int status, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void setAdvancedPassthroughStatus(int status, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void setAncSetting(LorvevelAncSettings ancParames, boolean enableOrNot, LorvevelDeviceListener listener) {
        String func = "function = setAncSetting-begin";
        logger2.d(tag2, func);
        HashMap<String, Object> lExtras = new HashMap<>();
        // Captures the caller's filter, gain, save flag, ANC mode and sync mode as extras. The
        // shared ancSettings only changes when executeRequest runs the request, not here.
        lExtras.put("ANC_PASSTHRU_FILTER", ancParames.getFilter());
        lExtras.put("ANC_PASSTHRU_GAIN", ancParames.getGain()); //double -> short(100)
        lExtras.put("ANC_SAVE_OR_NOT", enableOrNot);
        lExtras.put("ANC_FILTER_MODE", ancParames.getAncMode());
        lExtras.put("ANC_SYNC_MODE", ancParames.getSyncMode());
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, lExtras, listener);
        flowManager.addFlow(lDeviceFlow);
        logger2.d(tag2, "function = setAncSetting-end");
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {
        String func = "function = setAutoPlayPauseStatus: " + "enableOrNot:" + enableOrNot;
        logger2.d(tag2, func);
        HashMap<String, Object> lExtras = new HashMap<>();
        // The flag is read back as a Boolean and sent as a single on/off stage.
        lExtras.put("AUTO_PAUSE_ONOFF", enableOrNot);
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, lExtras, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void setSmartSwitchStatus(int onOffValue, LorvevelDeviceListener listener) {
        HashMap<String, Object> lExtras = new HashMap<>();
        lExtras.put("SMART_SWITCH_STATUS", onOffValue); // 0:Unknown; 1:Off, 2:On
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, lExtras, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void setAutoPowerOffStatus(int minute, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void setDeviceLink(byte[] deviceLink, int profileTypes, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void setDeviceName(String deviceName, LorvevelDeviceListener listener) {
        HashMap<String, Object> lExtras;
        lExtras = new HashMap<>();
        // OnRespSuccess reuses DEVICE_NAME as the reply content once the name stage succeeds.
        lExtras.put("DEVICE_NAME", deviceName);
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, lExtras, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo info, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void setFindMyBuds(int target, int action, LorvevelDeviceListener listener) {
        HashMap<String, Object> lExtras = new HashMap<>();
        // target and action are stored as given. executeRequest maps them to the FindMeCommand
        // selector, mode and on arguments.
        lExtras.put("DEVICE_CHANNEL", target);
        lExtras.put("BEHAVIOR", action);
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, lExtras, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void setFullAdaptiveAncStatus(int onoff, LorvevelFullAdaptiveAncInfo info, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void setGameChatMixRatio(int MixRatio, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void setGameMicVolume(int volume, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> gesture, LorvevelDeviceListener listener) {
        HashMap<String, Object> lExtras;
        lExtras = new HashMap<>();
        // The caller's list is stored as given and is converted to GestureEntry objects only when
        // the request runs.
        lExtras.put("GESTURELIST", gesture);
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, lExtras, listener);
        flowManager.addFlow(lDeviceFlow);
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] leAudioBroadcastCode, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void setMultiAIStatus(int voiceAssistant, LorvevelDeviceListener listener) {
        String func = "function = setMultiAIStatus-begin";
        logger2.d(tag2, func);
        HashMap<String, Object> lExtras;
        lExtras = new HashMap<>();
        // voiceAssistant is stored as MULTIAI and becomes multiAiStatus when the request runs.
        lExtras.put("MULTIAI", voiceAssistant);
        DeviceRequest lDeviceFlow = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, lExtras, listener);
        flowManager.addFlow(lDeviceFlow);
        logger2.d(tag2, "function = setMultiAIStatus-end");
    }

    @Override
    public final void setNvkeyInfo(LorvevelNvkeyInfo info, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void setPairingModeState(int pairingMode, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void setPureAncGain(double agentPureGain, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);

    }

    @Override
    public final void setShareMode(byte shareMode, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void setSidetoneState(LorvevelSidetoneInfo state, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void setTouchStatus(int touchInfo, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void setWindDetectionStatus(int status, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, "error = " + func);
    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void stopAncUserTrigger(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void stopLeAudioBis(LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void suspendDsp(boolean isSuspend, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings coef, LorvevelDeviceListener listener) {
        String func = "Not Support";
        logger2.e(tag2, func);
    }

    /**
     * Starts the running request. It stamps isPending with partnerExists, then, per command,
     * queues MMI stages, answers at once from cached state, or cancels. It returns false only for
     * commands it does not handle; cancelled, answered and queued requests all return true. Stage
     * replies later arrive through the listener callbacks.
     */
    @Override
    public final boolean executeRequest(DeviceRequest lFlowObj) {
        String func = "function = execFlow";
        logger2.d(tag2, func);
        String message;
        func = "execFlow: " + lFlowObj.command;
        logger2.d(tag2, func);
        // isPending marks that a partner reply is expected. onPairResult and the GET_BATTERY_INFO
        // case both depend on it.
        lFlowObj.isPending = partnerExists;
        func = "variable = " + new Gson().toJson(lFlowObj);
        logger2.d(tag2, func);
        switch (lFlowObj.command) {
            case GET_DEVICE_INFO -> {
                func = "function = doGetDeviceInfo-begin";
                logger2.d(tag2, func);
                // Agent stages are queued before partner stages. The device records' MACs, roles
                // and connectable flags are set here from the pairing state, not from replies.
                // Both MACs take the agent's target address.
                mmiManager.enqueueInit();
                mmiManager.enqueueRoleReset(DeviceRole2.AGENT);
                agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
                mmiManager.enqueueRole(DeviceRole2.AGENT);
                mmiManager.enqueueRoleSetup(DeviceRole2.AGENT);
                if (partnerExists) {
                    mmiManager.enqueueRoleReset(DeviceRole2.PARTNER);
                    mmiManager.enqueueRole(DeviceRole2.PARTNER);
                    mmiManager.enqueueRoleSetup(DeviceRole2.PARTNER);
                    agentDevice.setRole(DeviceRole.TWS_MASTER);
                    agentDevice.setConnectable(true);
                    partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
                    partnerDevice.setRole(DeviceRole.TWS_SLAVE);
                    partnerDevice.setConnectable(false);
                } else {
                    agentDevice.setRole(DeviceRole.MASTER);
                    agentDevice.setConnectable(true);
                }

                func = "function = doGetDeviceInfo-end";
                logger2.d(tag2, func);
            }
            case GET_ANC_SETTINGS -> {
                logger2.d(tag2, "function = doGetAncSettings-begin");
                // The reply comes from callbacks that store into ancSettings and then answer.
                mmiManager.enqueueRefresh();
                mmiManager.enqueueDefault();
                logger2.d(tag2, "function = doGetAncSettings-end");
            }
            case GET_AUTO_PLAY_PAUSE_STATUS -> {
                logger2.d(tag2, "function = doGetAutoPlayPauseStatus-begin");
                // The auto play/pause state is read through a key-map stage offered directly to
                // stageQueue, after which the queue is started explicitly.
                mmiManager.stageQueue.offer(new MmiStageGetKeyMap(mmiManager, 1));
                mmiManager.startStageQueue();
                logger2.d(tag2, "function = doGetAutoPlayPauseStatus-end");
            }
            case SET_AUTO_PLAY_PAUSE_STATUS -> {
                logger2.d(tag2, "function = doSetAutoPlayPauseStatus-begin");
                boolean enableOrNot = (boolean) (Boolean) lFlowObj.extras.get("AUTO_PAUSE_ONOFF");
                mmiManager.stageQueue.offer(new SetOnOffCommand(mmiManager, enableOrNot));
                mmiManager.startStageQueue();
                logger2.d(tag2, "function = doSetAutoPlayPauseStatus-end");
            }
            case GET_BATTERY_INFO -> {
                logger2.d(tag2, "function = doGetBatteryInfo-begin");
                mmiManager.enqueueModule(DeviceRole2.AGENT.getId());
                // The partner battery query is queued only when isPending is set, matching the
                // completion rule in onPairResult.
                if (lFlowObj.isPending) mmiManager.enqueueModule(DeviceRole2.PARTNER.getId());
                logger2.d(tag2, "function = doGetBatteryInfo-end");
            }
            case GET_SMART_SWITCH_STATUS -> {
                logger2.d(tag2, "function = doGetSmartSwitchStatus-begin");
                mmiManager.enqueueIdle();
                logger2.d(tag2, "function = doGetSmartSwitchStatus-end");
            }
            case SEND_CUSTOM_CMD -> {
                byte[] command = (byte[]) lFlowObj.extras.get("SEND_CUSTOM_CMD");
                // Extras are stored as Object, so the type is unboxed from a Byte. A missing entry
                // would throw here.
                byte respType = (byte) (Byte) lFlowObj.extras.get("RESP_CUSTOM_TYPE");
                mmiManager.sendCustomCommand(respType, command);
            }
            case SET_SMART_SWITCH_STATUS -> {
                logger2.d(tag2, "function = doSetSmartSwitchStatus-begin");
                int g_game_kret;
                g_game_kret = (int) (Integer) lFlowObj.extras.get("SMART_SWITCH_STATUS"); // 0:Unknown; 1:Off, 2:On

                // Only 1 and 2 queue a stage. Any other value, including 0, queues nothing and
                // produces no reply from this method.
                if (g_game_kret == 1) // off
                    mmiManager.enqueueVisibility(false);
                else if (g_game_kret == 2) // on
                    mmiManager.enqueueVisibility(true);
                logger2.d(tag2, "function = doSetSmartSwitchStatus-end");
            }
            case GET_MULTI_AI_STATUS -> {
                logger2.d(tag2, "function = doGetMultiAiStatus-begin");
                // Earbuds without a partner are cancelled at once. Other device types query with
                // the partner flag, and onConfigChanged answers.
                if (flowManager.deviceType == DeviceType.EARBUDS && !partnerExists) {
                    message = "Partner is not found.";
                    cancelFlow(lFlowObj, message);
                    logger2.d(tag2, "error = doGetMultiAiStatus: " + message);
                } else {
                    mmiManager.enqueueConnect(partnerExists);
                }
                logger2.d(tag2, "function = doGetMultiAiStatus-end");
            }
            case GET_TWS_CONNECT_STATUS -> {
                logger2.d(tag2, "function = doGetTwsConnectStatus-begin");

                mmiManager.enqueueInit();
                // The answer comes from onConnectionChanged, which checks that
                // GET_TWS_CONNECT_STATUS is running.
                mmiManager.enqueueReset();

                logger2.d(tag2, "function = doGetTwsConnectStatus-end");
            }
            case GET_FIND_MY_BUDS -> {
                logger2.d(tag2, "function = doGetFindMyBuds-begin");
                // Answered from the cached findMy fields without contacting the device. The
                // content is set on the message again after construction.
                LorvevelMyBudsInfo budsInfo = new LorvevelMyBudsInfo();
                budsInfo.setTargetDeviceChannel(findMyChannel);
                budsInfo.setBehavior(findMyBehavior);
                LorvevelBaseMsg msgObj = new LorvevelMyBudsMsg(budsInfo);
                msgObj.setMsgContent(budsInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
                logger2.d(tag2, "function = doGetFindMyBuds-end");
            }
            case SET_FIND_MY_BUDS -> {
                logger2.d(tag2, "function = doSetFindMyBuds-begin");
                int g_finder_status = (int) (Integer) lFlowObj.extras.get("DEVICE_CHANNEL");
                int g_finder_type = (int) (Integer) lFlowObj.extras.get("BEHAVIOR");
                int sel;
                // Maps the channel to the selector: 0 gives 2, 1 gives 1, 3 gives 2, and 2 or any
                // other value gives 0.
                if (g_finder_status == 0) {
                    sel = 2;
                } else if (g_finder_status == 1) {
                    sel = 1;
                } else if (g_finder_status == 2 || g_finder_status != 3) {
                    sel = 0;
                } else {
                    sel = 2;
                }
                int mode = 0, on;
                // Maps the behavior to flags: 1 gives on=1, mode=0; 2 gives on=0, mode=1; 3 gives
                // on=1, mode=1; any other value gives on=0, mode=0.
                if (g_finder_type == 1) {
                    on = 1;
                } else if (g_finder_type == 2) {
                    on = 0;
                    mode = 1;
                } else if (g_finder_type == 3) {
                    on = 1;
                    mode = 1;
                } else {
                    on = 0;
                }

                mmiManager.stageQueue.offer(new FindMeCommand(mmiManager, (byte) mode, (byte) on, (byte) sel));
                mmiManager.startStageQueue();
                logger2.d(tag2, "function = doSetFindMyBuds-end");
            }
            case GET_SEALING_STATUS -> {
                logger2.d(tag2, "function = doGetSealingStatus-begin");
                // Sealing needs both earbuds. Without a partner, or on a headset, the request is
                // cancelled. Otherwise onDataReceived answers.
                if (partnerExists) {
                    if (this.flowManager.deviceType == DeviceType.HEADSET) {
                        message = "Headset doesn't support getSealingStatus. Please use Earbuds instead.";
                        logger2.d(tag2, "error = doGetSealingStatus: " + message);
                        cancelFlow(lFlowObj, message);
                    } else {
                        mmiManager.enqueueStageTask();
                        logger2.d(tag2, "function = doGetSealingStatus-end");
                    }
                } else {
                    logger2.d(tag2, "error = doGetSealingStatus: Please check both of earbuds exist.");
                    cancelFlow(lFlowObj, "Please check both of earbuds exist.");
                }
            }
            case GET_RUNNING_OTA_INFO -> {
                logger2.d(tag2, "function = doGetRunningOTAInfo-begin");

                if (flowManager.deviceType == DeviceType.EARBUDS && !partnerExists) {
                    message = "Partner is not found.";
                    cancelFlow(lFlowObj, message);
                    logger2.d(tag2, "error = doGetRunningOTAInfo: " + message);
                } else {
                    // Answered immediately from the FOTA status held by the flow manager.
                    LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
                    otaInfo.setFotaStatus(flowManager.fotaStatus);

                    LorvevelOTAInfoMsg msgObj = new LorvevelOTAInfoMsg(otaInfo);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msgObj);
                }
                logger2.d(tag2, "function = doGetRunningOTAInfo-end");
            }
            case GET_GESTURE_STATUS -> {
                logger2.d(tag2, "function = doGetGestureStatus-begin");
                // Clears the shared current gesture list before the query stage runs. onQueried
                // then answers from whatever the list holds when the last report arrives.
                KeyActionRegistry.currentGestures.clear();
                logger2.d(tag2, "variable = mIsPartnerExisting: " + partnerExists);
                mmiManager.enqueueMode(partnerExists);
                logger2.d(tag2, "function = doGetGestureStatus-end");
            }
            case SET_MULTI_AI_STATUS -> {
                logger2.d(tag2, "function = doSetMultiAiStatus-begin");
                // multiAiStatus is stored before the partner check so the success reply in
                // onModeChanged can echo it.
                multiAiStatus = (int) (Integer) lFlowObj.extras.get("MULTIAI");

                logger2.d(tag2, "variable = Ai index: " + multiAiStatus);
                if (flowManager.deviceType == DeviceType.EARBUDS && !partnerExists) {
                    message = "Partner is not found.";
                    cancelFlow(lFlowObj, message);
                    logger2.d(tag2, "error = doSetMultiAiStatus: " + message);
                } else {
                    // Resetting multiAiPending here prevents a partner confirmation from an
                    // earlier request from satisfying this one.
                    multiAiPending = false;
                    mmiManager.enqueueAudio(partnerExists, (byte) multiAiStatus);
                }
                logger2.d(tag2, "function = doSetMultiAiStatus-end");
            }
            case SET_DEVICE_NAME -> {
                logger2.d(tag2, "function = setDeviceName-begin");
                if (flowManager.deviceType == DeviceType.EARBUDS && !partnerExists) {
                    message = "Partner is not found.";
                    cancelFlow(lFlowObj, message);
                    logger2.d(tag2, "error = setDeviceName: " + message);
                } else {
                    String devcieName = (String) lFlowObj.extras.get("DEVICE_NAME");
                    // The partner flag decides which name stage OnRespSuccess waits for: the relay
                    // stage with a partner, the direct stage without.
                    mmiManager.enqueueDeviceName(devcieName, partnerExists);
                }
                logger2.d(tag2, "function = setDeviceName-end");
            }
            case SET_ANC_SETTINGS -> {
                logger2.d(tag2, "function = doSetAncSettings-begin");
                int g_ANC_index; // g_ANC_index: 0:Off, 1:ANC1, 2:ANC2, 3:ANC3, 4:ANC4, 5:PT1, 6:PT2, 7:PT3
                int g_filter = (int) (Integer) lFlowObj.extras.get("ANC_PASSTHRU_FILTER");
                double g_passThruGain = (double) (Double) lFlowObj.extras.get("ANC_PASSTHRU_GAIN");
                boolean g_isAncDataSave = (boolean) (Boolean) lFlowObj.extras.get("ANC_SAVE_OR_NOT");
                int enum_filterType = (int) (Integer) lFlowObj.extras.get("ANC_FILTER_MODE");
                int enum_ancSyncMode = (int) (Integer) lFlowObj.extras.get("ANC_SYNC_MODE");
                // The save flag stored here later picks which callback answers: the NV write
                // success when saving, onAbort when not.
                ancSettings.setSaveOrNot(g_isAncDataSave);
                ancSettings.setAncMode(enum_filterType);
                double g_agent_g = ancSettings.getAncGain();
                double g_agent_pg = ancSettings.getPassthruGain();
                // g_filter must be a valid UI_ANC_FILTER ordinal, or the array lookup throws. The
                // request gain replaces the ANC gain for ANC1 to ANC4 and the pass-through gain
                // for PassThrough1 to PassThrough3, and the other gain keeps its stored value.
                // Example: PassThrough2 with 1.5 gives index 6 and pass-through gain 1.5.
                UI_ANC_FILTER useFilter = UI_ANC_FILTER.values()[g_filter];
                switch (useFilter) {
                    case ANC1 -> {
                        g_ANC_index = 1;
                        g_agent_g = g_passThruGain;
                    }
                    case ANC2 -> {
                        g_ANC_index = 2;
                        g_agent_g = g_passThruGain;
                    }
                    case ANC3 -> {
                        g_ANC_index = 3;
                        g_agent_g = g_passThruGain;
                    }
                    case ANC4 -> {
                        g_ANC_index = 4;
                        g_agent_g = g_passThruGain;
                    }
                    case PassThrough1 -> {
                        g_ANC_index = 5;
                        g_agent_pg = g_passThruGain;
                    }
                    case PassThrough2 -> {
                        g_ANC_index = 6;
                        g_agent_pg = g_passThruGain;
                    }
                    case PassThrough3 -> {
                        g_ANC_index = 7;
                        g_agent_pg = g_passThruGain;
                    }
                    default -> {
                        g_ANC_index = 0;
                    }
                }

                ancSettings.setAncGain(g_agent_g);
                ancSettings.setPassthruGain(g_agent_pg);
                ancSettings.setAncPassthruFilter(g_ANC_index);
                // The shared settings also keep the request's UI filter and gain, so the replies
                // built from ancSettings echo the request.
                ancSettings.setGain(g_passThruGain);
                ancSettings.setFilter(g_filter);

                // A sync mode of -1 becomes 0xFF. Any other value is narrowed to a byte.
                byte ancSyncMode = (byte) 0xFF;
                if (enum_ancSyncMode != -1) {
                    ancSyncMode = (byte) enum_ancSyncMode;
                }
                // The off path sends a single command with the sync mode, with no gain and no NV
                // write. onIdle answers it.
                if (g_ANC_index == 0) {
                    mmiManager.enqueueCommand(ancSyncMode);
                } else {
                    // When saving, the NV task goes ahead of the ANC command in the queue. Its
                    // success is what answers the request in OnRespSuccess.
                    if (g_isAncDataSave) {
                        logger2.d(tag2, "function = readAncNV");
                        mmiManager.stageQueue.offer(new NvKeyWriteTask(mmiManager, 1));
                        mmiManager.startStageQueue();
                    }
                    mmiManager.stageQueue.offer(new AncOnCommand(mmiManager, (byte) g_ANC_index, (byte) enum_filterType, ancSyncMode));
                    mmiManager.startStageQueue();
                    // The gain is sent in hundredths, truncated toward zero: 1.257 becomes 125.
                    mmiManager.enqueueTimedCommand((short) (int) ((g_passThruGain) * 100.0), ancSyncMode, false);
                    if (g_isAncDataSave) {
                        logger2.d(tag2, "function = saveAncSettingToNv");
                        int ancPassthruFilter = ancSettings.getAncPassthruFilter();
                        double savedAncGain = ancSettings.getAncGain();
                        double savedPassthruGain = ancSettings.getPassthruGain();
                        // Before any NV read has answered there is no data; its flags then
                        // count as 0.
                        byte[] ancData = ancSettings.getAncData() != null ? ancSettings.getAncData() : new byte[1];
                        // NV layout: flags, filter, ANC gain (2 bytes), pass-through gain (2 bytes)
                        byte[] nvData = new byte[6];
                        // Bit 0 of the flags byte is set when a filter is active, and the other
                        // bits are carried over from the stored NV data. Example: stored flags
                        // 0x06 with index 5 give 0x07.
                        if (ancPassthruFilter != 0) {
                            nvData[0] = (byte) (ancData[0] | 1);
                        } else {
                            nvData[0] = (byte) (ancData[0] & 0xfe);
                        }
                        nvData[1] = (byte) ancPassthruFilter;
                        // Each gain is stored as hundredths in the two bytes returned by
                        // ByteUtil.shortToBytes. Example: 1.25 becomes 125.
                        byte[] ancGainBytes = ByteUtil.shortToBytes((short) (int) (savedAncGain * 100.0));
                        nvData[2] = ancGainBytes[0];
                        nvData[3] = ancGainBytes[1];
                        byte[] passthruGainBytes = ByteUtil.shortToBytes((short) (int) (savedPassthruGain * 100.0));
                        nvData[4] = passthruGainBytes[0];
                        nvData[5] = passthruGainBytes[1];
                        // The six-byte record is queued as custom data, with partnerExists passed
                        // along.
                        mmiManager.enqueueCustomData(57740, partnerExists, nvData);
                    }
                    logger2.d(tag2, "function = doSetAncSettings-end");
                }
            }
            case SET_GESTURE_STATUS -> {
                logger2.d(tag2, "function = doSetGestureStatus-begin");
                // The list comes from setGestureStatus and must hold LorvevelGestureSettings
                // elements.
                List gestureList = (List) lFlowObj.extras.get("GESTURELIST");
                logger2.d(tag2, "variable = From API: gesture info: " + describeGestures(toGestureEntries(gestureList)));
                logger2.d(tag2, "variable = Got Before: gesture info: " + describeGestures(KeyActionRegistry.currentGestures));
                // pendingGestures starts as the requested entries and is merged below.
                // currentGestures is left untouched until onModeChanged confirms the write.
                KeyActionRegistry.pendingGestures = toGestureEntries(gestureList);
                if (!partnerExists) {
                    List<GestureEntry> toSet = KeyActionRegistry.pendingGestures;
                    // gestures with this parity belong to the partner earbud
                    int partnerParity = agentRight ? 1 : 0;
                    boolean targetsPartner = false;
                    for (int i = 0; i < toSet.size(); i++) {
                        // Example: with agentRight and no partner, any odd id targets the partner
                        // and cancels the request.
                        if (toSet.get(i).gestureId % 2 == partnerParity) {
                            targetsPartner = true;
                            break;
                        }
                    }
                    if (targetsPartner) {
                        message = "SetGestureInfo to partner; but partner does not exist.";
                        logger2.d(tag2, "error = SetGestureStatus: " + message);
                        cancelFlow(lFlowObj, message);
                        // break leaves the switch, so executeRequest still returns true after
                        // cancelling.
                        break;
                    }
                }
                // Any requested id 9 or 10, or action 210 or 211, cancels the whole request before
                // anything is queued.
                for (int i = 0; i < KeyActionRegistry.pendingGestures.size(); i++) {
                    if (KeyActionRegistry.pendingGestures.get(i).gestureId == 9 || KeyActionRegistry.pendingGestures.get(i).gestureId == 10) {
                        message = "AB155x doesn't support gesture (DLONG)";
                    } else if (KeyActionRegistry.pendingGestures.get(i).actionId == 210 || KeyActionRegistry.pendingGestures.get(i).actionId == 211) {
                        message = "AB155x doesn't support gesture action (SHARE_MODE_SWITCH/SHARE_MODE_FOLLOWER_SWITCH)";
                    } else {
                        message = "";
                    }
                    if (!message.isEmpty()) {
                        logger2.d(tag2, "error = SetGestureStatus: " + message);
                        cancelFlow(lFlowObj, message);
                        return true;
                    }
                }
                // keep the current gestures that the request does not override
                for (int i = 0; i < KeyActionRegistry.currentGestures.size(); i++) {
                    boolean notRequested = true;
                    for (int j = 0; j < gestureList.size(); j++) {
                        if (((LorvevelGestureSettings) gestureList.get(j)).getGestureId() == KeyActionRegistry.currentGestures.get(i).gestureId) {
                            notRequested = false;
                            break;
                        }
                    }
                    // Requested entries stay first and untouched current ones follow. Example:
                    // current {1→5, 2→6} with request {2→7} gives pending {2→7, 1→5}.
                    if (notRequested) {
                        KeyActionRegistry.pendingGestures.add(KeyActionRegistry.currentGestures.get(i));
                    }
                }
                logger2.d(tag2, "state = To set after Combined: gesture info: " + describeGestures(KeyActionRegistry.pendingGestures));
                logger2.d(tag2, "variable = mIsPartnerExisting: " + partnerExists);
                // The merged list is written through the setup stage, and onModeChanged settles
                // the request.
                mmiManager.enqueueSetup(partnerExists);
                logger2.d(tag2, "function = doSetGestureStatus-end");
            }
            case RESET_GESTURE_STATUS -> {
                logger2.d(tag2, "function = doResetGestureStatus-begin");
                int resetId = (int) (Integer) lFlowObj.extras.get("RESET_GESTURE");
                // A value of 255 resets to an empty list. Otherwise the ids of the chosen parity
                // are removed from the current set. Example: current {1,2,3} reset with 254 leaves
                // {1,3}.
                if (resetId == 255) {
                    KeyActionRegistry.pendingGestures = new ArrayList<>();
                } else {
                    logger2.d(tag2, "variable = mIsAgentRight: " + agentRight);
                    // Without a partner, the parity that belongs to the partner cannot be reset:
                    // 253 when the agent is right, 254 when it is left.
                    if (!partnerExists && agentRight && resetId == 253 || !partnerExists && !agentRight && resetId == 254) {
                        message = "ResetGestureInfo to partner; but partner does not exist.";
                        logger2.d(tag2, "error = flowObj: " + message);
                        cancelFlow(lFlowObj, message);
                        break;
                    }
                    int parity = resetId == 254 ? 0 : 1;
                    logger2.d(tag2, "variable = Reset gesture ID: " + resetId);
                    logger2.d(tag2, "variable = Got Before: gesture info: " + describeGestures(KeyActionRegistry.currentGestures));
                    ArrayList<GestureEntry> kept = new ArrayList<>();
                    for (int i = 0; i < KeyActionRegistry.currentGestures.size(); i++) {
                        if (KeyActionRegistry.currentGestures.get(i).gestureId % 2 != parity) {
                            kept.add(KeyActionRegistry.currentGestures.get(i));
                        }
                    }
                    KeyActionRegistry.pendingGestures = kept;
                }
                logger2.d(tag2, "variable = To set after Combined: gesture info: " + describeGestures(KeyActionRegistry.pendingGestures));
                logger2.d(tag2, "variable = mIsPartnerExisting: " + partnerExists);
                // The reset goes out as a full replacement list through the same setup stage as a
                // set, so onModeChanged confirms it the same way.
                mmiManager.enqueueSetup(partnerExists);
                logger2.d(tag2, "function = doResetGestureStatus-end");
            }
            // Returns false so the caller can tell the command was not handled here.
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the SDK gesture list to GestureEntry pairs in the same order. Every element must be
     * a LorvevelGestureSettings, or the cast throws.
     */
    public final ArrayList toGestureEntries(List list) {
        ArrayList list2;
        list2 = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            GestureEntry lGo_i = new GestureEntry(((LorvevelGestureSettings) list.get(i)).getGestureId(), ((LorvevelGestureSettings) list.get(i)).getActionId());
            list2.add(lGo_i);
        }
        return list2;
    }

    /**
     * Builds a log string. A null or empty list gives "null"; entries (1,5) and (2,6) give
     * "<GestureID,ActionID> <1,5> <2,6> ".
     */
    public final String describeGestures(List<GestureEntry> gestures) {
        String result = "null";

        if (gestures == null || gestures.size() == 0) {
            return result;
        }

        result = "<GestureID,ActionID> ";
        for (GestureEntry gesture : gestures) {
            result += "<" + gesture.gestureId + ",";
            result += gesture.actionId + "> ";
        }

        return result;
    }

    /**
     * The reverse of toGestureEntries: it builds one LorvevelGestureSettings per entry and keeps
     * the order.
     */
    public final List<LorvevelGestureSettings> toGestureSettings(List<GestureEntry> gestures) {
        ArrayList<LorvevelGestureSettings> list;
        list = new ArrayList<>();
        for (int i = 0; i < gestures.size(); i++) {
            list.add(new LorvevelGestureSettings(gestures.get(i).gestureId, gestures.get(i).actionId));
        }
        return list;
    }

    /**
     * Maps the stored device filter index 0 to 7 to the UI enum ordinal. Any other index yields 0.
     */
    public final int currentAncFilterOrdinal() {
        int n;
        switch (ancSettings.getAncPassthruFilter()) {
            case 0 -> n = UI_ANC_FILTER.OFF.ordinal();
            case 1 -> n = UI_ANC_FILTER.ANC1.ordinal();
            case 2 -> n = UI_ANC_FILTER.ANC2.ordinal();
            case 3 -> n = UI_ANC_FILTER.ANC3.ordinal();
            case 4 -> n = UI_ANC_FILTER.ANC4.ordinal();
            case 5 -> n = UI_ANC_FILTER.PassThrough1.ordinal();
            case 6 -> n = UI_ANC_FILTER.PassThrough2.ordinal();
            case 7 -> n = UI_ANC_FILTER.PassThrough3.ordinal();
            default -> n = 0;
        }
        return n;
    }

    /**
     * Sends STATUS_CANCEL with the reason prefixed by "CANCEL: " under the given flow's message
     * id. Like every result, it goes to the running request through updateResult, which then
     * advances the queue.
     */
    public final void cancelFlow(DeviceRequest flow, String reason) {
        LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
        msgObj.setMessageId(flow.messageId);
        msgObj.setMsgContent("CANCEL: " + reason);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, msgObj);
    }

    /**
     * The same as cancelFlow, but with STATUS_FAIL and a "FAIL: " prefix.
     */
    public final void failFlow(DeviceRequest flow, String reason) {
        LorvevelBaseMsg msgObj = new LorvevelBaseMsg();
        msgObj.setMessageId(flow.messageId);
        msgObj.setMsgContent("FAIL: " + reason);
        updateResult(LorvevelStatusCode.STATUS_FAIL, msgObj);
    }

    /**
     * Pushes unsolicited messages to global observers for the listed message ids and drops any
     * other id without notice. A TWS_STATUS message must carry a Boolean, because that value
     * becomes partnerExists.
     */
    public final void updateGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg msgObj) {
        String func = "function = updateGlobalResult";
        logger2.d(tag2, func);
        switch (msgObj.getMsgID()) {
            case TWS_STATUS:
                partnerExists = (Boolean) msgObj.getMsgContent();
                flowManager.isPartnerExisting = partnerExists;
                logger2.d(tag2, "variable = mIsPartnerExisting: " + partnerExists);
                // falls through: the TWS status is pushed as well
            case BATTERY_STATUS:
            case SMART_SWITCH_STATUS:
            case ANC_STATUS:
            case SEALING_STATUS:
            case FIND_ME_STATUS:
            case MULTI_AI_STATUS:
            case AUTO_PAUSE:
            case SEND_CUSTOM_CMD:
            case FOTA_STATUS:
            case UNKNOWN_NOTIFY_FROM_DEVICE:
            case PURE_ANC_GAIN:
            case TOUCH_STATUS:
            case DEVICE_NAME:
            case GESTURE_STATUS:
            case DEVICE_INFO:
                String result = new Gson().toJson(msgObj);
                logger2.d(tag2, "result = " + result);
                // Marks the message as a push before it goes to notifyGlobalChanged.
                msgObj.setPush(true);
                notifyGlobalChanged(status, msgObj);
                break;
            default:
                break;
        }
    }

    /**
     * Delivers a result to the running request and then advances the flow queue. It first tries
     * the flow lock without waiting, then waits up to 3000 ms. If the lock is not obtained, or no
     * request is running, the result is dropped but runNextFlow still runs.
     */
    public final void updateResult(LorvevelStatusCode status, LorvevelBaseMsg msgObj) {
        boolean getLock = false;

        LorvevelSdkManager deviceFlow = this.flowManager;
        String func = "function = updateResult";
        logger2.d(tag2, func);
        String result = new Gson().toJson(msgObj);
        logger2.d(tag2, "result = " + result);

        try {
            getLock = deviceFlow.lock.tryLock();
            if (!getLock) {
                getLock = deviceFlow.lock.tryLock(3000L, TimeUnit.MILLISECONDS);
            }
            if (getLock) {
                DeviceRequest runningFlow = deviceFlow.runningFlow;
                if (runningFlow != null) {
                    // The ResultNotifier runs on a new thread, so the listener is called from that
                    // thread rather than from this callback.
                    Thread t = new Thread(new ResultNotifier(this, runningFlow, status, msgObj));
                    t.start();
                }
            }
        } catch (Exception e) {
            // An interrupted wait ends up here and is logged. The finally block releases the lock
            // only if it was taken.
            logger2.e(e);
        } finally {
            if (getLock) {
                deviceFlow.lock.unlock();
            }
        }

        // Runs even when nothing was delivered.
        deviceFlow.runNextFlow();
    }
}
