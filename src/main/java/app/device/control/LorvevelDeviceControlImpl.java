/*
 * Adapts a two-earbud device, an agent plus an optional partner, to the SDK's device-control
 * interface by turning API calls into queued requests and device callbacks into results. Each
 * public API method packs its arguments into a DeviceRequest's extras and hands it to
 * flowState.addFlow; the manager later calls executeRequest, which switches on the command and
 * queues stages on one of three command senders. Device replies come back as listener callbacks;
 * most read flowState.runningFlow, build a message and call updateResult, which notifies the
 * request's listener on a new thread and then starts the next queued request. Unsolicited
 * notifications go through updateGlobalResult to notifyGlobalChanged instead, without ending any
 * request. State carried between executeRequest and the later callbacks lives in fields such as
 * partnerExisting, agentIsRight, ancSettings and earCanalInfo, and in the static gesture lists of
 * KeyActionRegistry.
 */
package app.device.control;

import android.util.Log;

import com.lorvevel.libNativeAnc1568.NativeAnc1568;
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
import com.lorvevel.sdk.api.message.LorvevelCodecConfig;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroupBisInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelPBPInfo;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import connection.BleConnection;
import connection.SppConnectionParams;
import lorvevel.listeners.AncCallback;
import lorvevel.listeners.AncManager;
import lorvevel.listeners.AncLogHelper;
import anc.model.AdaptiveAncStatus;
import anc.model.AdaptiveCoefs;
import anc.model.AncConstants;
import anc.model.EnvironmentInfo;
import anc.stage.StartAncUserTriggerStage;
import anc.stage.WindOrEnvironmentInfoGet;
import bytes.ByteUtil;
import app.device.control.LorvevelSdkManager.FlowCommand;
import mmi.MmiListener;
import mmi.MmiManager;
import app.mmi4.MmiStageBisStateCommand;
import app.mmi4.MmiStageGetAudioStatus;
import app.mmi4.MmiStageGetDeviceStatus;
import app.mmi4.MmiStageLeAudioBis;
import app.mmi4.MmiStagePlayBisSubGroupCommand;
import app.mmi4.MmiStageReadAncNvCommand;
import app.mmi4.MmiStageScanBroadcastSourceBisCommand;
import app.mmi4.MmiStageSelectBroadcastSourceCommand;
import app.mmi4.MmiStageSelectBroadcastSourceRelayCommand;
import app.mmi4.MmiStageSetAutoPowerOffCommand;
import app.mmi4.MmiStageSetPassthroughStatusCommand;
import app.mmi4.MmiStageSetBroadcastCode;
import app.mmi4.MmiStageSetBroadcastCodeRelay;
import app.mmi4.MmiStageSetGameChatMixRatioCommand;
import app.mmi4.MmiStageSetSidetoneLevel;
import app.mmi4.SetGameMicVolume;
import registry.KeyActionRegistry;
import gesture.GestureEntry;
import app.host.AbstractHost;
import logging.LogHelper;
import mmi.LorvevelMmiManager;
import app.mmi2.AncOnCommand;
import app.mmi2.FindMeCommand;
import app.mmi2.MmiStageSetDeviceName;
import app.mmi2.MmiStageSetDeviceNameRelay;
import app.mmi2.NvKeyWriteTask;
import device.DeviceRole2;

/**
 * Registers itself as the listener of all three command senders, so every device reply for any
 * request lands in one of the callback methods below. Several listener interfaces are implemented
 * at once, which is why some events have two entry points that forward to one handler at the end
 * of the class.
 */
public final class LorvevelDeviceControlImpl extends SdkBaseControl implements LorvevelDeviceControl, app.mmi.MmiListener, MmiListener, AncCallback {

    /**
     * Log tag for every logger call in the class; the same literal string is also the key under
     * which the constructor registers this object with each of the three senders.
     */
    public final String tag3 = "AB1568DeviceControl";
    /**
     * Shared logger obtained once from getInstance; all debug traces and caught exceptions go
     * through it.
     */
    public final LorvevelLogger logger4 = LorvevelLogger.getInstance();
    /**
     * Manager that owns the request queue, the currently running request, the lock used by
     * updateResult, and flags such as isPartnerExisting, deviceType and fotaStatus. Every result
     * path ends by calling back into it.
     */
    public final LorvevelSdkManager flowState;
    /**
     * Device object supplied by the connector; callbacks fill in its MAC, role, firmware version,
     * VID/PID, name and battery level, and it is always the first entry of a device-info message.
     */
    public final LorvevelDevice agentDevice;
    /**
     * Created here rather than supplied, with the agent's preferred protocol; callbacks whose role
     * byte is not the agent's id write their values into it.
     */
    public final LorvevelDevice partnerDevice;
    /**
     * Stage manager used for device info, ANC on, gestures, device name, find-me, battery and
     * custom commands; stages on it are started with startStageQueue or through its enqueue
     * helpers.
     */
    public final app.mmi.MmiManager mmiManager;
    /**
     * Second stage manager built on the same host; it carries the status get/set stages (auto
     * pause, power off, touch, sidetone, game mix, LE audio BIS) that are queued with
     * stageQueue.offer followed by startNextStage.
     */
    public final MmiManager ancCommandSender;
    /**
     * Third manager on the same host, used for environment detection, ear canal compensation and
     * the ANC user-trigger stages; its queue is mStageQueue and is started with pollNextStage.
     */
    public final AncManager environmentCommandSender;

    /**
     * Channel from the last successful find-me request, stored by OnRespSuccess and returned by
     * the find-my-buds query without contacting the device; stays 0 until a find-me request
     * succeeds.
     */
    public volatile int deviceChannel = 0;
    /**
     * Behavior value stored alongside deviceChannel on find-me success and returned with it by the
     * local query.
     */
    public volatile int behavior = 0;
    /**
     * Set from onAudioEnabled. It decides which reply byte is the left or right sealing value, the
     * argument order for environment info, and which gesture-id parity belongs to the partner when
     * no partner is connected.
     */
    public volatile boolean agentIsRight = false;
    /**
     * Written by onConnectionChanged and by the partner-existence case of updateGlobalResult. It
     * is copied into each request's isPending at execution and decides whether an agent reply
     * alone completes a two-earbud request.
     */
    public volatile boolean partnerExisting = false;
    /**
     * Set when the partner acknowledges a multi-AI NV reload, so that the later agent
     * acknowledgment can complete the request; reset to false whenever a new multi-AI set request
     * starts.
     */
    public volatile boolean partnerAiPending = false;
    /**
     * AI index requested by the running multi-AI set request; it is stored before the partner
     * check and echoed back as the result content.
     */
    public volatile int multiAiIndex = 0;
    /**
     * AI index last reported by the agent; a partner's index is compared against it, so it matches
     * the current request only when the agent answered first.
     */
    public volatile int agentAiIndex = 0;
    /**
     * Last sidetone on/off state reported by onModeChanged(byte); onShortValue pairs it with the
     * reported level to build the sidetone result.
     */
    public boolean sidetoneOn = false;
    /**
     * Result of terminateUserTrigger captured when stopAncUserTrigger is called; the stop request
     * reads it later to decide between success and cancel.
     */
    public boolean ancUserTriggerRunning = false;
    /**
     * Scan mode of the last broadcast-source scan request; onStatusByte sends it back as the
     * result content.
     */
    public int bisScanMode = 0;
    /**
     * Single mutable ANC settings object updated by many callbacks (filter code, gains, mode, raw
     * data, save flag). The same instance is put into the lists passed to LorvevelAncStatusMsg for
     * several results.
     */
    public final LorvevelAncSettings ancSettings = new LorvevelAncSettings();
    /**
     * Replaced by a fresh instance each time an ear canal compensation query executes, so a query
     * never reports the on/off value left over from an earlier request; the set request then works
     * on whatever the last query filled in.
     */
    public LorvevelEarCanalCompensationInfo earCanalInfo = new LorvevelEarCanalCompensationInfo();


    /**
     * Requires the connector to have its device and a linker that can resolve a host for the
     * device's target address.
     */
    public LorvevelDeviceControlImpl(LorvevelSdkManager sdkManager, LorvevelConnector connector) {
        this.flowState = sdkManager;
        this.agentDevice = connector.device;

        String targetAddr = agentDevice.getTargetAddr();
        // All three command senders are built on this one host, so they all talk to the same link.
        AbstractHost registry = connector.linker.getHost(targetAddr);

        this.partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());

        if (agentDevice.getPreferredProtocol() != ConnectionProtocol.PROTOCOL_BLE &&
                agentDevice.getPreferredProtocol() != ConnectionProtocol.PROTOCOL_LEA) {
            new SppConnectionParams(agentDevice.getTargetAddr());
        } else {
            BleConnection addr = new BleConnection(agentDevice.getTargetAddr());
            addr.relatedDeviceMac = agentDevice.getRelatedDeviceMAC();
        }

        // Each sender gets the same listener key and has its own stop-on-failure style flag set to
        // true; the field names differ (stopOnFail, stopRequested, mStopOnFail) because the sender
        // classes differ.
        this.mmiManager = new app.mmi.MmiManager(registry);
        mmiManager.addListener("AB1568DeviceControl", this);
        mmiManager.stopOnFail = true;

        ancCommandSender = new MmiManager(registry);
        ancCommandSender.addListener("AB1568DeviceControl", this);
        ancCommandSender.stopRequested = true;

        this.environmentCommandSender = new AncManager(registry);
        environmentCommandSender.addListener("AB1568DeviceControl", this);
        environmentCommandSender.mStopOnFail = true;
    }

    @Override
    public final void onAudioEnabled(boolean agentIsRight) {
        logger4.d(tag3, "function = notifyAgentIsRight: " + agentIsRight);
        this.agentIsRight = agentIsRight;

        LorvevelSdkManager manager = this.flowState;
        manager.isAgentRight = agentIsRight;

        if (manager.runningFlow == null) {
            logger4.d(tag3, "state = mRunningFlow is null");
            return;
        }

        if (agentIsRight) {
            agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
            partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            agentDevice.setChannel(AudioChannel.STEREO_LEFT);
            partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }

    /**
     * Converts the device filter code currently held in ancSettings into a UI_ANC_FILTER ordinal.
     * Codes 0 to 7 and 9 to 11 have a mapping; 8 and any other code return the plain value 0.
     * Example: a stored code of 9 returns PassThrough1's ordinal, a code of 6 returns
     * HybridPassThrough2's.
     */
    public final int getAncFilterIndex() {
        int ordinal;
        switch (ancSettings.getAncPassthruFilter()) {
            case 0 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
            case 1 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
            case 2 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
            case 3 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
            case 4 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
            case 5 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1.ordinal();
            case 6 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2.ordinal();
            case 7 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3.ordinal();
            case 9 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
            case 10 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
            case 11 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
            default -> ordinal = 0;
        }

        return ordinal;
    }

    @Override
    public final void onStatusByte(byte result) {
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE);
        msg.setMsgContent(this.bisScanMode);

        LorvevelStatusCode statusCode;
        if (result == 0) {
            statusCode = LorvevelStatusCode.STATUS_SUCCESS;
        } else {
            statusCode = LorvevelStatusCode.STATUS_FAIL;
        }

        updateResult(statusCode, msg);
    }

    /**
     * Same mapping as getAncFilterIndex but for an argument and without the hybrid pass-through
     * codes, so 5, 6 and 7 return 0 here. Example: 10 gives PassThrough2's ordinal, while 5 gives
     * 0 even though getAncFilterIndex would map it to HybridPassThrough1.
     */
    public final int mapAncFilterIndex(int filter) {
        int ordinal;
        switch (filter) {
            case 0 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
            case 1 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
            case 2 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
            case 3 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
            case 4 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
            case 9 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
            case 10 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
            case 11 -> ordinal = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
            default -> ordinal = 0;
        }

        return ordinal;
    }

    @Override
    public final void onPairStatus(DeviceRole2 role, byte status, byte result) {
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        if (status == 0 && role != DeviceRole2.AGENT) {
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        // The result byte becomes the message content under the BIS-state id through the shared
        // helper.
        LogHelper.setMessageAndByte(msg, LorvevelMessageID.LEAUDIO_GET_BIS_STATE, result);

        LorvevelStatusCode statusCode;
        if (status == 0) {
            statusCode = LorvevelStatusCode.STATUS_SUCCESS;
        } else {
            statusCode = LorvevelStatusCode.STATUS_FAIL;
        }

        updateResult(statusCode, msg);
    }

    /**
     * Ends the given request with STATUS_CANCEL and a "CANCEL: " reason; updateResult also starts
     * the next queued request, so callers break out of their case right after this.
     */
    public final void cancelFlow(DeviceRequest request, String reason) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(request.messageId);
        msg.setMsgContent("CANCEL: " + reason);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
    }

    @Override
    public final void onDeviceName(byte role, String version) {
        String tag = this.tag3;
        String message = "function = notifyFwVersion: role: " + role + "; version: " + version;
        this.logger4.d(tag, message);
        if (flowState.runningFlow == null) {
            this.logger4.d(tag, "state = mRunningFlow is null");
            return;
        }
        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setFirmwareVer(version);
        } else {
            partnerDevice.setFirmwareVer(version);
        }
    }

    /**
     * Ends the given request with STATUS_FAIL and a "FAIL: " prefixed reason, and like every
     * updateResult call moves the queue on.
     */
    public final void failFlow(DeviceRequest request, String msg) {
        LorvevelBaseMsg result = new LorvevelBaseMsg();
        result.setMessageId(request.messageId);
        result.setMsgContent("FAIL: " + msg);
        updateResult(LorvevelStatusCode.STATUS_FAIL, result);
    }

    @Override
    public final void onEvent(DeviceRole2 role, byte status) {
        DeviceRequest request = this.flowState.runningFlow;
        if (request == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        if (status != 0 || role == DeviceRole2.AGENT) {
            byte[] key = (byte[]) request.extras.get("KEY_BROADCAST_CODE");

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE);
            msg.setMsgContent(key);

            LorvevelStatusCode statusCode;
            if (status == 0) {
                statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            } else {
                statusCode = LorvevelStatusCode.STATUS_FAIL;
            }

            updateResult(statusCode, msg);
        }
    }

    /**
     * Pushes an unsolicited device notification to global listeners instead of answering the
     * running request. The message id's ordinal is looked up in SwitchMaps.messageIdMap; table
     * values 1 to 18 are pushed and every other value is dropped silently. Neither runningFlow nor
     * the request queue is touched.
     */
    public final void updateGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        this.logger4.d(this.tag3, "function = updateGlobalResult");

        switch (SwitchMaps.messageIdMap[msg.getMsgID().ordinal()]) {
            case 1:
                // Content must be a Boolean. isPartnerExisting is kept equal to partnerExisting
                // here, just as in notifyPartnerExisting.
                this.partnerExisting = (Boolean) msg.getMsgContent();
                this.flowState.isPartnerExisting = this.partnerExisting;

                AncLogHelper.logBoolean(new StringBuilder("variable = mIsPartnerExisting: "), this.partnerExisting, this.logger4, this.tag3);
                // falls through: the partner state is pushed like the other notifications
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // The whole message is serialized with Gson only for this debug line, for each
                // pushed notification.
                this.logger4.d(this.tag3, "result = " + new Gson().toJson(msg));
                // Marks the message as a push so receivers can tell it from an answer to their own
                // request.
                msg.setPush(true);
                notifyGlobalChanged(status, msg);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onRhoDone() {
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        }
    }

    /**
     * Ends the running request with the given status and message. It takes the manager's lock at
     * once if free, otherwise waits up to 3000 ms. With the lock held and a request running, a new
     * thread runs ResultNotifier so the listener is called off the device callback thread. If the
     * lock is not obtained in time no notification is sent. runNextFlow is called after the lock
     * is released in every case, even when nothing was notified.
     */
    public final void updateResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        LorvevelSdkManager manager = this.flowState;
        this.logger4.d(this.tag3, "function = updateResult");
        this.logger4.d(this.tag3, "result = " + new Gson().toJson(msg));

        boolean locked = false;
        try {
            // The first tryLock takes a free lock without waiting; only if that fails does the
            // timed tryLock wait, and an interrupt during the wait is caught below and logged.
            locked = manager.lock.tryLock() || manager.lock.tryLock(3000L, TimeUnit.MILLISECONDS);
            if (locked) {
                DeviceRequest request = manager.runningFlow;
                if (request != null) {
                    (new Thread(new ResultNotifier(this, request, status, msg))).start();
                }
            }
        } catch (Exception e) {
            this.logger4.e(e);
        } finally {
            // The unlock is tied to the locked flag because the lock may not have been obtained.
            if (locked) {
                manager.lock.unlock();
            }
        }

        // Called outside the lock, so starting the next request never runs while this method still
        // holds it.
        manager.runNextFlow();
    }

    @Override
    public final void onDataReceived(byte status, byte[] data) {
        this.logger4.d(this.tag3, "function = notifyLeakageDetectionStatus");

        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        if (status == 0 && data[0] == 1 && data.length == 3) {
            LorvevelSealingInfo info = new LorvevelSealingInfo();
            if (this.agentIsRight) {
                info.setRightSealing(data[1] == 0 ? 0 : data[1]);
                info.setLeftSealing(data[2] == 0 ? 0 : data[2]);
            } else {
                info.setLeftSealing(data[1] == 0 ? 0 : data[1]);
                info.setRightSealing(data[2] == 0 ? 0 : data[2]);
            }

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SEALING_STATUS);
            msg.setMsgContent(info);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onEnd() {
        this.logger4.d(this.tag3, "function = notifySetVaIndex");
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void onTick() {
    }

    @Override
    public final void onStatusByte3(byte status, byte compensationFilter, byte defaultFilter) {
        this.logger4.d(this.tag3, "notifyEarCanalCompensationStatus");
        DeviceRequest request = this.flowState.runningFlow;
        if (request != null && request.command == LorvevelSdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            this.earCanalInfo.setEarCanalCompensationStatus(status);
            this.earCanalInfo.setEarCanalCompensationFilter(mapAncFilterIndex(compensationFilter));
            this.earCanalInfo.setDefaultFilter(mapAncFilterIndex(defaultFilter));
            // getFilter holds the value stored by onLevelChanged or onParamSetWithFlag during this
            // query, which is why a query creates a fresh earCanalInfo before starting.
            if (this.earCanalInfo.getFilter() == mapAncFilterIndex(compensationFilter) && status == 1) {
                this.earCanalInfo.setEarCanalCompensationOnOff(1);
            } else {
                this.earCanalInfo.setEarCanalCompensationOnOff(0);
            }

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            msg.setMsgContent(this.earCanalInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (request != null && request.command == LorvevelSdkManager.FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS) {
            this.earCanalInfo.setEarCanalCompensationStatus(status);
            this.earCanalInfo.setEarCanalCompensationFilter(mapAncFilterIndex(compensationFilter));
            this.earCanalInfo.setDefaultFilter(mapAncFilterIndex(defaultFilter));

            // Compensation was requested on but the device reports status other than 1, so the set
            // request fails with the testing hint.
            if (this.earCanalInfo.getEarCanalCompensationOnOff() == 1 && status != 1) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
                msg.setMsgContent("Please do ear canal testing first.");

                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            } else if (this.earCanalInfo.getEarCanalCompensationOnOff() == 1) {
                // The raw device filter bytes, not the mapped ordinals, go to enqueueSetMode; the
                // request is answered later when the ANC turn-on success arrives in
                // onResponseSuccess.
                this.environmentCommandSender.enqueueSetMode(compensationFilter);
            } else {
                this.environmentCommandSender.enqueueSetMode(defaultFilter);
            }
        }
    }

    @Override
    public final void onShortValue(short level) {
        this.logger4.d(this.tag3, "function = notifySidetoneLevel");

        LorvevelSidetoneInfo info = new LorvevelSidetoneInfo(this.sidetoneOn, level);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();

        msg.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
        msg.setMsgContent(info);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void onDeviceFlag(DeviceRole2 role, byte flag) {

    }

    @Override
    public final void onModeChanged(byte state) {
        this.logger4.d(this.tag3, "function = notifySidetoneState");
        this.sidetoneOn = state != 0;
    }

    @Override
    public final void onNotify(byte status) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LogHelper.setMessageAndByte(msg, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, status);

        if (status != 0 && status != 1) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        } else {
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void OnRespSuccess(String stageName) {
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        } else {
            if (stageName.equals(FindMeCommand.class.getSimpleName())) {
                this.logger4.d(this.tag3, "state = OnRespSuccess - MmiStageFindMe");
                LorvevelMyBudsInfo info = new LorvevelMyBudsInfo();
                DeviceRequest request = this.flowState.runningFlow;
                if (request != null) {
                    // Both keys are unboxed, so the running request must carry DEVICE_CHANNEL and
                    // BEHAVIOR, as requests from setFindMyBuds do.
                    this.deviceChannel = (Integer) request.extras.get("DEVICE_CHANNEL");
                    this.behavior = (Integer) flowState.runningFlow.extras.get("BEHAVIOR");
                    info.setTargetDeviceChannel(this.deviceChannel);
                    info.setBehavior(this.behavior);
                }

                LorvevelMyBudsMsg msg = new LorvevelMyBudsMsg(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (!this.partnerExisting && stageName.equals(MmiStageSetDeviceName.class.getSimpleName())) {
                this.logger4.d(this.tag3, "state = OnRespSuccess - SetClassicDeviceName");
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
                DeviceRequest request = this.flowState.runningFlow;

                if (request != null) {
                    msg.setMsgContent((String) request.extras.get("DEVICE_NAME"));
                }
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (this.partnerExisting && stageName.equals(MmiStageSetDeviceNameRelay.class.getSimpleName())) {
                this.logger4.d(this.tag3, "state = OnRespSuccess - SetClassicDeviceNameRelay");

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
                DeviceRequest request = this.flowState.runningFlow;
                if (request != null) {
                    msg.setMsgContent((String) request.extras.get("DEVICE_NAME"));
                }

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else if (stageName.equals(NvKeyWriteTask.class.getSimpleName())) {
                this.logger4.d(this.tag3, "state = OnRespSuccess - MmiStage_WriteNV");

                // In an ANC set with save, the NV write is the last stage queued, so its success
                // carries the updated ancSettings as the answer.
                if (this.flowState.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_ANC_SETTINGS) {
                    LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                    list.add(ancSettings);
                    LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
                    this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }
        }
    }

    @Override
    public final void onDataArray(byte type, byte[] data) {
    }

    @Override
    public final void onRefresh() {
    }

    @Override
    public final void onTypeChanged(byte status) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LogHelper.setMessageAndByte(msg, LorvevelMessageID.TOUCH_STATUS, status);
        if (status == 0 || status == 1) {
            this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        }

        this.updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public final void onUpdate(byte state) {
        this.logger4.d(this.tag3, "function = notifyGameMicVolume");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LogHelper.setMessageAndByte(msg, LorvevelMessageID.GAME_MIC_VOLUME, state);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void onStatusChanged(byte first, byte second) {
    }

    @Override
    public final void onDeviceData(DeviceRole2 role, byte status, byte[] data) {

    }

    @Override
    public final void onTimeout(short gain) {
        this.logger4.d(this.tag3, "function = notifySetAncPassThruPureGainOnly");
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        } else {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
            msg.setMsgContent(gain);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onParamUpdated(byte first, byte second) {

    }

    @Override
    public final void onModeChanged(byte first, byte second) {
    }

    @Override
    public final void onValueChanged(int moduleId, Object data) {
        if (moduleId == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            EnvironmentInfo env = (EnvironmentInfo) data;
            LorvevelEnvironmentDetectionInfo info;
            // With the agent on the right, windVelocity is passed before measurement; otherwise
            // the two swap, so each value lands on the side it was measured on. onInfoUpdated uses
            // the same order.
            if (this.agentIsRight) {
                info = new LorvevelEnvironmentDetectionInfo(env.sensorStatus, env.temperatureInt, env.temperatureFraction, env.windVelocity, env.measurement);
            } else {
                info = new LorvevelEnvironmentDetectionInfo(env.sensorStatus, env.temperatureInt, env.temperatureFraction, env.measurement, env.windVelocity);
            }

            msg.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == 8704) {
            // Layout read here: byte 6 scan status, 7 address type, 8 to 13 the six address bytes,
            // 14 advertising SID, 15 RSSI, 16 the length of trailing data, and from 17 the data
            // itself. Bytes 0 to 5 are not read.
            byte[] respData = (byte[]) data;

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BROADCAST_SOURCE);

            LorvevelLogger logger = this.logger4;
            String tag = this.tag3;

            LorvevelLeAudioBroadcastSource info = new LorvevelLeAudioBroadcastSource();

            // An array that is too short throws inside the try; the exception is logged and the
            // partly filled info is still pushed below.
            try {
                byte scanStatus = respData[6];
                byte addrType = respData[7];
                byte[] addr = Arrays.copyOfRange(respData, 8, 14);
                int index = 0;
                int j = addr.length - 1;

                // the address arrives in reverse byte order
                while (index < j) {
                    // Swaps from both ends toward the middle; for six bytes that is three swaps,
                    // so 01 02 03 04 05 06 becomes 06 05 04 03 02 01.
                    byte temp = addr[index];
                    addr[index] = addr[j];
                    addr[j] = temp;
                    ++index;
                    --j;
                }

                info.scanStatus = scanStatus;
                logger.d(tag, "scanStatus= " + info.scanStatus);
                info.addrType = addrType;
                logger.d(tag, "addrType= " + info.addrType);
                info.addr = addr;
                // Spaces in the hex string become colons for addrStr.
                info.addrStr = ByteUtil.toHexString("", addr).replace(' ', ':');
                logger.d(tag, "addrStr= " + info.addrStr);
                info.advertisingSid = respData[14];
                logger.d(tag, "advertisingSid= " + info.advertisingSid);
                info.rssi = respData[15];
                logger.d(tag, "rssi= " + info.rssi);
                logger.d(tag, "data length= " + respData[16]);
                // The length byte is signed, so only 1 to 127 count as present; a byte of 128 or
                // more reads as negative and pbpInfo stays null. The copy itself runs from byte 17
                // to the end of the array rather than by the length byte.
                if (respData[16] > 0) {
                    byte[] pbpData = Arrays.copyOfRange(respData, 17, respData.length);
                    logger.d(tag, "data= " + ByteUtil.toHexString("", pbpData));
                    info.pbpInfo = parsePbpInfo(pbpData);
                } else {
                    info.pbpInfo = null;
                }
            } catch (Exception e) {
                logger.e(e);
            }

            msg.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == 8705) {
            // Subgroup layout: byte 6 sync status, byte 7 subgroup count, then per subgroup an
            // index byte, a 5-byte codec id, a codec-config length and its bytes, a BIS byte, and
            // if that is positive a count byte followed by count entries of index, data length and
            // data.
            byte[] respData = (byte[]) data;

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_SUBGROUP);

            LorvevelLeAudioGroup info = new LorvevelLeAudioGroup();

            // Short data or a count byte of 128 or more (negative in Java, so the array allocation
            // throws) ends parsing here; the exception is logged and the groups filled so far are
            // still pushed.
            try {
                info.syncStatus = respData[6];
                byte groupNumber = respData[7];
                info.subGroups = new LorvevelLeAudioSubGroup[groupNumber];

                int index = 8;
                for (int groupIndex = 0; groupIndex < groupNumber; groupIndex++) {
                    LorvevelLeAudioSubGroup subGroup = new LorvevelLeAudioSubGroup();
                    subGroup.index = respData[index];
                    index++;
                    // Example trace for the first subgroup: index byte at 8, codec id at 9 to 13,
                    // config length at 14; with a length of 4 the config is 15 to 18 and the BIS
                    // byte is read at 19.
                    int codecIdEnd = index + 5;
                    subGroup.codecId = Arrays.copyOfRange(respData, index, codecIdEnd);
                    byte codecConfigLength = respData[codecIdEnd];
                    index = codecIdEnd + 1;
                    // A config length of 0 leaves codecConfig unset and the next byte is read
                    // directly as the BIS byte.
                    if (codecConfigLength > 0) {
                        int codecConfigEnd = codecConfigLength + index;
                        subGroup.codecConfig = parseCodecConfig(Arrays.copyOfRange(respData, index, codecConfigEnd));
                        index = codecConfigEnd;
                    }

                    byte bisNumber = respData[index];
                    index++;
                    // The BIS byte is only tested for being positive; the entry count that sizes
                    // bisInfos is the separate byte that follows it.
                    if (bisNumber > 0) {
                        byte bisCount = respData[index];
                        index++;
                        subGroup.bisInfos = new LorvevelLeAudioSubGroupBisInfo[bisCount];

                        for (int bisIndex = 0; bisIndex < bisCount; bisIndex++) {
                            LorvevelLeAudioSubGroupBisInfo bisInfo = new LorvevelLeAudioSubGroupBisInfo();
                            bisInfo.index = respData[index];
                            index++;
                            byte dataLength = respData[index];
                            index++;
                            // A data length of 0 leaves channelCodecData unset and moves straight
                            // on to the next entry's index byte.
                            if (dataLength > 0) {
                                int dataEnd = dataLength + index;
                                bisInfo.channelCodecData = Arrays.copyOfRange(respData, index, dataEnd);
                                index = dataEnd;
                            }

                            subGroup.bisInfos[bisIndex] = bisInfo;
                        }
                    }

                    info.subGroups[groupIndex] = subGroup;
                }
            } catch (Exception e) {
                this.logger4.e(e);
            }

            msg.setMsgContent(info);
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == 8706) {
            byte[] respData = (byte[]) data;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_SYNC);
            // Only byte 7 of this report is used, boxed as an Integer.
            msg.setMsgContent(Integer.valueOf(respData[7]));
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == 8707) {
            byte[] respData = (byte[]) data;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_TERMINATED);
            // Only byte 6 of this report is used, boxed as an Integer.
            msg.setMsgContent(Integer.valueOf(respData[6]));
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == 8713) {
            byte[] respData = (byte[]) data;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_INFO);
            // Byte 6 becomes a boolean: any nonzero value is true.
            msg.setMsgContent(respData[6] != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
            byte[] respData = (byte[]) data;
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            msg.setMsgContent(respData);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onPartnerChanged(AdaptiveCoefs coefs) {
        DeviceRequest request = this.flowState.runningFlow;
        if (request != null && request.command == LorvevelSdkManager.FlowCommand.START_ANC_USER_TRIGGER) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(coefs.result);
            settings.setFilter(coefs.ancFilterIndex);
            settings.setLeftAncOffset(coefs.firstUuThrd);
            settings.setLeftAncData(coefs.firstCoef);
            settings.setRightAncOffset(coefs.secondUuThrd);
            settings.setRightAncData(coefs.secondCoef);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(settings);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

            // These gain and offset values are built from constant byte pairs and do not depend on
            // the coefficients just reported.
            double leftGain = ByteUtil.bytesToShort((byte) 0, (byte) 0) / 100.0;
            double rightGain = ByteUtil.bytesToShort((byte) 0, (byte) 0) / 100.0;
            short leftOffset = ByteUtil.bytesToShort((byte) 0, (byte) 0);
            short rightOffset = ByteUtil.bytesToShort((byte) 32, (byte) -84);
            EnvironmentInfo info = new EnvironmentInfo((byte) 0, leftGain, rightGain, leftOffset, rightOffset);
            this.logger4.d(this.tag3, "notifyUpdateDeviceData: module id = 300");
            this.environmentCommandSender.mListenerMgr.notifyData(300, info);
        }
    }

    @Override
    public final void onIntPair(int moduleId, int value) {
        if (moduleId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            LorvevelAncSettings settings = this.ancSettings;
            // The code must be stored before getAncFilterIndex runs, because that method reads it
            // back from ancSettings.
            settings.setAncPassthruFilter(value);
            int ancFilterIndex = getAncFilterIndex();

            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            // A new settings object carries only filter and gain; the shared ancSettings keeps its
            // other fields untouched.
            LorvevelAncSettings info = new LorvevelAncSettings();

            info.setFilter(ancFilterIndex);

            double gain;
            // ANC1 to ANC4 report the ANC gain, PassThrough1 to 3 the pass-through gain, and every
            // other filter, including OFF and the hybrid ones, reports 0.0. Example: value 2 maps
            // to ANC2 and reports getAncGain; value 5 maps to HybridPassThrough1 and reports 0.0.
            if (ancFilterIndex != LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() &&
                    ancFilterIndex != LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() &&
                    ancFilterIndex != LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() &&
                    ancFilterIndex != LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                if (ancFilterIndex != LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() &&
                        ancFilterIndex != LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() &&
                        ancFilterIndex != LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()) {
                    gain = 0.0;
                } else {
                    gain = settings.getPassthruGain();
                }
            } else {
                gain = settings.getAncGain();
            }

            info.setGain(gain);
            list.add(info);

            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(value);
            // -1 marks the levels this notice does not carry.
            info.setSlaveLevel(-1);
            info.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);

            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(value);
            info.setBoxLevel(-1);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);

            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(-1);
            info.setBoxLevel(value);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);

            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(value != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            // Queues a connection-status request with no listener; its reply reaches
            // onConnectionChanged, which updates partnerExisting and the manager's flag.
            getTwsConnectStatus(null);
            if (value == 1) {
                // A value of 1 also asks the connector to recheck which device has which role.
                flowState.connector.checkDeviceRole();
            }
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            LogHelper.setMessageAndByte(msg, LorvevelMessageID.TOUCH_STATUS, value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_ADVANCED_PASSTHROUGH.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            LogHelper.setMessageAndByte(msg, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_STATUS.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            LogHelper.setMessageAndByte(msg, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_WIND_DETECTION_STATUS.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            LogHelper.setMessageAndByte(msg, LorvevelMessageID.WIND_DETECTION_STATUS, value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

    }

    @Override
    public final void onCleared() {
    }

    @Override
    public final void onResponseSuccess() {
        this.logger4.d(this.tag3, "OnAncTurnOn");
        DeviceRequest request = this.flowState.runningFlow;

        if (request != null && request.command == LorvevelSdkManager.FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(1);
            settings.setFilter(AncConstants.ancFilter);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(settings);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (request != null && request.command == LorvevelSdkManager.FlowCommand.UPDATE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(0);
            settings.setFilter(AncConstants.ancFilter);
            // These unboxings need the four keys written by updateAncUserTriggerCoef.
            settings.setLeftAncOffset((Integer) this.flowState.runningFlow.extras.get("LEFT_USER_UNAWARE_THRESHOLD"));
            settings.setRightAncOffset((Integer) this.flowState.runningFlow.extras.get("RIGHT_USER_UNAWARE_THRESHOLD"));
            settings.setLeftAncData((byte[]) this.flowState.runningFlow.extras.get("LEFT_USER_TRIGGER_COEF"));
            settings.setRightAncData((byte[]) this.flowState.runningFlow.extras.get("RIGHT_USER_TRIGGER_COEF"));

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (request != null && request.command == LorvevelSdkManager.FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            int filter;
            // On/off was copied from the request in executeRequest, so the filter reported here is
            // the one that onStatusByte3 sent to enqueueSetMode, in its mapped form.
            if (this.earCanalInfo.getEarCanalCompensationOnOff() == 1) {
                filter = this.earCanalInfo.getEarCanalCompensationFilter();
            } else {
                filter = this.earCanalInfo.getDefaultFilter();
            }

            this.earCanalInfo.setFilter(filter);
            msg.setMsgContent(this.earCanalInfo);

            this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if (request == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        }
    }

    @Override
    public final void onCountChanged(int time) {
        this.logger4.d(this.tag3, "function = notifyAutoPowerOffStatus");

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        msg.setMsgContent(time / 60);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void onDeviceChanged(byte state) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        // 0xFF reports a failure
        if (state == -1) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        } else {
            msg.setMsgContent(state != 0);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onDeviceEvent(DeviceRole2 role, byte status) {

    }

    @Override
    public final void onBytesReceived(byte[] data) {
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        ancSettings.setAncData(data);
    }

    @Override
    public final void onFlagUpdated(byte success, byte currentState) {
        DeviceRequest request = this.flowState.runningFlow;
        String reason = "unknown error";

        if (request != null) {
            FlowCommand cmd = FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS;
            FlowCommand command = request.command;

            if (command == cmd || command == FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);

                if (success == 0) {
                    msg.setMsgContent((int) currentState);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    return;
                }

                // Example: success 2 fails the request with "Please check partner status.", while
                // success 7 keeps the default "unknown error".
                if (success == 1) {
                    reason = "Please turn on ANC.";
                } else if (success == 2) {
                    reason = "Please check partner status.";
                } else if (success == 3) {
                    reason = "Please check feature enable status.";
                } else if (success == 4) {
                    reason = "Please turn off PassThrough.";
                }

                msg.setMsgContent(reason);
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
                return;
            }
        }

        if (request != null && request.command == FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            // Returns without a result so the info request stays open until onInfoUpdated answers
            // it.
            if (success == 0) {
                return;
            }

            if (success == 1) {
                reason = "Please turn on ANC.";
            } else if (success == 2) {
                reason = "Please check partner status.";
            } else if (success == 3) {
                reason = "Please check feature enable status.";
            } else if (success == 4) {
                reason = "Please turn off PassThrough.";
            }

            msg.setMsgContent(reason);
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    @Override
    public final void onModeChanged(boolean success, byte role) {
        this.logger4.d(this.tag3, "function = notifyReloadNv");

        DeviceRequest request = this.flowState.runningFlow;
        if (request == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        FlowCommand command = request.command;
        if (command == FlowCommand.SET_GESTURE_STATUS || command == FlowCommand.RESET_GESTURE_STATUS) {
            AncLogHelper.logAppended(role,
                    new StringBuilder("function = notifyReloadNv: SetGestureInfo status: ").append(success)
                            .append("; role: "), this.logger4, this.tag3);

            // only the last expected earbud answers the request
            boolean isComplete;
            // An agent acknowledgment completes only without a partner; a partner acknowledgment
            // always completes, and any other role byte does not.
            if (role == DeviceRole2.AGENT.getId()) {
                isComplete = !this.partnerExisting;
            } else {
                isComplete = role == DeviceRole2.PARTNER.getId();
            }

            if (isComplete) {
                if (!success) {
                    String reason = "SetGestureInfo has wrong status =" + success;
                    AncLogHelper.logString("error = notifySetGestureInfo: ", reason, this.logger4, this.tag3);
                    this.failFlow(this.flowState.runningFlow, reason);
                    return;
                }

                // Only after a successful reload is the pending list made current; this assigns
                // the reference, so both registry fields then point to the same list.
                KeyActionRegistry.currentGestures = KeyActionRegistry.pendingGestures;
                LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(KeyActionRegistry.pendingGestures));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            return;
        }

        if (command == FlowCommand.SET_MULTI_AI_STATUS) {
            // With a partner the partner must acknowledge first. Partner success sets the pending
            // flag; agent success completes only when there is no partner or that flag is set.
            // Every other combination, including an agent success that arrives before the
            // partner's, fails the request.
            if (role == DeviceRole2.PARTNER.getId() && success) {
                this.partnerAiPending = true;
            } else if (role == DeviceRole2.AGENT.getId() && success && (!this.partnerExisting || this.partnerAiPending)) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent(this.multiAiIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else {
                this.logger4.d(this.tag3, "error = notifyReloadNv: Set AI setting then reload Nv failed.");
                this.failFlow(this.flowState.runningFlow, "Set AI setting then reload Nv failed.");
            }
        }
    }

    @Override
    public final void onFeatureUpdated(byte success, AdaptiveAncStatus currentState) {

    }

    @Override
    public final void onLevelChanged(byte type, short value) {
        this.logger4.d(this.tag3, "notifyAncStatus");
        DeviceRequest request = this.flowState.runningFlow;
        if (request != null && request.command == FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            this.earCanalInfo.setFilter(mapAncFilterIndex(type));
        } else {
            this.logger4.d(this.tag3, "function = notifyAncStatus");
            if (this.flowState.runningFlow == null) {
                this.logger4.d(this.tag3, "state = mRunningFlow is null");
            } else {
                ancSettings.setAncGain(value / 100.0);
                ancSettings.setAncPassthruFilter(type);
            }
        }
    }

    @Override
    public final void onParamSetWithFlag(byte status, short value, byte mode) {
        String message = "notifyAncStatus, status = " + status + ", gain = " + value + ", mode = " + mode;
        this.logger4.d(this.tag3, message);
        DeviceRequest request = this.flowState.runningFlow;
        if (request != null && request.command == FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            this.earCanalInfo.setFilter(mapAncFilterIndex(status));
        } else if (request == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        } else {
            ancSettings.setAncGain(value / 100.0);
            ancSettings.setAncPassthruFilter(status);
            ancSettings.setAncMode(mode);
        }
    }

    @Override
    public final void getAdaptiveEqDetectionRuntimeStatus(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void getAdaptiveEqDetectionStatus(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void getAdaptiveEqInfo(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void getAdvancedPassthroughStatus(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_ADVANCED_PASSTHROUGH_STATUS,
                LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final app.mmi.MmiManager getLorvevelMmiMgr() {
        return this.mmiManager;
    }

    @Override
    public final void getAncSetting(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = getAncSetting-begin");
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_ANC_SETTINGS,
                LorvevelMessageID.ANC_STATUS, listener);
        this.flowState.addFlow(request);
        this.logger4.d(this.tag3, "function = getAncSetting-end");
    }

    @Override
    public final void getAudioFeatureCapability(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = getAutoPlayPauseStatus");
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getAutoPowerOffStatus(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = getAutoPowerOffStatus");
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getBatteryInfo(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_BATTERY_INFO,
                LorvevelMessageID.BATTERY_STATUS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getDeviceInfo(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_DEVICE_INFO,
                LorvevelMessageID.DEVICE_INFO, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getDynamicLRStatus(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "error = Not Support");
    }

    @Override
    public final void getEarCanalCompensationStatus(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "getEarCanalCompensationStatus-begin");
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
        this.flowState.addFlow(request);
        this.logger4.d(this.tag3, "getEarCanalCompensationStatus-end");
    }

    @Override
    public final void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = getEnvironmentDetectionInfo");
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_ENVIRONMENT_DETECTION_INFO,
                LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = getEnvironmentDetectionStatus");
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getFindMyBuds(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_FIND_MY_BUDS,
                LorvevelMessageID.FIND_ME_STATUS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getFullAdaptiveAncPerformance(int mode, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void getFullAdaptiveAncStatus(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void getGameChatMixRatio(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = getGameChatMixRatio");
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_GAME_CHAT_MIX_RATIO,
                LorvevelMessageID.GAME_CHAT_MIX_RATIO, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getGameMicVolume(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = getGameMicVolume");
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_GAME_MIC_VOLUME,
                LorvevelMessageID.GAME_MIC_VOLUME, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getGestureStatus(int gestureId, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("GESTURE", gestureId);
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getLeAudioBisState(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_BIS_STATE,
                LorvevelMessageID.LEAUDIO_GET_BIS_STATE, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getLinkHistory(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "error = Not Support");
    }

    @Override
    public final void getMultiAIStatus(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = getMultiAIStatus-begin");
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_MULTI_AI_STATUS,
                LorvevelMessageID.MULTI_AI_STATUS, listener);
        this.flowState.addFlow(request);
        this.logger4.d(this.tag3, "function = getMultiAIStatus-end");
    }

    @Override
    public final void getNvkeyInfo(boolean enableOrNot, short nvkeyId, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void getPairingModeState(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "error = Not Support");
    }

    @Override
    public final void getRunningOTAInfo(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_RUNNING_OTA_INFO,
                LorvevelMessageID.FOTA_STATUS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getSealingStatus(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_SEALING_STATUS,
                LorvevelMessageID.SEALING_STATUS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getSealingStatusWithMusic(String name, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "error = Not Support");
    }

    @Override
    public final void getShareModeState(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_SHARE_MODE_STATE,
                LorvevelMessageID.SHARE_MODE_STATE, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getSidetoneState(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = getSidetoneStatus");
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_SIDETONE_STATUS,
                LorvevelMessageID.SIDETONE_STATUS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getSmartSwitchStatus(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_SMART_SWITCH_STATUS,
                LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getTouchStatus(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_TOUCH_STATUS,
                LorvevelMessageID.TOUCH_STATUS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getTwsConnectStatus(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.GET_TWS_CONNECT_STATUS,
                LorvevelMessageID.TWS_STATUS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void getWindDetectionStatus(LorvevelDeviceListener listener) {

    }

    @Override
    public final void getWindInfo(LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "error = Not Support");
    }

    @Override
    public final void onQueried(byte role) {
        this.logger4.d(this.tag3, "function = notifyGetKeyMap");

        DeviceRequest request = this.flowState.runningFlow;
        if (request == null) {
            this.logger4.d(this.tag3, "error = mRunningFlow is null");
            return;
        }

        if (request.command == FlowCommand.GET_GESTURE_STATUS) {
            // only the last expected earbud answers the request
            boolean isComplete = false;

            if (role == DeviceRole2.AGENT.getId()) {
                isComplete = !this.partnerExisting;
            } else if (role == DeviceRole2.PARTNER.getId()) {
                isComplete = true;
            }

            // The request must carry GESTURE as an Integer, which getGestureStatus always adds.
            int targetId = (Integer) this.flowState.runningFlow.extras.get("GESTURE");
            List gestures = new ArrayList<GestureEntry>();

            // Returns every current gesture, even an empty list, as success.
            if (targetId == 0xFF) {
                if (isComplete) {
                    this.logger4.d(this.tag3, "state = GetGestureInfo: return all gesture info: " + this.gestureListToString(KeyActionRegistry.currentGestures));

                    LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(KeyActionRegistry.currentGestures));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            } else if (targetId == 0xFE || targetId == 0xFD) {
                if (isComplete) {
                    boolean isLeft;
                    // 0xFE selects even ids and 0xFD odd ids. Example: current ids {0, 1, 2, 3}
                    // with 0xFD returns {1, 3}; if no id matches, the request fails.
                    if (targetId == 0xFE) {
                        isLeft = false;
                    } else {
                        isLeft = true;
                    }

                    for (GestureEntry entry : KeyActionRegistry.currentGestures) {
                        if (entry.gestureId % 2 == (isLeft ? 1 : 0)) {
                            GestureEntry part = new GestureEntry();
                            part.gestureId = entry.gestureId;
                            part.actionId = entry.actionId;
                            gestures.add(part);
                        }
                    }

                    if (gestures.size() > 0) {
                        this.logger4.d(this.tag3, "state = GetGestureInfo: total gesture info: " + this.gestureListToString(KeyActionRegistry.currentGestures));
                        this.logger4.d(this.tag3, "state = GetGestureInfo: returned gesture info: " + this.gestureListToString(gestures));

                        LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(gestures));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    } else {
                        this.logger4.d(this.tag3, "error = notifyGetGestureInfo: It can't get corresponding gesture action id.");
                        this.failFlow(this.flowState.runningFlow, "It can't get corresponding gesture action id.");
                    }
                }
            } else if (isComplete) {
                // Returns the first entry whose id equals the target and stops; if the loop finds
                // none, the request fails below.
                for (GestureEntry entry : KeyActionRegistry.currentGestures) {
                    if (entry.gestureId == targetId) {
                        GestureEntry part = new GestureEntry();
                        part.gestureId = entry.gestureId;
                        part.actionId = entry.actionId;
                        gestures.add(part);

                        this.logger4.d(this.tag3, "state = GetGestureInfo: total gesture info: " + this.gestureListToString(KeyActionRegistry.currentGestures));
                        this.logger4.d(this.tag3, "state = GetGestureInfo: returned gesture info: " + this.gestureListToString(gestures));

                        LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettings(gestures));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        return;
                    }
                }

                this.logger4.d(this.tag3, "error = notifyGetGestureInfo: It can't get corresponding gesture action id.");
                this.failFlow(this.flowState.runningFlow, "It can't get corresponding gesture action id.");
            }
        }
    }

    @Override
    public final void onEnabledChanged(boolean enabled) {
        this.logger4.d(this.tag3, "function = onGameModeStateChanged");
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        } else {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
            msg.setMsgContent(enabled ? 2 : 1);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onIndexChanged(byte index) {
        String message = "function = notifyShareModeState: " + ByteUtil.byteToHex(index);
        this.logger4.d(this.tag3, message);

        LorvevelShareModeInfo info = new LorvevelShareModeInfo(index);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(info);

        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "error = mRunningFlow is null");
            this.updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onSettingChanged(byte first, byte second) {

    }

    @Override
    public final void onInfo(byte role, String fwVid, String fwPid) {
        AncLogHelper.logValue("function = notifyFwInfo: role: ", role, this.logger4, this.tag3);

        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setDeviceVid(fwVid);
            agentDevice.setDevicePid(fwPid);
            agentDevice.setDeviceMid(fwPid);

            if (!this.partnerExisting) {
                LinkedList<LorvevelDevice> fwInfos = new LinkedList<>();
                fwInfos.add(agentDevice);

                LorvevelDeviceInfoMsg msg = new LorvevelDeviceInfoMsg(fwInfos);
                this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

        } else {
            partnerDevice.setDeviceVid(fwVid);
            partnerDevice.setDevicePid(fwPid);
            partnerDevice.setDeviceMid(fwPid);

            LinkedList<LorvevelDevice> fwInfos = new LinkedList<>();
            fwInfos.add(agentDevice);
            fwInfos.add(partnerDevice);

            LorvevelDeviceInfoMsg msg = new LorvevelDeviceInfoMsg(fwInfos);
            this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onJobChanged(byte mixRatio) {
        this.logger4.d(this.tag3, "function = notifyGameChatMixRatio");

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LogHelper.setMessageAndByte(msg, LorvevelMessageID.GAME_CHAT_MIX_RATIO, mixRatio);
        this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void onConnectionChanged(boolean isExisting) {
        this.logger4.d(this.tag3, "function = notifyPartnerIsExisting");
        this.partnerExisting = isExisting;
        // Keeps isPartnerExisting equal to partnerExisting. Cases 51 and the LE audio stages read
        // that flag.
        this.flowState.isPartnerExisting = this.partnerExisting;

        DeviceRequest request = this.flowState.runningFlow;
        if (request == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        if (request != null && request.command == FlowCommand.GET_TWS_CONNECT_STATUS) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(this.partnerExisting);

            this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onInfoUpdated(EnvironmentInfo info) {
        this.logger4.d(this.tag3, "function = notifyEnvironmentDetectionInfo");

        DeviceRequest request = this.flowState.runningFlow;
        if (request != null && request.command == FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            if (this.agentIsRight) {
                msg.setMsgContent(new LorvevelEnvironmentDetectionInfo(info.sensorStatus, info.temperatureInt, info.temperatureFraction, info.windVelocity, info.measurement));
            } else {
                msg.setMsgContent(new LorvevelEnvironmentDetectionInfo(info.sensorStatus, info.temperatureInt, info.temperatureFraction, info.measurement, info.windVelocity));
            }

            this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onStarted() {
        this.logger4.d(this.tag3, "function = notifySetKeyMap");
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        }

    }

    @Override
    public final void onLocalChanged() {
        this.logger4.d(this.tag3, "function = notifySetAutoPowerOffStatus");

        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "error = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        msg.setMsgContent(((Integer) this.flowState.runningFlow.extras.get("AUTO_POWER_OFF_INTERVAL")).intValue());

        this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void onMaskChanged(byte state) {
        String msg = "function = notifySetShareModeStatus: " + ByteUtil.byteToHex(state);
        this.logger4.d(this.tag3, msg);

        DeviceRequest request = this.flowState.runningFlow;
        if (request == null) {
            this.logger4.d(this.tag3, "error = mRunningFlow is null");
        } else {
            if (state != 0) {
                msg = "Failed to set share mode: status= " + ByteUtil.byteToHex(state);
                this.failFlow(request, msg);
            } else {
                LorvevelShareModeInfo smInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
                LorvevelBaseMsg smMsg = new LorvevelBaseMsg();
                smMsg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
                smMsg.setMsgContent(smInfo);
                this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, smMsg);
            }
        }
    }

    @Override
    public final void onAbort() {
        this.logger4.d(this.tag3, "function = notifySetAncPassThruGain");
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        } else {
            LorvevelAncSettings ancSettings = this.ancSettings;

            if (!ancSettings.getSaveOrNot()) {
                LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                list.add(ancSettings);
                LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
                this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

        }
    }

    @Override
    public final void onNotifyReceived(byte first, byte second) {
    }

    @Override
    public final void onConfigChanged(byte role, boolean isExist, byte index) {
        this.logger4.d(this.tag3, "function = notifyGetVaIndex");

        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        if (role == DeviceRole2.AGENT.getId()) {
            if (!isExist) {
                this.logger4.d(this.tag3, "error = notifyGetVaIndex: Agent doesn't exist AI setting.");
                if (!this.partnerExisting) {
                    this.failFlow(this.flowState.runningFlow, "Agent doesn't exist AI setting.");
                    return;
                }
            }

            if (!this.partnerExisting) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                LogHelper.setMessageAndByte(msg, LorvevelMessageID.MULTI_AI_STATUS, index);
                this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            // Stored after any answer above, so a partner reply compares against it only if the
            // agent replied first; otherwise it compares against the previous value, initially 0.
            this.agentAiIndex = index;
        } else if (role == DeviceRole2.PARTNER.getId()) {
            if (!isExist) {
                this.logger4.d(this.tag3, "error = notifyGetVaIndex: Partner doesn't exist AI setting.");
                this.failFlow(this.flowState.runningFlow, "Partner doesn't exist AI setting.");
                return;
            }

            if (index == this.agentAiIndex) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                LogHelper.setMessageAndByte(msg, LorvevelMessageID.MULTI_AI_STATUS, index);
                this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else {
                this.logger4.d(this.tag3, "error = notifyGetVaIndex: Agent and Partner have the different AI setting.");
                this.failFlow(this.flowState.runningFlow, "Agent and Partner have the different AI setting.");
            }
        }

    }

    @Override
    public final void onResponseTimeout() {
        LorvevelSdkManager manager = this.flowState;
        DeviceRequest request = manager.runningFlow;

        if (request == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg;
        if (request != null) {
            this.logger4.d(this.tag3, "error = onResponseTimeout: " + manager.runningFlow.command);
            msg = new LorvevelBaseMsg();
            msg.setMessageId(manager.runningFlow.messageId);
            msg.setMsgContent("TIMEOUT: " + manager.runningFlow.command);
        } else {
            msg = null;
        }

        this.updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
    }

    @Override
    public final void onStopped(String reason) {
        String message = AncLogHelper.concatStrings("function = onStopped: ", reason);
        this.logger4.d(this.tag3, message);

        DeviceRequest request = this.flowState.runningFlow;
        if (request == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg;
        if (request != null) {
            this.logger4.d(this.tag3, "onStopped: " + this.flowState.runningFlow.command);
            msg = new LorvevelBaseMsg();
            msg.setMessageId(this.flowState.runningFlow.messageId);
            msg.setMsgContent("FAIL: " + reason);
        } else {
            msg = null;
        }

        this.updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public final void onPeerChanged(DeviceRole2 role, byte status) {
        DeviceRequest request = this.flowState.runningFlow;

        if (request == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        } else if (status != 0 || role == DeviceRole2.AGENT) {
            LorvevelLeAudioSubGroup subGroup = (LorvevelLeAudioSubGroup) request.extras.get("KEY_BIS_PLAY_SBUGROUP");
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_PLAY_BIS);
            msg.setMsgContent(subGroup);

            LorvevelStatusCode statusCode;
            if (status == 0) {
                statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            } else {
                statusCode = LorvevelStatusCode.STATUS_FAIL;
            }

            this.updateResult(statusCode, msg);
        }
    }

    @Override
    public final boolean executeRequest(DeviceRequest deviceRequest) {
        this.logger4.d(tag3, "function = execFlow");
        this.logger4.d(tag3, "execFlow: " + deviceRequest.command);
        // Snapshots partner existence on the request; onPairResult uses this copy, so a partner
        // change during the request does not change when it completes.
        deviceRequest.isPending = this.partnerExisting;
        // The whole request, extras included, is serialized with Gson for the debug log.
        this.logger4.d(tag3, "variable = " + new Gson().toJson(deviceRequest));
        switch (SwitchMaps.flowCommandMap[deviceRequest.command.ordinal()]) {
            case 1: {
                logger4.d(tag3, "function = doGetDeviceInfo-begin");
                // Agent stages are queued before the partner's, which lets onInfo wait for a
                // partner reply only when one is expected.
                mmiManager.enqueueInit();
                DeviceRole2 agent = DeviceRole2.AGENT;
                mmiManager.enqueueRoleReset(agent);
                agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
                mmiManager.enqueueRoleSetup(agent);
                mmiManager.enqueueRole(agent);

                if (partnerExisting) {
                    DeviceRole2 partner = DeviceRole2.PARTNER;
                    mmiManager.enqueueRoleReset(partner);
                    mmiManager.enqueueRoleSetup(partner);
                    mmiManager.enqueueRole(partner);

                    // Roles and connectability are set locally now, before any reply arrives; the
                    // partner is given the agent's target address as its MAC.
                    agentDevice.setRole(DeviceRole.TWS_MASTER);
                    agentDevice.setConnectable(true);
                    partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
                    partnerDevice.setRole(DeviceRole.TWS_SLAVE);
                    partnerDevice.setConnectable(false);
                } else {
                    agentDevice.setRole(DeviceRole.MASTER);
                    agentDevice.setConnectable(true);
                }

                logger4.d(tag3, "function = doGetDeviceInfo-end");
                break;
            }

            case 2: {
                logger4.d(tag3, "function = doGetAncSettings-begin");
                // Two stages queued on the main manager; the replies fill ancSettings through the
                // ANC callbacks.
                mmiManager.enqueueRefresh();
                mmiManager.enqueueDefault();
                logger4.d(tag3, "function = doGetAncSettings-end");
                break;
            }

            case 3: {
                logger4.d(tag3, "function = doGetAutoPlayPauseStatus-begin");
                // Each single-stage case here offers a stage and then asks the sender to start;
                // the numeric argument selects what the stage asks the device for.
                ancCommandSender.stageQueue.offer(new MmiStageGetDeviceStatus(ancCommandSender, 2));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doGetAutoPlayPauseStatus-end");
                break;
            }

            case 4: {
                logger4.d(tag3, "function = doGetAutoPowerOffStatus-begin");
                ancCommandSender.stageQueue.offer(new MmiStageGetAudioStatus(ancCommandSender, 0));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doGetAutoPowerOffStatus-end");
                break;
            }

            case 5: {
                logger4.d(tag3, "function = doGetMultiAiStatus-begin");

                // On earbuds without a partner the request is cancelled at once; a headset goes
                // ahead without one.
                if (flowState.deviceType == DeviceType.EARBUDS && !partnerExisting) {
                    cancelFlow(deviceRequest, "Partner is not found.");
                    logger4.d(tag3, "error = doGetMultiAiStatus: Partner is not found.");
                    logger4.d(tag3, "function = doGetMultiAiStatus-end");
                    // cancelFlow has already ended the request and moved the queue on, so the case
                    // must queue nothing more.
                    break;
                }

                mmiManager.enqueueConnect(partnerExisting);
                logger4.d(tag3, "function = doGetMultiAiStatus-end");
                break;
            }

            case 6: {
                logger4.d(tag3, "function = doGetFindMyBuds-begin");
                // Answered from the cached channel and behavior without contacting the device;
                // both stay 0 until a find-me request succeeds.
                LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
                myBudsInfo.setTargetDeviceChannel(deviceChannel);
                myBudsInfo.setBehavior(behavior);

                LorvevelBaseMsg myBudsMsg = new LorvevelMyBudsMsg(myBudsInfo);
                myBudsMsg.setMsgContent(myBudsInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, myBudsMsg);
                logger4.d(tag3, "function = doGetFindMyBuds-end");
                break;
            }

            case 7: {
                logger4.d(tag3, "function = doGetGestureStatus-begin");
                // Empties the registry's current list before querying the device.
                KeyActionRegistry.currentGestures.clear();
                AncLogHelper.logBoolean(new StringBuilder("variable = mIsPartnerExisting: "), partnerExisting, logger4, tag3);
                mmiManager.enqueueMode(partnerExisting);
                logger4.d(tag3, "function = doGetGestureStatus-end");
                break;
            }

            case 8: {
                logger4.d(tag3, "function = doGetRunningOTAInfo-begin");
                if (flowState.deviceType == DeviceType.EARBUDS && !partnerExisting) {
                    cancelFlow(deviceRequest, "Partner is not found.");
                    logger4.d(tag3, "error = doGetRunningOTAInfo: Partner is not found.");
                    logger4.d(tag3, "function = doGetRunningOTAInfo-end");
                    break;
                }

                // Answered locally from the manager's current FOTA status.
                LorvevelOTAInfo ota = new LorvevelOTAInfo();
                ota.setFotaStatus(flowState.fotaStatus);

                LorvevelOTAInfoMsg otaMsg = new LorvevelOTAInfoMsg(ota);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, otaMsg);
                logger4.d(tag3, "function = doGetRunningOTAInfo-end");
                break;
            }

            case 9: {
                logger4.d(tag3, "function = doGetTwsConnectStatus-begin");
                // The connection-status reply comes back through onConnectionChanged.
                mmiManager.enqueueInit();
                mmiManager.enqueueReset();
                logger4.d(tag3, "function = doGetTwsConnectStatus-end");
                break;
            }

            case 10: {
                logger4.d(tag3, "function = doGetSealingStatus-begin");

                // The partner check comes first, so a headset without a partner is cancelled with
                // the both-earbuds reason.
                if (!partnerExisting) {
                    logger4.d(tag3, "error = doGetSealingStatus: Please check both of earbuds exist.");
                    cancelFlow(deviceRequest, "Please check both of earbuds exist.");
                    break;
                }

                if (flowState.deviceType == DeviceType.HEADSET) {
                    logger4.d(tag3, "error = doGetSealingStatus: Headset doesn't support getSealingStatus. Please use Earbuds instead.");
                    cancelFlow(deviceRequest, "Headset doesn't support getSealingStatus. Please use Earbuds instead.");
                    break;
                }

                mmiManager.enqueueStageTask();
                logger4.d(tag3, "function = doGetSealingStatus-end");
                break;
            }

            case 12: {
                logger4.d(tag3, "function = doGetBatteryInfo-begin");
                byte roleId = DeviceRole2.AGENT.getId();
                mmiManager.enqueueModule(roleId);

                // The partner is asked only if the snapshot says it existed at execution;
                // onPairResult uses the same flag to know which reply is last.
                if (deviceRequest.isPending) {
                    mmiManager.enqueueModule(DeviceRole2.PARTNER.getId());
                }

                logger4.d(tag3, "function = doGetBatteryInfo-end");
                break;
            }

            case 13: {
                logger4.d(tag3, "function = doGetSmartSwitchStatus-begin");
                mmiManager.enqueueIdle();
                logger4.d(tag3, "function = doGetSmartSwitchStatus-end");
                break;
            }

            case 14: {
                logger4.d(tag3, "function = doGetTouchStatus-begin");
                ancCommandSender.stageQueue.offer(new MmiStageGetDeviceStatus(ancCommandSender, 4));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doGetTouchStatus-end");
                break;
            }

            case 15: {
                // Both keys are filled by sendCustomCommand; the response arrives raw in onBytes.
                byte[] command = (byte[]) deviceRequest.extras.get("SEND_CUSTOM_CMD");
                byte respType = (Byte) deviceRequest.extras.get("RESP_CUSTOM_TYPE");
                mmiManager.sendCustomCommand(respType, command);
                break;
            }

            case 17: {
                logger4.d(tag3, "function = doGetShareModeState-begin");
                ancCommandSender.stageQueue.offer(new MmiStageGetAudioStatus(ancCommandSender, 2));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doGetShareModeState-end");
                break;
            }

            case 18: {
                logger4.d(tag3, "function = doGetSidetoneStatus-begin");
                // Two stages are queued back to back: the first yields the on/off state, the
                // second the level, and the level reply in onShortValue uses the state stored by
                // the first.
                ancCommandSender.stageQueue.offer(new MmiStageGetAudioStatus(ancCommandSender, 3));
                ancCommandSender.startNextStage();

                ancCommandSender.stageQueue.offer(new MmiStageGetDeviceStatus(ancCommandSender, 3));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doGetSidetoneStatus-end");
                break;
            }

            case 19: {
                logger4.d(tag3, "function = doGetGameChatMixRatio-begin");
                ancCommandSender.stageQueue.offer(new MmiStageGetDeviceStatus(ancCommandSender, 1));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doGetGameChatMixRatio-end");
                break;
            }

            case 20: {
                logger4.d(tag3, "function = doGetGameMicVolume-begin");
                ancCommandSender.stageQueue.offer(new MmiStageGetAudioStatus(ancCommandSender, 1));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doGetGameMicVolume-end");
                break;
            }

            case 21: {
                logger4.d(tag3, "function = doGetAdvancedPassthroughStatus-begin");
                ancCommandSender.stageQueue.offer(new MmiStageGetDeviceStatus(ancCommandSender, 0));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doGetAdvancedPassthroughStatus-end");
                break;
            }

            case 22: {
                logger4.d(tag3, "function = doGetEnvironmentDetectionInfo-begin");
                // ANC is stopped first and then the info stage queued; success of the status check
                // is reported without a result so the request waits for onInfoUpdated.
                environmentCommandSender.enqueueStopAnc();
                environmentCommandSender.mStageQueue.offer(new WindOrEnvironmentInfoGet(environmentCommandSender, 0));
                environmentCommandSender.pollNextStage();
                logger4.d(tag3, "function = doGetEnvironmentDetectionInfo-end");
                break;
            }

            case 23: {
                logger4.d(tag3, "function = doGetEnvironmentDetectionStatus-begin");
                environmentCommandSender.enqueueStopAnc();
                logger4.d(tag3, "function = doGetEnvironmentDetectionStatus-end");
                break;
            }

            case 24: {
                logger4.d(tag3, "doGetEarCanalCompensationStatus-begin");
                // A fresh object drops any on/off and filter values left from an earlier query.
                earCanalInfo = new LorvevelEarCanalCompensationInfo();
                environmentCommandSender.enqueueStartAnc(true);
                logger4.d(tag3, "doGetEarCanalCompensationStatus-end");
                break;
            }

            case 33: {
                logger4.d(tag3, "doGetLeAudioBisState-begin");
                // The target is BOTH with a partner and AGENT without one, read from the manager's
                // flag.
                DeviceRole2 targetRole = flowState.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
                DeviceRole2 partnerRole = DeviceRole2.PARTNER;

                if (targetRole == partnerRole) {
                    ancCommandSender.stageQueue.offer(new MmiStageBisStateCommand(ancCommandSender, 0));
                } else {
                    ancCommandSender.stageQueue.offer(new MmiStageLeAudioBis(ancCommandSender, 0));
                }

                ancCommandSender.startNextStage();
                logger4.d(tag3, "doGetLeAudioBisState-end");
                break;
            }

            case 35: {
                logger4.d(tag3, "function = setDeviceName-begin");
                if (flowState.deviceType == DeviceType.EARBUDS && !partnerExisting) {
                    cancelFlow(deviceRequest, "Partner is not found.");
                    logger4.d(tag3, "error = setDeviceName: Partner is not found.");
                } else {
                    // Completion comes from OnRespSuccess, matching the plain or relay rename
                    // stage to partnerExisting.
                    String deviceName = (String) deviceRequest.extras.get("DEVICE_NAME");
                    mmiManager.enqueueDeviceName(deviceName, partnerExisting);
                }

                logger4.d(tag3, "function = setDeviceName-end");
                break;
            }

            case 36: {
                // Applies and optionally saves ANC settings. The UI filter is mapped to a device
                // filter code and the requested gain goes into the matching ANC or pass-through
                // gain. Off only sends a command; otherwise the NV is read first if saving, then
                // ANC is turned on and the gain sent, then the settings are written to NV if
                // saving.
                logger4.d(tag3, "function = doSetAncSettings-begin");

                // All five keys are unboxed, and setAncSetting always supplies them.
                int filter = (Integer) deviceRequest.extras.get("ANC_PASSTHRU_FILTER");
                double gain = (Double) deviceRequest.extras.get("ANC_PASSTHRU_GAIN");
                boolean saveOrNot = (Boolean) deviceRequest.extras.get("ANC_SAVE_OR_NOT");
                int filterMode = (Integer) deviceRequest.extras.get("ANC_FILTER_MODE");
                int syncMode = (Integer) deviceRequest.extras.get("ANC_SYNC_MODE");

                ancSettings.setSaveOrNot(saveOrNot);
                ancSettings.setAncMode(filterMode);
                LorvevelAncSettings settings = ancSettings;
                int ancFilter = 0;
                double ancGain = settings.getAncGain();
                double passThruGain = settings.getPassthruGain();

                // maps the UI filter to the device filter and updates the matching gain
                switch (SwitchMaps.ancFilterMap[LorvevelAncSettings.UI_ANC_FILTER.values()[filter].ordinal()]) {
                    case 2:
                        ancFilter = 1;
                        ancGain = gain;
                        break;
                    case 3:
                        ancFilter = 2;
                        ancGain = gain;
                        break;
                    case 4:
                        ancFilter = 3;
                        ancGain = gain;
                        break;
                    case 5:
                        ancFilter = 4;
                        ancGain = gain;
                        break;
                    case 6:
                        ancFilter = 5;
                        passThruGain = gain;
                        break;
                    case 7:
                        ancFilter = 6;
                        passThruGain = gain;
                        break;
                    case 8:
                        ancFilter = 7;
                        passThruGain = gain;
                        break;
                    case 9:
                        ancFilter = 9;
                        passThruGain = gain;
                        break;
                    case 10:
                        ancFilter = 10;
                        passThruGain = gain;
                        break;
                    case 11:
                        ancFilter = 11;
                        passThruGain = gain;
                        break;
                    default:
                        break;
                }
                settings.setAncGain(ancGain);
                settings.setPassthruGain(passThruGain);
                settings.setAncPassthruFilter(ancFilter);
                settings.setGain(gain);
                // The UI filter and raw gain are kept too, so the answer reports what the caller
                // asked for.
                settings.setFilter(filter);

                byte syncTarget;
                if (syncMode == -1) {
                    syncTarget = -1;
                } else {
                    syncTarget = (byte) syncMode;
                }

                // Off only sends the command with the sync target; onIdle answers it by checking
                // the request's filter for 0.
                if (ancFilter == 0) {
                    mmiManager.enqueueCommand(syncTarget);
                    break;
                }

                if (saveOrNot) {
                    logger4.d(tag3, "function = readAncNV");
                    // The NV read runs on the second sender, ahead of the turn-on and gain stages
                    // on the main manager.
                    ancCommandSender.stageQueue.offer(new MmiStageReadAncNvCommand(ancCommandSender));
                    ancCommandSender.startNextStage();
                }

                mmiManager.stageQueue.offer(new AncOnCommand(mmiManager, (byte) ancFilter, (byte) filterMode, syncTarget));
                mmiManager.startStageQueue();
                // The gain is scaled by 100 and truncated to a short: 1.5 becomes 150 and 1.239
                // becomes 123.
                mmiManager.enqueueTimedCommand((short) (int) (gain * 100.0), syncTarget, false);

                if (saveOrNot) {
                    logger4.d(this.tag3, "function = saveAncSettingToNv");
                    // 12-byte block: byte 0 is 1 when a filter is set, byte 1 the device filter
                    // code, bytes 2 and 3 stay 0, 4 and 5 the ANC gain times 100, 6 and 7 the
                    // pass-through gain times 100, and 8 to 11 the ANC mode. Byte order within
                    // each field follows ByteUtil.
                    byte[] newAncSettings = new byte[12];
                    LorvevelAncSettings setting = ancSettings;
                    int newFilter = setting.getAncPassthruFilter();
                    double newAncGain = setting.getAncGain();
                    double newPassthruGain = setting.getPassthruGain();
                    int newMode = setting.getAncMode();

                    if (newFilter != 0) {
                        newAncSettings[0] = 1;
                    } else {
                        newAncSettings[0] = 0;
                    }
                    newAncSettings[1] = (byte) newFilter;
                    byte[] ancGainByte = ByteUtil.shortToBytes((short) (int) (newAncGain * 100.0));
                    newAncSettings[4] = ancGainByte[0];
                    newAncSettings[5] = ancGainByte[1];
                    byte[] passthruGainByte = ByteUtil.shortToBytes((short) (int) (newPassthruGain * 100.0));
                    newAncSettings[6] = passthruGainByte[0];
                    newAncSettings[7] = passthruGainByte[1];
                    byte[] ancModeByte = ByteUtil.intToBytes(newMode);
                    newAncSettings[8] = ancModeByte[0];
                    newAncSettings[9] = ancModeByte[1];
                    newAncSettings[10] = ancModeByte[2];
                    newAncSettings[11] = ancModeByte[3];
                    // Written to both earbuds when a partner exists; the NV write success in
                    // OnRespSuccess then ends the request.
                    mmiManager.enqueueCustomData(57824, partnerExisting, newAncSettings);
                }

                logger4.d(tag3, "function = doSetAncSettings-end");
                break;
            }

            case 37: {
                logger4.d(tag3, "function = doSetAutoPlayPauseStatus-begin");
                boolean onOff = (Boolean) deviceRequest.extras.get("AUTO_PAUSE_ONOFF");
                ancCommandSender.stageQueue.offer(new MmiStageSetPassthroughStatusCommand(ancCommandSender, onOff, 1));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doSetAutoPlayPauseStatus-end");
                break;
            }

            case 38: {
                logger4.d(tag3, "function = doSetAutoPowerOffStatus-begin");
                // Minutes from the API become seconds for the device, and 0 disables the feature:
                // 5 minutes is sent as 300 seconds with enable true.
                int seconds = ((Integer) deviceRequest.extras.get("AUTO_POWER_OFF_INTERVAL")).intValue() * 60;
                boolean enable = seconds > 0;
                ancCommandSender.stageQueue.offer(new MmiStageSetAutoPowerOffCommand(ancCommandSender, enable, seconds));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doSetAutoPowerOffStatus-end");
                break;
            }

            case 39: {
                logger4.d(tag3, "function = doSetMultiAiStatus-begin");
                // Stored before the partner check, so the field changes even when the request is
                // then cancelled.
                multiAiIndex = (Integer) deviceRequest.extras.get("MULTIAI");
                AncLogHelper.logInt(new StringBuilder("variable = Ai index: "), multiAiIndex, logger4, tag3);

                if (flowState.deviceType == DeviceType.EARBUDS && !partnerExisting) {
                    cancelFlow(deviceRequest, "Partner is not found.");
                    logger4.d(tag3, "error = doSetMultiAiStatus: Partner is not found.");
                    logger4.d(tag3, "function = doSetMultiAiStatus-end");
                    break;
                }

                // Cleared so an acknowledgment from an earlier request cannot let the agent
                // complete this one.
                partnerAiPending = false;
                byte aiIndex = (byte) multiAiIndex;
                mmiManager.enqueueAudio(partnerExisting, aiIndex);

                logger4.d(tag3, "function = doSetMultiAiStatus-end");
                break;
            }

            case 40: {
                logger4.d(tag3, "function = doSetFindMyBuds-begin");
                // Channel mapping: 0 and 3 both become 2, 1 stays 1, and every other value, 2
                // included, becomes 0.
                int channel = (Integer) deviceRequest.extras.get("DEVICE_CHANNEL");
                int behaviorMode = (Integer) deviceRequest.extras.get("BEHAVIOR");

                int targetChannel;
                if (channel != 0) {
                    if (channel == 1) {
                        targetChannel = 1;
                    } else if (channel == 2 || channel != 3) {
                        targetChannel = 0;
                    } else {
                        targetChannel = 2;
                    }
                } else {
                    targetChannel = 2;
                }

                // behavior 1 sets the low flag, 2 the high flag, 3 both
                int behaviorBit1 = 0;
                int behaviorBit0;
                if (behaviorMode != 1) {
                    if (behaviorMode != 2) {
                        if (behaviorMode != 3) {
                            behaviorBit0 = 0;
                        } else {
                            behaviorBit0 = 1;
                            behaviorBit1 = 1;
                        }
                    } else {
                        behaviorBit0 = 0;
                        behaviorBit1 = 1;
                    }
                } else {
                    behaviorBit0 = 1;
                }

                // The high flag is passed before the low flag, followed by the mapped channel; the
                // success arrives in OnRespSuccess, which caches channel and behavior.
                mmiManager.stageQueue.offer(new FindMeCommand(mmiManager, (byte) behaviorBit1, (byte) behaviorBit0, (byte) targetChannel));
                mmiManager.startStageQueue();
                logger4.d(tag3, "function = doSetFindMyBuds-end");
                break;
            }

            case 41: {
                logger4.d(tag3, "function = doSetGestureStatus-begin");
                List gestureList = (List) deviceRequest.extras.get("GESTURELIST");
                // The raw list from the API must hold LorvevelGestureSettings elements, which
                // toGestureList casts each one to.
                logger4.d(tag3, "state = From API: gesture info: " + this.gestureListToString(toGestureList(gestureList)));
                logger4.d(tag3, "state = Got Before: gesture info: " + this.gestureListToString(KeyActionRegistry.currentGestures));
                KeyActionRegistry.pendingGestures = toGestureList(gestureList);

                if (!partnerExisting) {
                    List<GestureEntry> pending = KeyActionRegistry.pendingGestures;
                    // a gesture of the other side would have to go to the missing partner
                    boolean hasPartnerGesture = false;
                    // With the agent on the right, odd ids belong to the missing partner; with it
                    // on the left, even ids do. This matches onQueried, which treats odd ids as
                    // the 0xFD side.
                    if (agentIsRight) {
                        for (int i = 0; i < pending.size(); i++) {
                            if (pending.get(i).gestureId % 2 == 1) {
                                hasPartnerGesture = true;
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < pending.size(); i++) {
                            if (pending.get(i).gestureId % 2 == 0) {
                                hasPartnerGesture = true;
                                break;
                            }
                        }
                    }

                    if (hasPartnerGesture) {
                        logger4.d(tag3, "error = SetGestureStatus: SetGestureInfo to partner; but partner does not exist.");
                        cancelFlow(deviceRequest, "SetGestureInfo to partner; but partner does not exist.");
                        break;
                    }
                }

                // Existing gestures the caller did not mention are appended, so the full set is
                // written. Example: current {0:a, 1:b} and request {1:c} give pending {1:c, 0:a}.
                for (int i = 0; i < KeyActionRegistry.currentGestures.size(); i++) {
                    boolean isNew = true;

                    for (int k = 0; k < gestureList.size(); k++) {
                        if (((LorvevelGestureSettings) gestureList.get(k)).getGestureId() == KeyActionRegistry.currentGestures.get(i).gestureId) {
                            isNew = false;
                            break;
                        }
                    }

                    if (isNew) {
                        GestureEntry entry = KeyActionRegistry.currentGestures.get(i);
                        KeyActionRegistry.pendingGestures.add(entry);
                    }
                }

                logger4.d(tag3, "state = To set after Combined: gesture info: " + this.gestureListToString(KeyActionRegistry.pendingGestures));
                AncLogHelper.logBoolean(new StringBuilder("state = mIsPartnerExisting: "), partnerExisting, logger4, tag3);
                // The NV reload acknowledgment in onModeChanged(boolean, byte) commits the pending
                // list and answers.
                mmiManager.enqueueSetup(partnerExisting);
                logger4.d(tag3, "function = doSetGestureStatus-end");
                break;
            }

            case 42: {
                logger4.d(tag3, "function = doResetGestureStatus-begin");
                int gestureId = (Integer) deviceRequest.extras.get("RESET_GESTURE");

                // 0xFF clears every gesture by writing an empty pending list.
                if (gestureId == 0xFF) {
                    KeyActionRegistry.pendingGestures = new ArrayList<GestureEntry>();
                } else {
                    AncLogHelper.logBoolean(new StringBuilder("variable = mIsAgentRight: "), agentIsRight, logger4, tag3);
                    // Resetting the partner's side without a partner is refused: agent right with
                    // 0xFD, or agent left with 0xFE.
                    if (!partnerExisting && agentIsRight && gestureId == 0xFD
                            || !partnerExisting && !agentIsRight && gestureId == 0xFE) {
                        logger4.d(tag3, "error = flowObj: ResetGestureInfo to partner; but partner does not exist.");
                        cancelFlow(deviceRequest, "ResetGestureInfo to partner; but partner does not exist.");
                        break;
                    }

                    // Keeps the entries whose id parity differs from the reset side. Example: 0xFE
                    // with ids {0, 1, 2, 3} keeps {1, 3}.
                    int parity = gestureId == 0xFE ? 0 : 1;

                    AncLogHelper.logValue("variable = Reset gesture ID: ", gestureId, logger4, tag3);
                    logger4.d(tag3, "variable = Got Before: gesture info: " + this.gestureListToString(KeyActionRegistry.currentGestures));

                    ArrayList<GestureEntry> resetGestures = new ArrayList<>();
                    for (int i = 0; i < KeyActionRegistry.currentGestures.size(); i++) {
                        if (KeyActionRegistry.currentGestures.get(i).gestureId % 2 != parity) {
                            resetGestures.add(KeyActionRegistry.currentGestures.get(i));
                        }
                    }

                    KeyActionRegistry.pendingGestures = resetGestures;
                }

                logger4.d(tag3, "variable = To set after Combined: gesture info: " + this.gestureListToString(KeyActionRegistry.pendingGestures));
                AncLogHelper.logBoolean(new StringBuilder("variable = mIsPartnerExisting: "), partnerExisting, logger4, tag3);
                mmiManager.enqueueSetup(partnerExisting);
                logger4.d(tag3, "function = doResetGestureStatus-end");
                break;
            }

            case 44: {
                logger4.d(tag3, "function = doSetSmartSwitchStatus-begin");
                int smartSwitchStatus = (Integer) deviceRequest.extras.get("SMART_SWITCH_STATUS");
                // 1 hides and 2 shows; other values queue no stage.
                if (smartSwitchStatus == 1) {
                    mmiManager.enqueueVisibility(false);
                } else if (smartSwitchStatus == 2) {
                    mmiManager.enqueueVisibility(true);
                }

                logger4.d(tag3, "function = doSetSmartSwitchStatus-end");
                break;
            }

            case 45: {
                logger4.d(tag3, "function = doSetTouchStatus-begin");
                int touchStatus = (Integer) deviceRequest.extras.get("TOUCH_STATUS");
                // 0 and 1 are sent as off and on; other values queue no stage.
                if (touchStatus == 0) {
                    ancCommandSender.enqueueStageWithFlag(false);
                } else if (touchStatus == 1) {
                    ancCommandSender.enqueueStageWithFlag(true);
                }

                logger4.d(tag3, "function = doSetTouchStatus-end");
                break;
            }

            case 46: {
                logger4.d(tag3, "function = doSetShareMode-begin");
                // The share-mode byte is unboxed from a Byte, as setShareMode stores it; the reply
                // comes through onMaskChanged.
                byte shareMode = (Byte) deviceRequest.extras.get("SHARE_MODE_ONOFF");
                ancCommandSender.stageQueue.offer(new SetGameMicVolume(ancCommandSender, shareMode));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doSetShareMode-end");
                break;
            }

            case 47: {
                logger4.d(tag3, "function = doSetSidetoneStatus-begin");
                // The on/off stage is queued before the level stage.
                LorvevelSidetoneInfo sidetoneInfo = (LorvevelSidetoneInfo) deviceRequest.extras.get("KEY_SIDETONE_INFO");
                boolean on = sidetoneInfo.isOn();
                ancCommandSender.stageQueue.offer(new SetGameMicVolume(ancCommandSender, on));
                ancCommandSender.startNextStage();

                short level = sidetoneInfo.getLevel();
                ancCommandSender.stageQueue.offer(new MmiStageSetSidetoneLevel(ancCommandSender, level));
                ancCommandSender.startNextStage();
                logger4.d(tag3, "function = doSetSidetoneStatus-end");
                break;
            }

            case 48: {
                logger4.d(tag3, "function = doSetGameChatMixRatio-begin");
                int gameChatMixRatio = (Integer) deviceRequest.extras.get("KEY_GAME_CHAT_MIX_RATIO");
                // Valid range is 0 to 20 inclusive; anything else cancels with the value in the
                // message, for example 21 gives "SetGameChatMixRatio: invalid value = 21.".
                if (gameChatMixRatio <= 20 && gameChatMixRatio >= 0) {
                    ancCommandSender.stageQueue.offer(new MmiStageSetGameChatMixRatioCommand(ancCommandSender, gameChatMixRatio));
                    ancCommandSender.startNextStage();
                    logger4.d(tag3, "function = doSetGameChatMixRatio-end");
                    break;
                }
                String error = String.format("SetGameChatMixRatio: invalid value = %d.", gameChatMixRatio);
                AncLogHelper.logString("error = ", error, logger4, tag3);
                cancelFlow(deviceRequest, error);
                break;
            }

            case 49: {
                logger4.d(tag3, "function = doSetGameMicVolume-begin");
                int gameMicVolume = (Integer) deviceRequest.extras.get("KEY_GAME_MIC_VOLUME");
                // Valid range is 0 to 100 inclusive; out-of-range values cancel like the mix-ratio
                // case.
                if (gameMicVolume <= 100 && gameMicVolume >= 0) {
                    ancCommandSender.stageQueue.offer(new SetGameMicVolume(ancCommandSender, gameMicVolume));
                    ancCommandSender.startNextStage();

                    logger4.d(tag3, "function = doSetGameMicVolume-end");
                    break;
                }
                String error = String.format("SetGameMicVolume: invalid value = %d.", gameMicVolume);
                AncLogHelper.logString("error = ", error, logger4, tag3);
                cancelFlow(deviceRequest, error);
                break;
            }

            case 50: {
                logger4.d(tag3, "function = doSetAdvancedPassthroughStatus-begin");
                int advancedPassthroughStatus = (Integer) deviceRequest.extras.get("ADVANCED_PASSTHROUGH_STATUS");
                if (advancedPassthroughStatus == 0) {
                    ancCommandSender.enqueueStage(false);
                } else if (advancedPassthroughStatus == 1) {
                    ancCommandSender.enqueueStage(true);
                }

                logger4.d(tag3, "function = doSetAdvancedPassthroughStatus-end");
                break;
            }

            case 51: {
                logger4.d(tag3, "doStartAncUserTrigger-begin");
                String inputPath = (String) deviceRequest.extras.get("ANC_USER_TRIGGER_INPUT_PATH");
                String outputPath = (String) deviceRequest.extras.get("ANC_USER_TRIGGER_OUTPUT_PATH");

                // isPartnerExisting is set from partnerExisting in this class. With keep-alive on
                // and no partner reported, the trigger is refused.
                if (environmentCommandSender.mKeepAlive && !flowState.isPartnerExisting) {
                    logger4.d(tag3, "StartAncUserTrigger: ANC user trigger init fail, please check partner is connected.");
                    cancelFlow(deviceRequest, "ANC user trigger init fail, please check partner is connected.");
                    break;
                }

                // initPaths reports failure by returning false and leaves the reason in
                // AncConstants.lastError.
                if (!AncConstants.initPaths(inputPath, outputPath)) {
                    String errorMsg = "ANC user trigger init fail, " + AncConstants.lastError;
                    AncLogHelper.logString("StartAncUserTrigger: ", errorMsg, logger4, tag3);
                    cancelFlow(deviceRequest, errorMsg);
                    break;
                }

                int libVersion;
                // The native library version is only logged; if the call throws, -1 is logged and
                // the start goes ahead.
                try {
                    libVersion = NativeAnc1568.getLibVersion();
                } catch (Exception e) {
                    Log.e("b", e.getMessage());
                    libVersion = -1;
                }
                AncLogHelper.logValue("lib_version = ", libVersion, logger4, tag3);

                int checkInputFile;
                // A check result of 1 or 2 cancels with the matching message; any other result,
                // including -1 after an exception, continues to the start stage.
                try {
                    checkInputFile = NativeAnc1568.checkInputFile(AncConstants.inputFile);
                } catch (Exception e) {
                    Log.e("b", e.getMessage());
                    checkInputFile = -1;
                }
                AncLogHelper.logValue("check_file_status = ", checkInputFile, logger4, tag3);

                if (checkInputFile == 1) {
                    cancelFlow(deviceRequest, "ANC user trigger init fail, parameters error in ut_para.txt file.");
                    break;
                }
                if (checkInputFile == 2) {
                    cancelFlow(deviceRequest, "ANC user trigger init fail, version error in ut_para.txt file.");
                    break;
                }

                // The stage gets the partner and side flags; its coefficient result arrives in
                // onPartnerChanged.
                environmentCommandSender.mStageQueue.offer(new StartAncUserTriggerStage(environmentCommandSender, partnerExisting, agentIsRight));
                environmentCommandSender.pollNextStage();
                logger4.d(tag3, "doStartAncUserTrigger-end");
                break;
            }

            case 52: {
                logger4.d(tag3, "doStopAncUserTrigger-begin");
                LorvevelBaseMsg stopMsg = new LorvevelBaseMsg();
                stopMsg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);

                // The flag was set when stopAncUserTrigger was called, before this request reached
                // the front of the queue.
                if (ancUserTriggerRunning) {
                    stopMsg.setMsgContent(Boolean.TRUE);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, stopMsg);
                } else {
                    cancelFlow(deviceRequest, "ANC user trigger isn't running.");
                }
                logger4.d(tag3, "doStopAncUserTrigger-end");
                break;
            }

            case 53: {
                logger4.d(tag3, "doRestoreAncUserTriggerCoef-begin");
                // The restore result is reported by onResponseSuccess.
                environmentCommandSender.enqueueStop(partnerExisting);
                logger4.d(tag3, "doRestoreAncUserTriggerCoef-end");
                break;
            }

            case 54: {
                logger4.d(tag3, "doUpdateAncUserTriggerCoef-begin");
                // The left values are stored in the first fields and the right values in the
                // second; onResponseSuccess echoes the same four keys back.
                AdaptiveCoefs coefs = new AdaptiveCoefs();
                coefs.firstUuThrd = (Integer) deviceRequest.extras.get("LEFT_USER_UNAWARE_THRESHOLD");
                coefs.secondUuThrd = (Integer) deviceRequest.extras.get("RIGHT_USER_UNAWARE_THRESHOLD");
                coefs.firstCoef = (byte[]) deviceRequest.extras.get("LEFT_USER_TRIGGER_COEF");
                coefs.secondCoef = (byte[]) deviceRequest.extras.get("RIGHT_USER_TRIGGER_COEF");
                environmentCommandSender.enqueueStartWithPartner(partnerExisting, coefs);
                logger4.d(tag3, "doUpdateAncUserTriggerCoef-end");
                break;
            }

            case 55: {
                logger4.d(tag3, "function = doSetEnvironmentDetectionStatus-begin");
                int envDetStatus = (Integer) deviceRequest.extras.get("KEY_ENVIRONMENT_DETECTION_STATUS");
                // 0 and 1 turn detection off and on; other values queue nothing.
                if (envDetStatus == 0) {
                    environmentCommandSender.enqueueSetEnabled(false);
                } else if (envDetStatus == 1) {
                    environmentCommandSender.enqueueSetEnabled(true);
                }
                logger4.d(tag3, "function = doSetEnvironmentDetectionStatus-end");
                break;
            }

            case 56: {
                logger4.d(tag3, "doSetEarCanalCompensationStatus-begin");
                LorvevelEarCanalCompensationInfo requested = (LorvevelEarCanalCompensationInfo)
                        deviceRequest.extras.get("EAR_CANAL_COMPENSATION_STATUS");
                // Only on/off is taken from the caller; the filters in earCanalInfo are those the
                // last query recorded. The reply comes to onStatusByte3's set branch.
                this.earCanalInfo.setEarCanalCompensationOnOff(requested.getEarCanalCompensationOnOff());
                environmentCommandSender.enqueueStartAnc(false);
                logger4.d(tag3, "doSetEarCanalCompensationStatus-end");
                break;
            }

            case 61: {
                logger4.d(tag3, "doScanLeAudioBroadcastSource-begin");
                int scanMode = (Integer) deviceRequest.extras.get("KEY_BIS_SCAN_MODE");
                // Saved here because the scan reply in onStatusByte carries only a status byte.
                bisScanMode = scanMode;
                DeviceRole2 targetRole = DeviceRole2.AGENT;
                DeviceRole2 partnerRole = DeviceRole2.PARTNER;

                if (targetRole == partnerRole) {
                    ancCommandSender.stageQueue.offer(new MmiStageScanBroadcastSourceBisCommand(
                            ancCommandSender, (byte) scanMode, 1));
                } else {
                    ancCommandSender.stageQueue.offer(new MmiStagePlayBisSubGroupCommand(
                            ancCommandSender, (byte) scanMode, 1));
                }

                ancCommandSender.startNextStage();
                logger4.d(tag3, "doScanLeAudioBroadcastSource-end");
                break;
            }

            case 62: {
                logger4.d(tag3, "doSelectLeAudioBroadcastSource-begin");
                LorvevelLeAudioBroadcastSource source = (LorvevelLeAudioBroadcastSource)
                        deviceRequest.extras.get("KEY_BIS_BROADCAST_SOURCE");
                DeviceRole2 targetRole = flowState.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
                // The source's address, address type and SID come from the object the caller
                // selected, usually one pushed earlier as a broadcast-source notification.
                byte[] addr = source.getAddr();
                byte addrType = (byte) source.getAddrType();
                byte advertisingSid = (byte) source.getAdvertisingSid();
                DeviceRole2 partnerRole = DeviceRole2.PARTNER;

                if (targetRole == partnerRole) {
                    ancCommandSender.stageQueue.offer(new MmiStageSelectBroadcastSourceRelayCommand(ancCommandSender));
                } else {
                    ancCommandSender.stageQueue.offer(new MmiStageSelectBroadcastSourceCommand(
                            ancCommandSender, addr, addrType, advertisingSid));
                }

                ancCommandSender.startNextStage();
                logger4.d(tag3, "doSelectLeAudioBroadcastSource-end");
                break;
            }

            case 63:
                // Each LE audio helper below queues one stage on the second sender and starts it.
                doPlayLeAudioBisSubGroup(deviceRequest);
                break;

            case 64: {
                logger4.d(tag3, "doStopLeAudioBis-begin");
                DeviceRole2 targetRole = flowState.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
                DeviceRole2 partnerRole = DeviceRole2.PARTNER;

                if (targetRole == partnerRole) {
                    ancCommandSender.stageQueue.offer(new MmiStageBisStateCommand(ancCommandSender, 2));
                } else {
                    ancCommandSender.stageQueue.offer(new MmiStageLeAudioBis(ancCommandSender, 2));
                }

                ancCommandSender.startNextStage();
                logger4.d(tag3, "doStopLeAudioBis-end");
                break;
            }

            case 65:
                doResetLeAudioBis();
                break;

            case 66:
                doSetLeAudioBroadcastCode(deviceRequest);
                break;

            default:
                break;
        }
        // The return value is true for every case, including the default that queues nothing.
        return true;
    }

    @Override
    public final void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_BIS_PLAY_SBUGROUP", subGroup);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.PLAY_SUBGROUP_BIS,
                LorvevelMessageID.LEAUDIO_PLAY_BIS, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void onModuleAttached(byte gameMode) {
        LorvevelLogger lorvevelLogger = this.logger4;
        String tag = this.tag3;
        lorvevelLogger.d(tag, "function = notifyGameModeState");
        if (this.flowState.runningFlow == null) {
            lorvevelLogger.d(tag, "state = mRunningFlow is null");
        } else {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
            msg.setMsgContent(gameMode + 1);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onPairResult(byte role, byte level) {
        String log = LogHelper.formatTwoBytes("function = OnBattery: role: ", role, "; level: ", level);
        this.logger4.d(this.tag3, log);

        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        // only the last expected earbud answers the request
        boolean isComplete;
        DeviceRole2 agentRole = DeviceRole2.AGENT;
        if (role == agentRole.getId()) {
            isComplete = !this.flowState.runningFlow.isPending;
        } else {
            isComplete = role == DeviceRole2.PARTNER.getId();
        }

        if (role == agentRole.getId()) {
            this.agentDevice.setBatteryInfo(level);
            if (isComplete) {
                // Without a partner its level is set to -1 so no value from an earlier session is
                // reported.
                this.partnerDevice.setBatteryInfo(-1);
            }
        } else {
            this.partnerDevice.setBatteryInfo(level);
        }

        if (isComplete && this.flowState.runningFlow.command == FlowCommand.GET_BATTERY_INFO) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(this.agentDevice.getBatteryInfo());
            batteryInfo.setSlaveLevel(this.partnerDevice.getBatteryInfo());
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(batteryInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void resetGestureStatus(int gesture, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("RESET_GESTURE", gesture);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void resetLeAudioBis(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESET_BIS,
                LorvevelMessageID.LEAUDIO_BIS_RESET, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void restoreAncUserTriggerCoef(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "restoreAncUserTriggerCoef-begin");
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
        this.flowState.addFlow(request);
        this.logger4.d(this.tag3, "restoreAncUserTriggerCoef-end");
    }

    @Override
    public final void resumeDsp(boolean dspStatus, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void onSessionChanged(DeviceRole2 role, byte result) {
        if (flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        if (result != 0 || role == DeviceRole2.AGENT) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_STOP_BIS);
            msg.setMsgContent(result == 0);

            updateResult(result == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    /**
     * Each element must be a LorvevelGestureSettings; a new list is built in the same order.
     */
    public final ArrayList toGestureList(List data) {
        ArrayList<GestureEntry> targets = new ArrayList<>();

        for (int i = 0; i < data.size(); ++i) {
            GestureEntry entry = new GestureEntry(((LorvevelGestureSettings) data.get(i)).getGestureId(), ((LorvevelGestureSettings) data.get(i)).getActionId());
            targets.add(entry);
        }

        return targets;
    }

    @Override
    public final void scanLeAudioBroadcastSource(int mode, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_BIS_SCAN_MODE", mode);
        DeviceRequest request = new DeviceRequest(FlowCommand.SCAN_BROADCAST_SOURCE_BIS,
                LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource source, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_BIS_BROADCAST_SOURCE", source);
        DeviceRequest request = new DeviceRequest(FlowCommand.SELECT_BROADCAST_SOURCE_BIS,
                LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings settings, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("SEND_CUSTOM_CMD", settings.getCommand());
        extras.put("RESP_CUSTOM_TYPE", settings.getRespType());
        DeviceRequest request = new DeviceRequest(FlowCommand.SEND_CUSTOM_CMD,
                LorvevelMessageID.SEND_CUSTOM_CMD, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setAdaptiveEqDetectionStatus(int status, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void setAdaptiveEqOutOfEarDetectionStatus(int status, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void setAdaptiveEqSuspendedUpdateStatus(int status, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void setAdvancedPassthroughStatus(int status, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("ADVANCED_PASSTHROUGH_STATUS", status);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_ADVANCED_PASSTHROUGH_STATUS,
                LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setAncSetting(LorvevelAncSettings settings, boolean isSave, LorvevelDeviceListener listener) {
        this.logger4.d(tag3, "function = setAncSetting-begin");
        HashMap<String, Object> extras = new HashMap<>();

        extras.put("ANC_PASSTHRU_FILTER", settings.getFilter());
        extras.put("ANC_PASSTHRU_GAIN", settings.getGain());
        extras.put("ANC_SAVE_OR_NOT", isSave);
        extras.put("ANC_FILTER_MODE", settings.getAncMode());
        extras.put("ANC_SYNC_MODE", settings.getSyncMode());

        DeviceRequest request = new DeviceRequest(FlowCommand.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, extras, listener);
        this.flowState.addFlow(request);
        this.logger4.d(tag3, "function = setAncSetting-end");
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean isEnable, LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = setAutoPlayPauseStatus: enableOrNot: " + isEnable);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("AUTO_PAUSE_ONOFF", isEnable);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setAutoPowerOffStatus(int offTime, LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = setAutoPowerOffStatus: autoPowerOff: " + offTime);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("AUTO_POWER_OFF_INTERVAL", offTime);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setDeviceLink(byte[] linkInfo, int linkType, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "error = Not Support");
    }

    @Override
    public final void setDeviceName(String name, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("DEVICE_NAME", name);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_DEVICE_NAME,
                LorvevelMessageID.DEVICE_NAME, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo info, LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "setEarCanalCompensationStatus-begin");
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("EAR_CANAL_COMPENSATION_STATUS", info);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, extras, listener);
        this.flowState.addFlow(request);
        this.logger4.d(this.tag3, "setEarCanalCompensationStatus-end");
    }

    @Override
    public final void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = setEnvironmentDetectionStatus");
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_ENVIRONMENT_DETECTION_STATUS", status);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setFindMyBuds(int channel, int mode, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("DEVICE_CHANNEL", channel);
        extras.put("BEHAVIOR", mode);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_FIND_MY_BUDS,
                LorvevelMessageID.FIND_ME_STATUS, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setFullAdaptiveAncStatus(int status, LorvevelFullAdaptiveAncInfo info, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void setGameChatMixRatio(int ratio, LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = setGameChatMixRatio");
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_GAME_CHAT_MIX_RATIO", ratio);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_GAME_CHAT_MIX_RATIO,
                LorvevelMessageID.GAME_CHAT_MIX_RATIO, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setGameMicVolume(int volume, LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = setGameMicVolume");
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_GAME_MIC_VOLUME", volume);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_GAME_MIC_VOLUME,
                LorvevelMessageID.GAME_MIC_VOLUME, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setGestureStatus(List<LorvevelGestureSettings> gestureList, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("GESTURELIST", gestureList);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setLeAudioBroadcastCode(byte[] code, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_BROADCAST_CODE", code);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_BROADCAST_CODE,
                LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setMultiAIStatus(int status, LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = setMultiAIStatus-begin");
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("MULTIAI", status);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_MULTI_AI_STATUS,
                LorvevelMessageID.MULTI_AI_STATUS, extras, listener);
        this.flowState.addFlow(request);
        this.logger4.d(this.tag3, "function = setMultiAIStatus-end");
    }

    @Override
    public final void setNvkeyInfo(LorvevelNvkeyInfo nvkeyInfo, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void setPairingModeState(int status, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "error = Not Support");
    }

    @Override
    public final void setPureAncGain(double gain, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void setShareMode(byte onOff, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("SHARE_MODE_ONOFF", onOff);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_SHARE_MODE,
                LorvevelMessageID.SHARE_MODE_STATE, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setSidetoneState(LorvevelSidetoneInfo info, LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "function = setSidetoneStatus: isOn: " + info.isOn() + "; level: " + info.getLevel());
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("KEY_SIDETONE_INFO", info);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_SIDETONE_STATUS,
                LorvevelMessageID.SIDETONE_STATUS, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setSmartSwitchStatus(int status, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("SMART_SWITCH_STATUS", status);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_SMART_SWITCH_STATUS,
                LorvevelMessageID.SMART_SWITCH_STATUS, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setTouchStatus(int touchMode, LorvevelDeviceListener listener) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("TOUCH_STATUS", touchMode);
        DeviceRequest request = new DeviceRequest(FlowCommand.SET_TOUCH_STATUS,
                LorvevelMessageID.TOUCH_STATUS, extras, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void setWindDetectionStatus(int status, LorvevelDeviceListener listener) {

    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "startAncUserTrigger-begin");
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("ANC_USER_TRIGGER_INPUT_PATH", settings.getInputPath());
        extras.put("ANC_USER_TRIGGER_OUTPUT_PATH", settings.getOutputPath());
        DeviceRequest request = new DeviceRequest(FlowCommand.START_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, extras, listener);
        this.flowState.addFlow(request);
        this.logger4.d(this.tag3, "startAncUserTrigger-end");
    }

    @Override
    public final void stopAncUserTrigger(LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "stopAncUserTrigger-begin");
        LorvevelSdkManager manager = this.flowState;
        this.ancUserTriggerRunning = ((LorvevelDeviceControlImpl) manager.getDeviceControl()).environmentCommandSender.terminateUserTrigger();
        DeviceRequest request = new DeviceRequest(FlowCommand.STOP_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
        manager.addFlow(request);
        this.logger4.d(this.tag3, "stopAncUserTrigger-end");
    }

    @Override
    public final void stopLeAudioBis(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(FlowCommand.STOP_BIS,
                LorvevelMessageID.LEAUDIO_STOP_BIS, listener);
        this.flowState.addFlow(request);
    }

    @Override
    public final void suspendDsp(boolean suspendStatus, LorvevelDeviceListener listener) {
        this.logger4.e(tag3, "Not Support");
    }

    @Override
    public final void onFinished() {
        if (flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        }
    }

    /**
     * Builds API gesture settings from registry entries in the same order; an empty list gives an
     * empty result.
     */
    public final List<LorvevelGestureSettings> toGestureSettings(List<GestureEntry> targets) {
        ArrayList<LorvevelGestureSettings> results = new ArrayList<>();

        for (int i = 0; i < targets.size(); ++i) {
            LorvevelGestureSettings setting = new LorvevelGestureSettings(targets.get(i).gestureId, targets.get(i).actionId);
            results.add(setting);
        }

        return results;
    }

    @Override
    public final void onUnitChanged(DeviceRole2 role, byte status) {
        if (flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        if (status != 0 || role == DeviceRole2.AGENT) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_RESET);
            msg.setMsgContent(status == 0);
            updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    public final void doPlayLeAudioBisSubGroup(DeviceRequest request) {
        LorvevelLogger logger = this.logger4;
        String tag = this.tag3;

        logger.d(tag, "doPlayLeAudioBisSubGroup-begin");
        // The subgroup index is truncated to a byte for the stage.
        LorvevelLeAudioSubGroup subGroup = (LorvevelLeAudioSubGroup) request.extras.get("KEY_BIS_PLAY_SBUGROUP");

        DeviceRole2 targetRole = this.flowState.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
        byte index = (byte) subGroup.index;
        DeviceRole2 partnerRole = DeviceRole2.PARTNER;

        if (targetRole == partnerRole) {
            this.ancCommandSender.stageQueue.offer(new MmiStagePlayBisSubGroupCommand(this.ancCommandSender, index, 0));
        } else {
            this.ancCommandSender.stageQueue.offer(new MmiStageScanBroadcastSourceBisCommand(this.ancCommandSender, index, 0));
        }

        this.ancCommandSender.startNextStage();
        logger.d(tag, "doPlayLeAudioBisSubGroup-end");
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        this.logger4.d(this.tag3, "updateAncUserTriggerCoef-begin");
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("LEFT_USER_UNAWARE_THRESHOLD", settings.getLeftAncOffset());
        extras.put("RIGHT_USER_UNAWARE_THRESHOLD", settings.getRightAncOffset());
        extras.put("LEFT_USER_TRIGGER_COEF", settings.getLeftAncData());
        extras.put("RIGHT_USER_TRIGGER_COEF", settings.getRightAncData());
        DeviceRequest request = new DeviceRequest(FlowCommand.UPDATE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, extras, listener);
        this.flowState.addFlow(request);
        this.logger4.d(this.tag3, "updateAncUserTriggerCoef-end");
    }

    @Override
    public final void onIdle() {
        DeviceRequest request = this.flowState.runningFlow;
        if (request == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }
        int filter = ((Integer) request.extras.get("ANC_PASSTHRU_FILTER")).intValue();
        if (filter == 0) {
            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            list.add(this.ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    public final void doResetLeAudioBis() {
        LorvevelLogger logger = this.logger4;
        String tag = this.tag3;

        logger.d(tag, "doResetLeAudioBis-begin");

        DeviceRole2 targetRole = this.flowState.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
        DeviceRole2 partnerRole = DeviceRole2.PARTNER;

        if (targetRole == partnerRole) {
            this.ancCommandSender.stageQueue.offer(new MmiStageLeAudioBis(this.ancCommandSender, 1));
        } else {
            this.ancCommandSender.stageQueue.offer(new MmiStageBisStateCommand(this.ancCommandSender, 1));
        }

        this.ancCommandSender.startNextStage();
        logger.d(tag, "doResetLeAudioBis-end");
    }

    @Override
    public final void onBytes(byte[] response) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        msg.setMsgContent(response);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    public final void doSetLeAudioBroadcastCode(DeviceRequest request) {
        LorvevelLogger logger = this.logger4;
        String tag = this.tag3;

        logger.d(tag, "doSetLeAudioBroadcastCode-begin");

        byte[] broadcastCode = (byte[]) request.extras.get("KEY_BROADCAST_CODE");

        DeviceRole2 targetRole = this.flowState.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
        DeviceRole2 partnerRole = DeviceRole2.PARTNER;

        if (targetRole == partnerRole) {
            this.ancCommandSender.stageQueue.offer(new MmiStageSetBroadcastCodeRelay(this.ancCommandSender, broadcastCode));
        } else {
            this.ancCommandSender.stageQueue.offer(new MmiStageSetBroadcastCode(this.ancCommandSender, broadcastCode));
        }

        this.ancCommandSender.startNextStage();
        logger.d(tag, "doSetLeAudioBroadcastCode-end");
    }

    @Override
    public final void onNamed(byte role, boolean isDefault, String name) {
        String log = "function = notifyDeviceName: role: " + role + "; deviceName: " + name + "; isDefault: " + isDefault;
        this.logger4.d(this.tag3, log);

        DeviceRequest request = this.flowState.runningFlow;
        if (request == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
            return;
        }

        if (name.length() == 0 && !isDefault) {
            return;
        }

        if (role == DeviceRole2.AGENT.getId()) {
            this.agentDevice.setDeviceName(name);
        } else {
            this.partnerDevice.setDeviceName(name);
        }
    }

    /**
     * Parses codec configuration as length-type-value records. The first record's type is at byte
     * 1 and values start at byte 2; types 1 and 2 take one value byte, type 4 two bytes, and any
     * other type moves the index past the end and stops. The length bytes are read but not used to
     * size a value.
     */
    public final LorvevelCodecConfig parseCodecConfig(byte[] data) {
        LorvevelCodecConfig config = new LorvevelCodecConfig();
        byte length = data[0];
        byte type = data[1];
        int index = 2;

        while (index < data.length) {
            byte[] value;
            int end;
            switch (type) {
                case 1:
                    end = index + 1;
                    value = Arrays.copyOfRange(data, index, end);
                    config.samplingRate = value[0];
                    index = end;
                    break;
                case 2:
                    end = index + 1;
                    value = Arrays.copyOfRange(data, index, end);
                    config.frameDuration = value[0];
                    index = end;
                    break;
                case 4:
                    end = index + 2;
                    value = Arrays.copyOfRange(data, index, end);
                    // The two bytes are passed to bytesToU16 in reverse order of arrival.
                    config.frameSize = ByteUtil.bytesToU16(value[1], value[0]);
                    index = end;
                    break;
                default:
                    // Jumping past the end of the array ends the loop for an unknown type, so
                    // later records are not read.
                    index += data.length;
                    value = null;
                    break;
            }

            // Example: {2, 1, 8, 2, 2, 1} sets samplingRate 8, then reads length 2 and type 2 at
            // bytes 3 and 4, and sets frameDuration from byte 5 to 1.
            if (value != null && index < data.length) {
                byte nextLength = data[index];
                ++index;
                type = data[index];
                ++index;
            }
        }

        return config;
    }

    /**
     * Select-source reply, filtered like the other LE audio replies; it echoes the source object
     * from the request's extras.
     */
    @Override
    public final void onYieldChanged(DeviceRole2 role, byte result) {
        DeviceRequest request = this.flowState.runningFlow;
        String tag = this.tag3;

        if (request == null) {
            this.logger4.d(tag, "state = mRunningFlow is null");
            return;
        }

        if (result != 0 || role == DeviceRole2.AGENT) {
            LorvevelLeAudioBroadcastSource source = (LorvevelLeAudioBroadcastSource) request.extras.get("KEY_BIS_BROADCAST_SOURCE");
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE);
            lorvevelBaseMsg.setMsgContent(source);
            updateResult(result == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        }
    }

    /**
     * Debug text for gesture lists: "null" for a null or empty list, otherwise a header followed
     * by one gesture-id and action-id group per entry.
     */
    public final String gestureListToString(List<GestureEntry> list) {
        String str;
        if (list != null && list.size() != 0) {
            str = "<GestureID,ActionID> ";
            for (GestureEntry entry : list) {
                str = AncLogHelper.appendIntAndString(LogHelper.formatString(str, "<").append(entry.gestureId).append(","), entry.actionId, "> ");
            }
        } else {
            str = "null";
        }

        return str;
    }

    @Override
    public final void onScheduleChanged(short gain) {
        this.logger4.d(this.tag3, "function = notifyGetPassThruGain");
        if (this.flowState.runningFlow == null) {
            this.logger4.d(this.tag3, "state = mRunningFlow is null");
        } else {
            ancSettings.setPassthruGain(gain / 100.0);
            int filterIndex = getAncFilterIndex();
            double queryGain = ancSettings.queryGain(filterIndex);
            ancSettings.setFilter(filterIndex);
            ancSettings.setGain(queryGain);
            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            list.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
            this.updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * Walks length-type-value records from the trailing part of a broadcast-source report, filling
     * the id, the encrypted flag and the name.
     */
    public final LorvevelPBPInfo parsePbpInfo(byte[] data) {
        LorvevelPBPInfo info = new LorvevelPBPInfo();
        byte length = data[0];
        byte type = data[1];

        // length-type-value records, the length counts the type byte
        int index = 1;
        while (index < data.length) {
            // Example: {4, 48, 65, 66, 67} reads length 4 and type 48, copies bytes 2 to 4 as the
            // value, and sets name to "ABC".
            int start = index + 1;
            index += length;
            byte[] value = Arrays.copyOfRange(data, start, index);
            String lengthLog = AncLogHelper.concat("L= ", length);
            LorvevelLogger logger = this.logger4;
            String tag = this.tag3;
            logger.d(tag, AncLogHelper.logAndStartBuilder(logger, tag, lengthLog, "T= ").append(ByteUtil.byteToHex(type)).toString());

            LogHelper.appendHexAndLog(value, new StringBuilder("V= "), logger, tag);
            switch (type) {
                case 22: {
                    byte first = value[0];
                    // This type carries two kinds of data, told apart by the first two value
                    // bytes; the id is taken only from a 6-byte record, with its three bytes
                    // reversed.
                    if (first == 82 && value[1] == 24 && length == 6) {
                        info.id = new byte[]{value[4], value[3], value[2]};
                        StringBuilder builder = new StringBuilder("pbpInfo.id= ");
                        LogHelper.appendHexAndLog(info.id, builder, logger, tag);
                    } else if (first == 86 && value[1] == 24) {
                        // Only bit 0 of the third value byte decides the encrypted flag.
                        info.encrypted = (value[2] & 1) != 0;
                        AncLogHelper.logBoolean(new StringBuilder("pbpInfo.encrypted= "), info.encrypted, logger, tag);
                    }
                    break;
                }
                case 48:
                    info.name = new String(value, StandardCharsets.UTF_8);
                    break;
                default:
                    break;
            }

            // index now sits on the next length byte; after reading it index moves to the type
            // byte, which is where the loop expects it.
            if (index < data.length) {
                length = data[index];
                ++index;
                type = data[index];
            }
        }

        return info;
    }

    // Listener methods that carry an event handled above. The listener interfaces name one device
    // event differently, so each name the control registers for leads to the one handler.

    @Override
    public final void onProgress(int moduleId, int value) {
        // Forwards to onIntPair, which handles module notifications with an integer value.
        onIntPair(moduleId, value);
    }

    @Override
    public final void onResult(int moduleId, Object data) {
        // Forwards to onValueChanged, which handles module notifications with an object payload.
        onValueChanged(moduleId, data);
    }

    @Override
    public final void onParamSet(byte type, short value) {
        // Forwards to onLevelChanged, which records ANC gain and filter or the ear canal filter.
        onLevelChanged(type, value);
    }

    @Override
    public final void onReady() {
        // Forwards to onResponseSuccess, which answers restore, update and ear canal set requests.
        onResponseSuccess();
    }

    /**
     * Audio path, IR switch and NV write notices carry nothing the AB1568 requests wait for.
     */
    @Override
    public final void onAudioPathNotify() {
    }

    @Override
    public final void onFlagChanged(byte value) {
    }

    @Override
    public final void onRawData(byte[] data) {
    }
}
