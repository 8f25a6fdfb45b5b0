/*
 * Turns SDK control calls into queued DeviceRequests and turns the earbuds' answers back into SDK
 * results. When a request reaches the head of the flow manager's queue, executeRequest turns it
 * into stages on one of four managers built on the agent's host, either directly or through a
 * do... helper. Each manager calls back into the listener methods, which read flow.runningFlow to
 * decide what an answer means. A request is completed through updateResult, which also starts the
 * next queued request. Requests that involve both earbuds keep per-side state here (agentEqIndex,
 * vaIndex, isAiStatusNeedRefresh, the performance buffers and the KeyActionRegistry gesture lists)
 * until the last expected earbud answers. agentIsRight is used to map agent and partner values
 * onto left and right.
 */
package app.device.control;

import anc.stage.SetAdaptiveEqOutOfEarDetection;
import anc.stage.SetAdaptiveEqOutOfEarDetectionRelay;
import anc.stage.SetAdaptiveEqStatus;
import anc.stage.SetAdaptiveEqSuspendUpdate;
import anc.stage.SetEqLevel;
import anc.stage.SetFullAdaptiveAncStatusStage;
import anc.stage.AncStatusStage;
import anc.stage.GetFullAdaptiveAncPerformanceDataRelayStage;
import anc.stage.GetFullAdaptiveAncPerformanceDataStage;
import anc.stage.WindOrEnvironmentInfoGet;
import app.mmi.stage.MmiStageKeyMapDspCommand;
import app.mmi.stage.MmiStageNvKey;
import app.mmi.stage.MmiStageNvkeyCommand;
import app.mmi2.AncOnCommand;
import app.mmi4.MmiStageGetAudioStatus;
import app.mmi4.MmiStageGetDeviceStatus;
import app.mmi4.MmiStageReadAncNvCommand;
import app.mmi4.MmiStageSetAutoPowerOffCommand;
import app.mmi4.MmiStageSetPassthroughStatusCommand;
import lorvevel.listeners.AncManager;
import lorvevel.listeners.AncLogHelper;
import app.fota.ListenerDispatcher;
import app.mmi4.MmiStageSetGameChatMixRatioCommand;
import app.mmi4.SetGameMicVolume;
import android.media.MediaPlayer;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import connection.BleConnection;
import connection.SppConnectionParams;
import app.host.AbstractHost;
import app.mmi.stage.BaseMmiStage;
import app.mmi.stage.MmiLeAudioBroadcastCodeRelayStage;
import app.mmi.stage.MmiLeAudioBroadcastCodeStage;
import app.mmi.stage.MmiNvkeyInfoRelayStage;
import app.mmi.stage.MmiNvkeyInfoStage;
import device.DeviceRole2;

import android.util.Log;
import lorvevel.listeners.AncCallback;
import anc.stage.DetectionStatusStage;
import anc.stage.StartAncUserTriggerStage;
import bytes.ByteUtil;
import app.mmi.stage.MmiStageLeAudioBisCommand;
import app.mmi.stage.MmiStageLeAudioBisRelayCommand;
import app.mmi.stage.MmiStageMisc;
import app.mmi2.FindMeCommand;
import app.mmi2.MmiStageSetDeviceName;
import app.mmi2.MmiStageSetDeviceNameRelay;
import app.mmi2.NvKeyWriteTask;
import app.mmi4.MmiStageSetSidetoneLevel;
import anc.model.AdaptiveCoefs;
import anc.model.AncConstants;
import com.lorvevel.libNativeAnc1568.NativeAnc1568;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelWindInfo;
import java.util.LinkedList;

import com.lorvevel.libNativeAnc158x.NativeAnc158x;
import com.lorvevel.sdk.api.message.LorvevelAdaptiveEqInfo;
import com.lorvevel.sdk.api.message.LorvevelAncSettings.UI_ANC_FILTER;
import com.lorvevel.sdk.api.message.LorvevelCodecConfig;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncPerformanceInfo;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroupBisInfo;
import com.lorvevel.sdk.api.message.LorvevelPBPInfo;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import anc.model.EnvironmentInfo;
import gesture.GestureEntry;
import logging.LogHelper;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.google.gson.Gson;

import anc.model.AdaptiveAncStatus;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import registry.KeyActionRegistry;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelFeatureCapabilities;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import java.util.ArrayList;

import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;

import app.mmi.stage.MmiStageBisSubGroupCommand;
import app.mmi.stage.MmiStageBisSubGroupRelayCommand;
import app.mmi.stage.MmiStageSelectBroadcastSourceCommand;
import app.mmi.stage.MmiStageSelectBroadcastSourceRelayCommand;
import java.util.concurrent.ConcurrentLinkedQueue;
import anc.stage.AdaptiveEqQueryStage;
import anc.stage.AdaptiveEqRuntimeStage;
import anc.stage.AdaptiveEqStatusStage;
import anc.stage.PartnerAdaptiveEqInfoStage;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import java.io.File;

/**
 * Device control that turns requests into stages for the command, ANC, MMI and adaptive EQ
 * managers. It is registered on each manager under the same tag, and it turns their callbacks into
 * results for the flow currently running in the SDK manager.
 * <p>
 * Receives notifications from several MMI managers and the ANC manager and turns each one into a
 * result for the currently running flow via updateResult. Most handlers drop a notification when
 * no flow is running.
 * <p>
 * Implementation for LorvevelDeviceControl Interface.
 * <p>
 * Turns device, MMI and ANC callbacks into LorvevelBaseMsg results. Replies to the running request
 * go through updateResult, and unsolicited state changes go through updateGlobalResult.
 * <p>
 * Each public getter only queues a DeviceRequest on flow and returns. The device's reply arrives
 * through one of the listener callbacks here, which completes the running flow through
 * updateResult or notifyFlowFail.
 * <p>
 * Each setter only builds a DeviceRequest and enqueues it on the flow manager. The result reaches
 * the listener later, through updateResult, from the running flow. The parameter key strings are
 * read back by name elsewhere, so a key must be kept exactly as spelled here.
 * <p>
 * Turns control calls into DeviceRequests queued on flow, and turns device callbacks into results
 * for the request in flow.runningFlow. A callback that arrives while no request is running is only
 * logged and dropped. The volatile flags are read without locking, so a write from another thread
 * is seen on the next read.
 */
public final class LorvevelDeviceControlImpl2 extends SdkBaseControl
    implements LorvevelDeviceControl, app.mmi.MmiListener, mmi.MmiListener, mmi.manager.MmiListener, AncCallback
{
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

  public final String logTag;
  public final LorvevelLogger logger5;
  public MediaPlayer mediaPlayer;
  public volatile int muteSpeaker;
  public volatile int muteMic;
  /**
   * True when the agent earbud is the right one; set by onAudioEnabled. Many callbacks use it to
   * put agent and partner values into left and right slots. For example, sealing byte 1 goes to
   * the right slot when this is true and to the left slot otherwise.
   */
  public volatile boolean agentIsRight;
  /**
   * Written from device callbacks and read elsewhere, so it is volatile.
   * Written and read from different threads: public calls and device callbacks.
   * Written on partner existence updates. It decides whether the agent answers alone or waits
   * for the partner.
   */
  public volatile boolean partnerExisting;
  public volatile boolean bisActive;
  /**
   * Channel of the last successful find-me request, copied from the request in OnRespSuccess.
   * GET_FIND_MY_BUDS answers from this field and behavior without asking the device, so both start
   * at 0 until a find-me request succeeds.
   */
  public volatile int agentAiSetting;
  public volatile int behavior;
  /**
   * Last sidetone on/off state seen in onModeChanged(byte). onShortValue reports it together with
   * the level it receives, so it only holds a useful value once a state report has arrived.
   */
  public boolean sidetoneEnabled;
  public boolean fwSyncFlag;
  /**
   * Partner's 100-byte calibration record for the requested filter, taken from its type-0
   * performance packet in onDeviceData. The array is replaced rather than filled, so its length
   * follows the copy.
   */
  public byte[] calibBuffer;
  /**
   * Agent performance data: 1200 bytes, or 300 four-byte values. Packet type 1 fills bytes 0..639
   * and packet type 2 fills bytes 640..1199, and both must arrive before the decode in
   * onDeviceData.
   */
  public final byte[] agentPerfBuffer;
  /**
   * Agent's 100-byte calibration record for the requested filter, cut from its type-0 performance
   * packet and passed to the native response calculation.
   */
  public byte[] agentInfo;
  /**
   * Partner performance data, filled the same way as agentPerfBuffer from the partner's relayed
   * packets of type 1 and type 2.
   */
  public final byte[] dataBuffer;
  /**
   * Adaptive EQ on/off status stored by onModeChanged(byte, byte) when its result byte is 0.
   * onParamUpdated reports detection status 2 while this is 0, whatever value the device sent.
   */
  public byte adaptiveEqState;
  public int volumeLevel;
  /**
   * Mode of the latest broadcast-source scan request, saved by doScanLeAudioBroadcastSource.
   * onStatusByte returns it as the scan result, because the device answer carries only a status.
   */
  public int scanMode;
  /**
   * Shared ANC state that callbacks fill piece by piece (filter code, ANC and pass-through gains,
   * mode, NV data). Several results return this same object, so a listener sees later changes to
   * it. SET_ANC_SETTINGS writes the requested values here before it sends anything.
   */
  public final LorvevelAncSettings ancSettings;
  /**
   * Ear canal compensation state shared between the request and its callbacks. It is replaced at
   * the start of each GET request, and the SET path stores the requested on/off here.
   * onStatusByte3 and onResponseSuccess read it back to decide the result.
   */
  public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;
  /**
   * Request queue and runner. runningFlow is the request every callback answers, and this object
   * mirrors the partner and side flags into it so that stages and other controls can read them.
   */
  public final LorvevelSdkManager flow;
  public final LorvevelDevice agentDevice;
  public final LorvevelDevice partnerDevice;
  /**
   * Stage runner for device info, TWS status, ANC on/off and gain, battery, sealing, custom
   * commands, find-me, multi-AI and the device name.
   */
  public final app.mmi.MmiManager cmdSender;
  /**
   * Stage runner for audio and device status queries, game chat mix, mic volume, share mode,
   * sidetone, touch, auto power off and auto pause. Each offer is followed by startNextStage.
   */
  public final mmi.MmiManager ancControl;
  /**
   * Stage runner for key maps and gestures, DSP suspend and resume, NV keys, feature capabilities
   * and LE audio broadcast and BIS commands. Each offer is followed by startPollStageQueue.
   */
  public final mmi.manager.MmiManager featureControl;
  /**
   * Stage runner for adaptive EQ, full adaptive ANC, environment and wind detection and the ANC
   * user trigger. Each offer is followed by pollNextStage.
   */
  public final AncManager adaptiveEqCmdSender;

  // Member variable
  public boolean ancUserTriggerRunning;
  /**
   * AI index taken from the latest SET_MULTI_AI_STATUS request. It is returned as the result once
   * the NV reloads succeed in onModeChanged(boolean, byte).
   */
  public volatile int state;
  /**
   * Set when the partner's NV reload succeeds during SET_MULTI_AI_STATUS, so that the agent's
   * later success completes the request. Cleared each time such a request is sent.
   */
  public volatile boolean isAiStatusNeedRefresh = false;
  /**
   * Agent's adaptive EQ index from onDeviceEvent. It is not reset between requests, so a partner
   * report is always paired with the last agent index stored here.
   */
  public int agentEqIndex;
  /**
   * Agent's voice assistant index from onConfigChanged. With a partner present, the partner's
   * report must equal it for the request to succeed.
   */
  public volatile int vaIndex;
  public volatile boolean busy;
  public volatile boolean stopped;
  public volatile int flowState;
  public byte[] partnerInfo;

  /**
   * Builds all four managers on the host registered for the agent's address and registers this
   * object on each under the same tag. The partner record starts empty except for the protocol;
   * GET_DEVICE_INFO later fills its MAC and role.
   */
  public LorvevelDeviceControlImpl2(LorvevelSdkManager controller,
      LorvevelConnector connector)
  {
    this.logTag = "AB158xDeviceControl";
    this.logger5 = LorvevelLogger.getInstance();
    this.mediaPlayer = null;
    this.muteSpeaker = 0;
    this.muteMic = 0;
    this.agentIsRight = false;
    this.partnerExisting = false;
    this.bisActive = false;
    this.agentAiSetting = 0;
    this.behavior = 0;
    this.sidetoneEnabled = false;
    this.fwSyncFlag = false;
    // Sizes match the data copied in later: 100 bytes for one filter's calibration record, and
    // 1200 bytes for 300 four-byte performance values.
    this.calibBuffer = new byte[100];
    this.agentPerfBuffer = new byte[1200];
    this.agentInfo = new byte[100];
    this.dataBuffer = new byte[1200];
    this.adaptiveEqState = 0;
    this.volumeLevel = -1;
    this.scanMode = 0;
    this.ancSettings = new LorvevelAncSettings();
    this.earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
    this.flow = controller;
    this.agentDevice = connector.device;
    String mac = this.agentDevice.getTargetAddr();
    // All four managers share this host, so commands for either earbud go over the agent's link.
    // Separate Relay stage classes are used when a command is meant for the partner.
    AbstractHost device = connector.linker.getHost(mac);
    this.partnerDevice = new LorvevelDevice();
    // The partner record takes the agent's preferred protocol.
    this.partnerDevice.setPreferredProtocol(this.agentDevice.getPreferredProtocol());
    // The connection parameters are built but not kept.
    if (this.agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE
        || this.agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA)
    {
      new BleConnection(this.agentDevice.getTargetAddr()).relatedDeviceMac = this.agentDevice.getRelatedDeviceMAC();
    }
    else {
      new SppConnectionParams(this.agentDevice.getTargetAddr());
    }
    this.cmdSender = new app.mmi.MmiManager(device);
    // Managers keep listeners by tag. Using one tag on all four managers means every callback
    // reaches this object, and a second registration under the same tag would replace it.
    this.cmdSender.addListener("AB158xDeviceControl", this);
    this.cmdSender.stopOnFail = true;

    this.ancControl = new mmi.MmiManager(device);
    this.ancControl.addListener("AB158xDeviceControl", this);
    this.ancControl.stopRequested = true;

    this.featureControl = new mmi.manager.MmiManager(device);
    // Register as MMI listener unless this tag is already registered.
    ListenerDispatcher listenerManager = this.featureControl.listenerMgr;
    // The contains check and the put are done under the listener manager's own lock, so they form
    // one step for any other code that locks the same object.
    synchronized (listenerManager) {
      if (!listenerManager.listeners.contains("AB158xDeviceControl")) {
        listenerManager.lorvevelLogger.d("LorvevelMmiListenerMgr", "addListener: tag = ".concat("AB158xDeviceControl"));
        listenerManager.listeners.put("AB158xDeviceControl", this);
      }
    }
    this.featureControl.stopOnFail = true;

    this.adaptiveEqCmdSender = new AncManager(device);
    this.adaptiveEqCmdSender.addListener("AB158xDeviceControl", this);
    this.adaptiveEqCmdSender.mStopOnFail = true;
  }

  @Override
  public final void onAudioEnabled(boolean isRight)
  {
    this.logger5.d(this.logTag, "function = notifyAgentIsRight: " + isRight);
    this.agentIsRight = isRight;
    BaseMmiStage.extendedMode = isRight;
    this.flow.isAgentRight = isRight;
    if (this.flow.runningFlow == null) {
      this.logger5.d(this.logTag, "state = runningFlow is null");
      return;
    }

    if (isRight) {
      this.agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
      this.partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
    }
    else {
      this.agentDevice.setChannel(AudioChannel.STEREO_LEFT);
      this.partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
    }
  }

  /**
   * Sends one value as two settings, both in one queue so they run in order: first adaptive EQ
   * on/off, then the EQ level. Detection status 2 turns adaptive EQ off (0). Any other value, for
   * example 1, turns it on (1) and is also sent as the level.
   */
  public final void doSetAdaptiveEqDetectionStatus(DeviceRequest request)
  {
    this.logger5.d(this.logTag, "doSetAdaptiveEqDetectionStatus-begin");
    // The unboxing cast needs an Integer under this key, which setAdaptiveEqDetectionStatus always
    // stores.
    int detectionStatus = ((Integer)request.extras.get("ADAPTIVE_EQ_DETECTION_STATUS")).intValue();
    int adaptiveEqStatus = detectionStatus == 2 ? 0 : 1;

    this.adaptiveEqCmdSender.mStageQueue.offer(new SetAdaptiveEqStatus(this.adaptiveEqCmdSender, adaptiveEqStatus));
    this.adaptiveEqCmdSender.mStageQueue.offer(new SetEqLevel(this.adaptiveEqCmdSender, detectionStatus));
    // Starts the queue. onParamUpdated builds the ADAPTIVE_EQ_DETECTION_STATUS result and adds a
    // reason text when this SET request fails.
    this.adaptiveEqCmdSender.pollNextStage();
    this.logger5.d(this.logTag, "doSetAdaptiveEqDetectionStatus-end");
  }

  @Override
  public final void onStatusByte(byte status)
  {
    if (this.flow.runningFlow == null) {
      this.logger5.d(this.logTag, "state = runningFlow is null");
      return;
    }

    LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
    lorvevelMsg.setMessageId(LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE);
    lorvevelMsg.setMsgContent(Integer.valueOf(this.scanMode));

    updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelMsg);
  }

  /**
   * Needs a partner. It queues the agent stage and then the partner's relay stage with the same
   * flag, and onDeviceFlag completes the SET only when the partner answers. A value of 1 enables
   * detection; any other value disables it.
   */
  public final void doSetAdaptiveEqOutOfEarDetectionStatus(DeviceRequest request)
  {
    this.logger5.d(this.logTag, "doSetAdaptiveEqOutOfEarDetectionStatus-begin");
    if (!this.partnerExisting) {
      this.logger5.d(this.logTag, "error = doSetAdaptiveEqOutOfEarDetectionStatus: partner does not exist.");
      notifyFlowCancel(request, "partner does not exist.");
      return;
    }
    // Only 1 counts as enabled; 0, 2 or any other value is sent as false.
    boolean status = ((Integer)request.extras.get("ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS")).intValue() == 1;
    this.adaptiveEqCmdSender.mStageQueue.offer(new SetAdaptiveEqOutOfEarDetection(this.adaptiveEqCmdSender, status));
    this.adaptiveEqCmdSender.mStageQueue.offer(new SetAdaptiveEqOutOfEarDetectionRelay(this.adaptiveEqCmdSender, status));
    this.adaptiveEqCmdSender.pollNextStage();
    this.logger5.d(this.logTag, "doSetAdaptiveEqOutOfEarDetectionStatus-end");
  }

  @Override
  public final void onDeviceConfig(DeviceRole2 role, byte status, byte index)
  {
    if (this.flow.runningFlow == null) {
      this.logger5.d(this.logTag, "state = runningFlow is null");
      return;
    }

    if (status != 0 || role == DeviceRole2.AGENT) {
      LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
      lorvevelMsg.setMessageId(LorvevelMessageID.LEAUDIO_GET_BIS_STATE);
      lorvevelMsg.setMsgContent(Byte.valueOf(index));
      updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelMsg);
    }
  }

  /**
   * Checks for a partner like the out-of-ear setter but queues only one stage. A value of 1 is
   * sent as true and anything else as false; onStatusChanged builds the result.
   */
  public final void doSetAdaptiveEqSuspendUpdateStatus(DeviceRequest request)
  {
    this.logger5.d(this.logTag, "doSetAdaptiveEqSuspendUpdateStatus-begin");
    if (!this.partnerExisting) {
      this.logger5.d(this.logTag, "error = doSetAdaptiveEqSuspendUpdateStatus: partner does not exist.");
      notifyFlowCancel(request, "partner does not exist.");
      return;
    }
    boolean status = ((Integer)request.extras.get("ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS")).intValue() == 1;
    this.adaptiveEqCmdSender.mStageQueue.offer(new SetAdaptiveEqSuspendUpdate(this.adaptiveEqCmdSender, status));
    this.adaptiveEqCmdSender.pollNextStage();
    this.logger5.d(this.logTag, "doSetAdaptiveEqSuspendUpdateStatus-end");
  }

  @Override
  public final void onDeviceName(byte role, String fwVersion)
  {
    this.logger5.d(this.logTag, "function = notifyFwVersion: role: " + (int) role + "; version: " + fwVersion);
    if (this.flow.runningFlow == null) {
      this.logger5.d(this.logTag, "state = runningFlow is null");
      return;
    }
    if (role == DeviceRole2.AGENT.getId()) {
      this.agentDevice.setFirmwareVer(fwVersion);
      if (!this.partnerExisting)
        this.featureControl.enqueueRoleStages(DeviceRole2.AGENT);
    }
    else {
      this.partnerDevice.setFirmwareVer(fwVersion);
      if (this.partnerExisting) {
        this.featureControl.enqueueRoleStages(DeviceRole2.AGENT);
        this.featureControl.enqueueRoleStages(DeviceRole2.PARTNER);
      }
    }
  }

  /**
   * 0 disables and 1 enables advanced pass-through; any other value queues nothing, so this method
   * produces no result for it.
   */
  public final void doSetAdvancedPassthroughStatus(DeviceRequest request)
  {
    this.logger5.d(this.logTag, "function = doSetAdvancedPassthroughStatus-begin");
    int status = ((Integer)request.extras.get("ADVANCED_PASSTHROUGH_STATUS")).intValue();
    if (status == 0) {
      this.ancControl.enqueueStage(false);
    } else if (status == 1) {
      this.ancControl.enqueueStage(true);
    }
    this.logger5.d(this.logTag, "function = doSetAdvancedPassthroughStatus-end");
  }

  @Override
  public final void onEvent(DeviceRole2 role, byte status)
  {
    DeviceRequest request = this.flow.runningFlow;
    if (request == null) {
      this.logger5.d(this.logTag, "state = runningFlow is null");
      return;
    }

    if (status != 0 || role == DeviceRole2.AGENT) {
      byte[] code = (byte[])request.extras.get("KEY_BROADCAST_CODE");
      LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
      lorvevelMsg.setMessageId(LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE);
      lorvevelMsg.setMsgContent(code);
      updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelMsg);
    }
  }

  /**
   * Stores only the requested on/off in the shared info, then queues the start-ANC query with
   * false (the GET path uses true). onStatusByte3 compares the stored on/off with the device state
   * and either fails or sends the filter code. onResponseSuccess then reports the filter that was
   * chosen.
   */
  public final void doSetEarCanalCompensationStatus(DeviceRequest request)
  {
    this.logger5.d(this.logTag, "doSetEarCanalCompensationStatus-begin");
    LorvevelEarCanalCompensationInfo earCanalCompensationStatus = (LorvevelEarCanalCompensationInfo)request.extras.get("EAR_CANAL_COMPENSATION_STATUS");
    this.earCanalCompensationInfo.setEarCanalCompensationOnOff(earCanalCompensationStatus.getEarCanalCompensationOnOff());
    this.adaptiveEqCmdSender.enqueueStartAnc(false);
    this.logger5.d(this.logTag, "doSetEarCanalCompensationStatus-end");
  }

  @Override
  public final void onFinished()
  {
    if (this.flow.runningFlow == null) {
      this.logger5.d(this.logTag, "state = runningFlow is null");
    }
  }

  /**
   * 0 disables and 1 enables environment detection; other values queue nothing. onFlagUpdated
   * completes the SET request.
   */
  public final void doSetEnvironmentDetectionStatus(DeviceRequest request) {
    this.logger5.d(this.logTag, "function = doSetEnvironmentDetectionStatus-begin");
    int status = ((Integer)request.extras.get("KEY_ENVIRONMENT_DETECTION_STATUS")).intValue();
    if (status == 0) {
      this.adaptiveEqCmdSender.enqueueSetEnabled(false);
    }
    else if (status == 1) {
      this.adaptiveEqCmdSender.enqueueSetEnabled(true);
    }
    this.logger5.d(this.logTag, "function = doSetEnvironmentDetectionStatus-end");
  }

  @Override
  public final void onDataReceived(byte status, byte[] data)
  {
    this.logger5.d(this.logTag, "function = notifyLeakageDetectionStatus");
    if (this.flow.runningFlow == null) {
      this.logger5.d(this.logTag, "state = runningFlow is null");
      return;
    }

    if ((status == 0) && (data[0] == 1) && (data.length == 3)) {
      LorvevelSealingInfo obj = new LorvevelSealingInfo();
      if (this.agentIsRight) {
        obj.setRightSealing(data[1] == 0 ? 0 : data[1]);
        obj.setLeftSealing(data[2] == 0 ? 0 : data[2]);
      }
      else {
        obj.setLeftSealing(data[1] == 0 ? 0 : data[1]);
        obj.setRightSealing(data[2] == 0 ? 0 : data[2]);
      }

      LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
      lorvevelMsg.setMessageId(LorvevelMessageID.SEALING_STATUS);
      lorvevelMsg.setMsgContent(obj);
      updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMsg);
    }
  }

  /**
   * Validates and converts the request, then sends a single stage. The UI ordinals of ANC1..ANC4
   * become device indexes 1..4; other values are kept as given and must already be in 1..4. Mode
   * 1, 2 or 0 is sent as select mode 10, 11 or 12, the same codes that onFeatureUpdated maps back.
   * Each check cancels the request instead of failing it.
   */
  public final void doSetFullAdaptiveAncStatus(DeviceRequest request) {
    this.logger5.d(this.logTag, "doSetFullAdaptiveAncStatus-begin");
    int ancIndex = ((Integer)request.extras.get("KEY_FULL_ADAPTIVE_ANC_INDEX")).intValue();

    if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
      ancIndex = 1;
    } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
      ancIndex = 2;
    } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
      ancIndex = 3;
    } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
      ancIndex = 4;
    }
    // The casts need boxed Byte values under these keys. Active rate, passive rate and coefficient
    // update time are sent without any range check.
    byte ancMode = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_MODE")).byteValue();
    byte ancOperationMode = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE")).byteValue();
    byte ancActiveRate = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE")).byteValue();
    byte ancPassiveRate = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE")).byteValue();
    byte fullAdaptiveAncEngineeringMode = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE")).byteValue();
    byte coefUpdateTime = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME")).byteValue();

    // A value that matched none of the ANC ordinals and lies outside 1..4 is cancelled with its
    // number in the message.
    if ((ancIndex > 4) || (ancIndex < 1)) {
      String errorMsg = "Unsupported ANC index = " + ancIndex;
      this.logger5.d(this.logTag, "error = doSetFullAdaptiveAncStatus: " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }
    if ((ancMode > 2) || (ancMode < 0)) {
      String errorMsg = "Unsupported full adaptive ANC mode = " + ancMode;
      this.logger5.d(this.logTag, "error = doSetFullAdaptiveAncStatus: " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }
    if ((ancOperationMode > 2) || (ancOperationMode < 0)) {
      String errorMsg = "Unsupported full adaptive ANC operation mode = " + ancOperationMode;
      this.logger5.d(this.logTag, "error = doSetFullAdaptiveAncStatus: " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }
    if ((fullAdaptiveAncEngineeringMode > 3) || (fullAdaptiveAncEngineeringMode < 0)) {
      String errorMsg = "Unsupported full adaptive ANC freeze engineering mode = " + fullAdaptiveAncEngineeringMode;
      this.logger5.d(this.logTag, "error = doSetFullAdaptiveAncStatus: " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }

    // Example: requested mode 2 gives select mode 11; mode 0 falls to the else branch and gives
    // 12.
    int ancSelectMode;
    if (ancMode == 1) {
      ancSelectMode = 10;
    } else if (ancMode == 2) {
      ancSelectMode = 11;
    } else {
      ancSelectMode = 12;
    }

    int useNewFlag;
    // featureCapabilities is read without a null check, so a capability result (stored by
    // onDataReceived(byte[])) must exist before this runs. Supporting firmware gets sync mode 2
    // and other firmware gets 1.
    if (this.flow.featureCapabilities.isAncSyncModeSupport()) {
      this.logger5.d(this.logTag, "use new fw, setSyncMode(2)");
      useNewFlag = 2;
    }
    else {
      useNewFlag = 1;
    }

    this.adaptiveEqCmdSender.mStageQueue.offer(new SetFullAdaptiveAncStatusStage(this.adaptiveEqCmdSender, (byte)ancIndex, (byte)ancSelectMode, (byte)useNewFlag, ancOperationMode, ancActiveRate, ancPassiveRate, fullAdaptiveAncEngineeringMode, coefUpdateTime));
    this.adaptiveEqCmdSender.pollNextStage();
    this.logger5.d(this.logTag, "doSetFullAdaptiveAncStatus-end");
  }

  @Override
  public final void onEnd()
  {
    this.logger5.d(this.logTag, "function = notifySetVaIndex");
    if (this.flow.runningFlow == null) {
      this.logger5.d(this.logTag, "state = runningFlow is null");
    }
  }

  /**
   * Accepts 0..20 inclusive; for example 21 or -1 cancels the request with the value in the
   * message. onJobChanged reports the ratio the device returns.
   */
  public final void doSetGameChatMixRatio(DeviceRequest request) {
    this.logger5.d(this.logTag, "function = doSetGameChatMixRatio-begin");
    int ratio = ((Integer)request.extras.get("KEY_GAME_CHAT_MIX_RATIO")).intValue();
    if ((ratio > 20) || (ratio < 0)) {
      String errorMsg = String.format("SetGameChatMixRatio: invalid value = %d.", new Object[] { Integer.valueOf(ratio) });
      this.logger5.d(this.logTag, "error = " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }

    this.ancControl.stageQueue.offer(new MmiStageSetGameChatMixRatioCommand(this.ancControl, ratio));
    this.ancControl.startNextStage();
    this.logger5.d(this.logTag, "function = doSetGameChatMixRatio-end");
  }

  @Override
  public final void onTick()
  {
  }

  /**
   * Accepts 0..100 inclusive, and values outside that range cancel the request. onUpdate reports
   * the volume the device returns.
   */
  public final void doSetGameMicVolume(DeviceRequest request) {
    this.logger5.d(this.logTag, "function = doSetGameMicVolume-begin");
    int ratio = ((Integer)request.extras.get("KEY_GAME_MIC_VOLUME")).intValue();
    if ((ratio > 100) || (ratio < 0)) {
      String errorMsg = String.format("SetGameMicVolume: invalid value = %d.", new Object[] { Integer.valueOf(ratio) });
      this.logger5.d(this.logTag, "error = " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }
    this.ancControl.stageQueue.offer(new SetGameMicVolume(this.ancControl, ratio));
    this.ancControl.startNextStage();
    this.logger5.d(this.logTag, "function = doSetGameMicVolume-end");
  }

  @Override
  public final void onStatusByte3(byte statusByte2, byte value, byte defaultMode)
  {
    this.logger5.d(this.logTag, "notifyEarCanalCompensationStatus");
    DeviceRequest request = this.flow.runningFlow;

    if ((request != null) && (request.command == LorvevelSdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS))
    {
      this.earCanalCompensationInfo.setEarCanalCompensationStatus(statusByte2);
      this.earCanalCompensationInfo.setEarCanalCompensationFilter(mapIntToAncFilter(value));
      this.earCanalCompensationInfo.setDefaultFilter(mapIntToAncFilter(defaultMode));

      // getFilter was recorded by onParamSet or onParamSetWithFlag during this GET. Example:
      // status 1, value 2 and a recorded ANC2 ordinal give on/off 1; status 0 with the same filter
      // gives 0.
      if ((this.earCanalCompensationInfo.getFilter() == mapIntToAncFilter(value)) && (statusByte2 == 1)) {
        this.earCanalCompensationInfo.setEarCanalCompensationOnOff(1);
      }
      else {
        this.earCanalCompensationInfo.setEarCanalCompensationOnOff(0);
      }

      LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
      lorvevelMsg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
      lorvevelMsg.setMsgContent(this.earCanalCompensationInfo);
      updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMsg);
    } else if ((request != null) && (request.command == LorvevelSdkManager.FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS))
    {
      this.earCanalCompensationInfo.setEarCanalCompensationStatus(statusByte2);
      this.earCanalCompensationInfo.setEarCanalCompensationFilter(mapIntToAncFilter(value));
      this.earCanalCompensationInfo.setDefaultFilter(mapIntToAncFilter(defaultMode));

      // True when compensation was requested (on/off 1) but the device status is not 1. In that
      // case the request fails with the hint text and no mode is sent.
      boolean isEarCanalCompensationRight = (this.earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1) && (statusByte2 != 1);

      if (isEarCanalCompensationRight) {
        LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
        lorvevelMsg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
        lorvevelMsg.setMsgContent("Please do ear canal testing first.");
        updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelMsg);
      } else {
        int earCanalCompensationStatus = this.earCanalCompensationInfo.getEarCanalCompensationOnOff();

        // The raw device code, not the ordinal, goes back to the device: the compensated filter
        // when turning on, the default filter when turning off. onResponseSuccess completes the
        // SET request.
        if (earCanalCompensationStatus == 1) {
          this.adaptiveEqCmdSender.enqueueSetMode(value);
        } else {
          this.adaptiveEqCmdSender.enqueueSetMode(defaultMode);
        }
      }
    }
  }

  public final void doSetLeAudioBroadcastCode(DeviceRequest request) {
    this.logger5.d(this.logTag, "doSetLeAudioBroadcastCode-begin");
    byte[] code = (byte[])request.extras.get("KEY_BROADCAST_CODE");

    // BOTH is chosen when the flow manager reports a partner and AGENT otherwise. onDeviceEvent
    // sends the per-earbud answers on to onEvent while this request runs.
    DeviceRole2 device = this.flow.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
    if (device == DeviceRole2.PARTNER) {
      this.featureControl.stageQueue.offer(new MmiLeAudioBroadcastCodeRelayStage(this.featureControl, code));
    } else {
      this.featureControl.stageQueue.offer(new MmiLeAudioBroadcastCodeStage(this.featureControl, code));
    }
    this.featureControl.startPollStageQueue();
    this.logger5.d(this.logTag, "doSetLeAudioBroadcastCode-end");
  }

  @Override
  public final void onShortValue(short value)
  {
    this.logger5.d(this.logTag, "function = notifySidetoneLevel");
    LorvevelSidetoneInfo sidetoneStatus = new LorvevelSidetoneInfo(this.sidetoneEnabled, value);
    LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
    lorvevelMsg.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
    lorvevelMsg.setMsgContent(sidetoneStatus);
    updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMsg);
  }

  /**
   * Chooses the earbud that holds the requested side: the agent when the left flag differs from
   * agentIsRight. Example: left requested and a right agent gives true == true, so the partner's
   * relay stage is used. Left requested with a left agent gives true != false, so the agent stage
   * is used.
   */
  public final void doSetNvkey(DeviceRequest request) {
    this.logger5.d(this.logTag, "doSetNvkey-begin");
    LorvevelNvkeyInfo nvkeyInfo = (LorvevelNvkeyInfo)request.extras.get("KEY_NVKEY_RESP_NVID_INFO");
    DeviceRole2 device;
    if (nvkeyInfo.getIsLeftRole() != this.agentIsRight)
      device = DeviceRole2.AGENT;
    else {
      device = DeviceRole2.PARTNER;
    }
    short nvkeyId = nvkeyInfo.getNvkeyId();
    byte[] payload = nvkeyInfo.getPayload();
    if (device == DeviceRole2.AGENT) {
      this.featureControl.stageQueue.offer(new MmiNvkeyInfoStage(this.featureControl, nvkeyId, payload));
    } else {
      this.featureControl.stageQueue.offer(new MmiNvkeyInfoRelayStage(this.featureControl, nvkeyId, payload));
    }
    this.featureControl.startPollStageQueue();
    this.logger5.d(this.logTag, "doSetNvkey-end");
  }

    @Override
    public final void OnRespSuccess(String str) {
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        String shortStr1 = MmiStageSetDeviceName.class.getSimpleName();
        String shortStr2 = FindMeCommand.class.getSimpleName();

        LorvevelBaseMsg msg;
        if (str.equals(shortStr2)) {

            logger5.d(logTag,"state = OnRespSuccess - MmiStageFindMe");

            LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
            if (null != flow.runningFlow) {
                // Stored on this object so that a later GET_FIND_MY_BUDS can answer without a
                // device query; the casts need Integer extras.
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

            // An NV write from any other request does not complete that request here.
            if(flow.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_ANC_SETTINGS){
                LinkedList<LorvevelAncSettings> ancSettingsList = new LinkedList<>();
                ancSettingsList.add(ancSettings);
                msg = new LorvevelAncStatusMsg(ancSettingsList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }
    }

    @Override
    public final void onModeChanged(byte b) {
        logger5.d(logTag,"function = notifySidetoneState");
        // Any nonzero state turns the sidetone on; the level's report pairs with it.
        sidetoneEnabled = (b != 0);
    }

    /**
     * Sends BIS command value 2. The reset uses 1 and the state query uses 0 on the same stage
     * classes. onSessionChanged builds the LEAUDIO_STOP_BIS result.
     */
    public final void doStopLeAudioBis() {
        logger5.d(logTag,"doStopLeAudioBis-begin");
        int BIS_STATUS = 2;
        DeviceRole2 earbudRole = (flow.isPartnerExisting)? DeviceRole2.BOTH : DeviceRole2.AGENT;
        mmi.manager.MmiManager mmiManager = featureControl;
        if (earbudRole == DeviceRole2.PARTNER) {
            mmiManager.stageQueue.offer(new MmiStageLeAudioBisRelayCommand(mmiManager, BIS_STATUS));
        } else {
            mmiManager.stageQueue.offer(new MmiStageLeAudioBisCommand(mmiManager, BIS_STATUS));
        }
        mmiManager.startPollStageQueue();
        logger5.d(logTag,"doStopLeAudioBis-end");
    }

    @Override
    public final void onUpdate(byte b) {
        logger5.d(logTag,"function = notifyGameMicVolume");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LogHelper.setMessageAndByte(msg, LorvevelMessageID.GAME_MIC_VOLUME, b);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void onTypeChanged(byte b) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        LogHelper.setMessageAndByte(msg, LorvevelMessageID.TOUCH_STATUS, b);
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
        LogHelper.setMessageAndByte(msg, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, b);
        switch (b)
        {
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
    public final void onDeviceFlag(DeviceRole2 earbudRole, byte b) {
        logger5.d(logTag,"notifyAdaptiveEqOutOfEarDetectionStatus");

        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = runningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS);
        LorvevelSdkManager.FlowCommand command = flow.runningFlow.command;
        if (command == LorvevelSdkManager.FlowCommand.SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS) {
            // Setting succeeds once the partner side has answered
            if (earbudRole == DeviceRole2.PARTNER) {
                msg.setMsgContent((int) b);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        } else if (command == LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS) {
            msg.setMsgContent((int) b);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public final void onStateChanged(byte b, byte resultCode) {
        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = runningFlow is null");
            return;
        }
        // The two DSP answers share this method and onModeChanged(byte, byte); the running flow
        // tells them apart.
        if (flow.runningFlow.command == LorvevelSdkManager.FlowCommand.RESUME_DSP) {
            notifyDspResume(b, resultCode);
            return;
        }

        boolean side = (b == DeviceRole2.AGENT.getId());
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.DSP_SUSPEND);
        msg.setMsgContent(side != agentIsRight);
        LorvevelStatusCode statusCode = (resultCode == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
        updateResult(statusCode, msg);
    }

    /**
     * Reached through onModeChanged(byte, byte) or onStateChanged(byte, byte) while a RESUME_DSP
     * flow runs: the 158x MMI listener and the ANC listener share onModeChanged, which otherwise
     * carries the adaptive EQ status.
     */
    public final void notifyDspResume(byte b, byte resultCode) {
        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = runningFlow is null");
            return;
        }

        boolean side = (b == DeviceRole2.AGENT.getId());
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.DSP_RESUME);
        // Same left/right rule as onStateChanged: true when the answering earbud is the left one.
        msg.setMsgContent(side != agentIsRight);
        LorvevelStatusCode statusCode = (resultCode == 0) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
        updateResult(statusCode, msg);
    }

    @Override
    public final void onRawData(byte b, byte resultCode, short nvid, byte[] data) {
        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = runningFlow is null");
            return;
        }
        boolean side = (b == DeviceRole2.AGENT.getId());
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
            logger5.d(logTag,"state = runningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.WIND_INFO);
        if (b == (byte) 0) {
            double windLevel = ByteUtil.bytesToShort(data[1], data[0]) / 100.0;
            byte windDirection = data[2];
            msg.setMsgContent(new LorvevelWindInfo(windLevel, windDirection));
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            String message = errorMessageFor(b);
            msg.setMsgContent(message);
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }

    }

    @Override
    public final void onNotifyReceived(byte b, byte b2) {
        logger5.d(logTag,"notifyAdaptiveEqDetectionRuntimeStatus");
        if (flow.runningFlow == null) {
            logger5.d(logTag,"state = runningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS);
        if (b == (byte) 0) {
            msg.setMsgContent((int) b2);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    @Override
    public final void onCleared() {}

    /**
     * The gain is sent in hundredths: 0.75 becomes 75, truncated toward zero by the int cast and
     * then narrowed to a short. onTimeout reports the device's answer.
     */
    public final void doSetPureAncGain(DeviceRequest request) {
        logger5.d(logTag, "function = doSetPureAncGain-begin");
        double gain = (Double) request.extras.get("ANC_PASSTHRU_GAIN");
        int syncMode = (Integer) request.extras.get("ANC_SYNC_MODE");
        byte syncModeByte = syncMode != -1 ? (byte) syncMode : (byte) -1;
        short gainValue = (short) (int) (gain * 100.0);
        cmdSender.enqueueTimedCommand(gainValue, syncModeByte, true);
        logger5.d(logTag, "function = doSetPureAncGain-end");
    }

    /**
     * Queues the share mode byte on ancControl; onMaskChanged reports whether the device accepted
     * it.
     */
    public final void doSetShareMode(DeviceRequest request) {
        logger5.d(logTag, "function = doSetShareMode-begin");
        byte shareMode = (Byte) request.extras.get("SHARE_MODE_ONOFF");
        ancControl.stageQueue.offer(new SetGameMicVolume(ancControl, shareMode));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doSetShareMode-end");
    }

    /**
     * Two stages on ancControl, on/off first and level second, each started as soon as it is
     * offered.
     */
    public final void doSetSidetoneStatus(DeviceRequest request) {
        logger5.d(logTag, "function = doSetSidetoneStatus-begin");
        LorvevelSidetoneInfo info = (LorvevelSidetoneInfo) request.extras.get("KEY_SIDETONE_INFO");
        boolean on = info.isOn();
        ancControl.stageQueue.offer(new SetGameMicVolume(ancControl, on));
        ancControl.startNextStage();
        short level = info.getLevel();
        ancControl.stageQueue.offer(new MmiStageSetSidetoneLevel(ancControl, level));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doSetSidetoneStatus-end");
    }

    /**
     * 1 sends visibility false and 2 sends true; other values queue nothing. onEnabledChanged maps
     * the answer back (false to 1, true to 2).
     */
    public final void doSetSmartSwitchStatus(DeviceRequest request) {
        logger5.d(logTag, "function = doSetSmartSwitchStatus-begin");
        int status = (Integer) request.extras.get("SMART_SWITCH_STATUS");
        if (status == 1) {
            cmdSender.enqueueVisibility(false);
        } else if (status == 2) {
            cmdSender.enqueueVisibility(true);
        }
        logger5.d(logTag, "function = doSetSmartSwitchStatus-end");
    }

    /**
     * 0 disables and 1 enables touch; other values queue nothing. onTypeChanged reports the state
     * the device returns.
     */
    public final void doSetTouchStatus(DeviceRequest request) {
        logger5.d(logTag, "function = doSetTouchStatus-begin");
        int status = (Integer) request.extras.get("TOUCH_STATUS");
        if (status == 0) {
            ancControl.enqueueStageWithFlag(false);
        } else if (status == 1) {
            ancControl.enqueueStageWithFlag(true);
        }
        logger5.d(logTag, "function = doSetTouchStatus-end");
    }

    /**
     * 0 disables and 1 enables wind detection on the same detection stage; other values queue
     * nothing.
     */
    public final void doSetWindDetectionStatus(DeviceRequest request) {
        logger5.d(logTag, "function = doSetWindDetectionStatus-begin");
        int status = (Integer) request.extras.get("KEY_WIND_DETECTION_STATUS");
        if (status == 0) {
            adaptiveEqCmdSender.mStageQueue.offer(new DetectionStatusStage(3, adaptiveEqCmdSender, false));
            adaptiveEqCmdSender.pollNextStage();
        } else if (status == 1) {
            adaptiveEqCmdSender.mStageQueue.offer(new DetectionStatusStage(3, adaptiveEqCmdSender, true));
            adaptiveEqCmdSender.pollNextStage();
        }
        logger5.d(logTag, "function = doSetWindDetectionStatus-end");
    }

    /**
     * Checks in order: a partner when the manager keeps the link alive, the input and output
     * paths, and the native parameter file check. Only after all pass does it queue the trigger
     * stage with the partner and side flags. onPartnerChanged reports the result.
     */
    public final void doStartAncUserTrigger(DeviceRequest request) {
        logger5.d(logTag, "doStartAncUserTrigger-begin");
        String inputPath = (String) request.extras.get("ANC_USER_TRIGGER_INPUT_PATH");
        String outputPath = (String) request.extras.get("ANC_USER_TRIGGER_OUTPUT_PATH");
        if (adaptiveEqCmdSender.mKeepAlive && !flow.isPartnerExisting) {
            logger5.d(logTag, "StartAncUserTrigger: ANC user trigger init fail, please check partner is connected.");
            notifyFlowFail(request, "ANC user trigger init fail, please check partner is connected.");
            return;
        }
        if (!AncConstants.initPaths(inputPath, outputPath)) {
            String message = "ANC user trigger init fail, " + AncConstants.lastError;
            AncLogHelper.logString("StartAncUserTrigger: ", message, logger5, logTag);
            notifyFlowFail(request, message);
            return;
        }
        int checkStatus = -1;
        int libVersion;
        // The library version is only logged; if the native call throws, -1 is logged instead.
        try {
            libVersion = NativeAnc1568.getLibVersion();
        } catch (Exception e) {
            Log.e("b", e.getMessage());
            libVersion = -1;
        }
        AncLogHelper.logValue("lib_version = ", libVersion, logger5, logTag);
        try {
            checkStatus = NativeAnc1568.checkInputFile(AncConstants.inputFile);
        } catch (Exception e) {
            Log.e("b", e.getMessage());
        }
        AncLogHelper.logValue("check_file_status = ", checkStatus, logger5, logTag);
        // Check result 1 means a parameter error and 2 a version error in the parameter file; any
        // other value continues to the trigger stage.
        if (checkStatus == 1) {
            notifyFlowFail(request, "ANC user trigger init fail, parameters error in ut_para.txt file.");
            return;
        }
        if (checkStatus == 2) {
            notifyFlowFail(request, "ANC user trigger init fail, version error in ut_para.txt file.");
            return;
        }
        adaptiveEqCmdSender.mStageQueue.offer(new StartAncUserTriggerStage(adaptiveEqCmdSender, partnerExisting, agentIsRight));
        adaptiveEqCmdSender.pollNextStage();
        logger5.d(logTag, "doStartAncUserTrigger-end");
    }

    /**
     * No device command is sent here. stopAncUserTrigger already called terminateUserTrigger when
     * it queued this request and saved whether a trigger was running, and true is reported as
     * success with content TRUE.
     */
    public final void doStopAncUserTrigger(DeviceRequest request) {
        logger5.d(logTag, "doStopAncUserTrigger-begin");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
        if (ancUserTriggerRunning) {
            msg.setMsgContent(Boolean.TRUE);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            notifyFlowFail(request, "ANC user trigger isn't running.");
        }
        logger5.d(logTag, "doStopAncUserTrigger-end");
    }

    /**
     * Uses the same side rule as the NV keys: the agent handles the request when the left flag
     * differs from agentIsRight. The agent gets misc stage 3 and the partner key-map stage 2,
     * where resume uses 2 and 1.
     */
    public final void doSuspendDsp(DeviceRequest request) {
        logger5.d(logTag, "doSuspendDsp-begin");
        boolean leftRole = (Boolean) request.extras.get("KEY_DSP_SUSPEND_LEFT_ROLE");
        DeviceRole2 earbudRole = leftRole != agentIsRight ? DeviceRole2.AGENT : DeviceRole2.PARTNER;
        if (earbudRole == DeviceRole2.AGENT) {
            featureControl.stageQueue.offer(new MmiStageMisc(featureControl, 3));
        } else {
            featureControl.stageQueue.offer(new MmiStageKeyMapDspCommand(featureControl, 2));
        }
        featureControl.startPollStageQueue();
        logger5.d(logTag, "doSuspendDsp-end");
    }

    /**
     * Left values go into the first slots and right values into the second. onResponseSuccess
     * echoes the same four extras back for UPDATE_ANC_USER_TRIGGER_COEF.
     */
    public final void doUpdateAncUserTriggerCoef(DeviceRequest request) {
        logger5.d(logTag, "doUpdateAncUserTriggerCoef-begin");
        AdaptiveCoefs coefs = new AdaptiveCoefs();
        coefs.firstUuThrd = (Integer) request.extras.get("LEFT_USER_UNAWARE_THRESHOLD");
        coefs.secondUuThrd = (Integer) request.extras.get("RIGHT_USER_UNAWARE_THRESHOLD");
        coefs.firstCoef = (byte[]) request.extras.get("LEFT_USER_TRIGGER_COEF");
        coefs.secondCoef = (byte[]) request.extras.get("RIGHT_USER_TRIGGER_COEF");
        adaptiveEqCmdSender.enqueueStartWithPartner(partnerExisting, coefs);
        logger5.d(logTag, "doUpdateAncUserTriggerCoef-end");
    }

    @Override
    public final void onDeviceData(DeviceRole2 role, byte dataType, byte[] data) {
        this.logger5.d(this.logTag, "notifyFullAdaptiveAncPerformanceData");
        if (this.flow.runningFlow == null) {
            this.logger5.d(this.logTag, "state = runningFlow is null");
            return;
        }
        // PARTNER_EXIST was written into the request when it started, so a partner change during
        // collection does not change which packet ends it.
        int index = (int) this.flow.runningFlow.extras.get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        boolean partnerExist = (boolean) this.flow.runningFlow.extras.get("PARTNER_EXIST");

        int selectedAnc = index;
        // The UI ordinals of ANC1..ANC4 become record numbers 0..3; any other value is used as the
        // record number unchanged.
        if (index == UI_ANC_FILTER.ANC1.ordinal()) selectedAnc = 0;
        else if (index == UI_ANC_FILTER.ANC2.ordinal()) selectedAnc = 1;
        else if (index == UI_ANC_FILTER.ANC3.ordinal()) selectedAnc = 2;
        else if (index == UI_ANC_FILTER.ANC4.ordinal()) selectedAnc = 3;

        // Filter records are 103 bytes each, starting after the first 7 bytes
        int offset = 3 + 4 + selectedAnc * 103;

        boolean done = false;

        // Example: ANC3 gives record 2, offset 7 + 2 * 103 = 213, so calibration bytes 213..312
        // are copied.
        if (role == DeviceRole2.AGENT) {
            if (dataType == 0) {
                this.agentInfo = Arrays.copyOfRange(data, offset, offset + 100);
            } else if (dataType == 1) {
                // Bytes 4..643 of a type 1 or type 2 packet hold 640 data bytes. Type 1 fills
                // buffer bytes 0..639, and only the first 560 bytes of type 2 fill 640..1199.
                byte[] sub = Arrays.copyOfRange(data, 4, 644);
                System.arraycopy(sub, 0, this.agentPerfBuffer, 0, 640);
            } else if (dataType == 2) {
                byte[] sub = Arrays.copyOfRange(data, 4, 644);
                System.arraycopy(sub, 0, this.agentPerfBuffer, 640, 560);
                if (!partnerExist) done = true;
            }
        } else if (role == DeviceRole2.PARTNER) {
            if (dataType == 0) {
                this.calibBuffer = Arrays.copyOfRange(data, offset, offset + 100);
            } else if (dataType == 1) {
                byte[] sub = Arrays.copyOfRange(data, 4, 644);
                System.arraycopy(sub, 0, this.dataBuffer, 0, 640);
            } else if (dataType == 2) {
                byte[] sub = Arrays.copyOfRange(data, 4, 644);
                System.arraycopy(sub, 0, this.dataBuffer, 640, 560);
                done = true;
            }
        }

        // Until the final packet arrives, the request stays open and nothing is reported.
        if (!done) return;

        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE);

        LorvevelFullAdaptiveAncPerformanceInfo resultInfo;

        // Decode little-endian 32-bit values
        int length = 300;
        // Example: bytes 0x10, 0x00, 0x00, 0x00 at positions i*4 to i*4+3 decode to 16, which is
        // stored as a double.
        double[] decodedResultBuffer = new double[length];
        for (int i = 0; i < length; i++) {
            byte b0 = this.agentPerfBuffer[i * 4 + 3];
            byte b1 = this.agentPerfBuffer[i * 4 + 2];
            byte b2 = this.agentPerfBuffer[i * 4 + 1];
            byte b3 = this.agentPerfBuffer[i * 4 + 0];
            int value = ((b0 & 0xFF) << 24) |
                    ((b1 & 0xFF) << 16) |
                    ((b2 & 0xFF) << 8) |
                    (b3 & 0xFF);
            decodedResultBuffer[i] = value;
        }

        // Result indexes 0, 1 and 2 are used as the measure, leakage and decode arrays, as the
        // partner branch names them. The same fixed factor is passed for both sides.
        Object[] agentResp = NativeAnc158x.getParallelFFResponse(this.agentInfo, decodedResultBuffer, 1.566751070108149);

        if (partnerExist) {
            // The decode buffer is overwritten with the partner's values, after the agent's native
            // call has already used it.
            for (int i = 0; i < 300; i++) {
                byte b0 = this.dataBuffer[i * 4 + 3];
                byte b1 = this.dataBuffer[i * 4 + 2];
                byte b2 = this.dataBuffer[i * 4 + 1];
                byte b3 = this.dataBuffer[i * 4 + 0];
                int value = ((b0 & 0xFF) << 24) |
                        ((b1 & 0xFF) << 16) |
                        ((b2 & 0xFF) << 8) |
                        (b3 & 0xFF);
                decodedResultBuffer[i] = value;
            }

            byte[] partnerInfo = this.calibBuffer;

            byte[] partnerCalibInfo = partnerInfo;

            Object[] newData = NativeAnc158x.getParallelFFResponse(partnerCalibInfo, decodedResultBuffer, 1.566751070108149);
            double[] partnerMeasureResp = (double[]) newData[0];
            double[] partnerLeakageResp = (double[]) newData[1];
            double[] partnerDecodeResp = (double[]) newData[2];

            // The first triple of arrays belongs to the left earbud and the second to the right.
            // With a right agent the partner's arrays therefore come first; each triple is ordered
            // decode, leakage, measure.
            if (this.agentIsRight) {
                resultInfo = new LorvevelFullAdaptiveAncPerformanceInfo(
                        true, partnerDecodeResp, partnerLeakageResp, partnerMeasureResp,
                        (double[]) agentResp[2], (double[]) agentResp[1], (double[]) agentResp[0]
                );
            } else {
                resultInfo = new LorvevelFullAdaptiveAncPerformanceInfo(
                        true, (double[]) agentResp[2], (double[]) agentResp[1], (double[]) agentResp[0],
                        partnerDecodeResp, partnerLeakageResp, partnerMeasureResp
                );
            }

        } else {

            // Without a partner the flag is false and the missing side's three arrays are null.
            if (this.agentIsRight) {
                resultInfo = new LorvevelFullAdaptiveAncPerformanceInfo(
                        false, null, null, null,
                        (double[]) agentResp[2], (double[]) agentResp[1], (double[]) agentResp[0]
                );
            } else {
                resultInfo = new LorvevelFullAdaptiveAncPerformanceInfo(
                        false,
                        (double[]) agentResp[2], (double[]) agentResp[1], (double[]) agentResp[0],
                        null, null, null
                );
            }
        }

        baseMsg.setMsgContent(resultInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
    }

    /**
     * Parses entries of a length byte, a type byte and a value. Types 1 and 2 take one value byte
     * (sampling rate, frame duration) and type 4 takes two (frame size); any other type ends
     * parsing by moving idx past the end. The length byte is not used for skipping, so each value
     * must have exactly these sizes. Example: {2,1,8, 3,4,0x78,0x00} gives sampling rate 8 and
     * then the frame size from 0x78 and 0x00.
     */
    public final LorvevelCodecConfig parseCodecConfig(byte[] data) {
        LorvevelCodecConfig info = new LorvevelCodecConfig();

        int dataLength = data.length;
        int idx = 0;
        byte cmdLength = data[idx++];
        byte cmdType = data[idx++];
        while (idx < dataLength) {
            byte[] typeValue;
            switch (cmdType) {
                case 1:
                    typeValue = Arrays.copyOfRange(data, idx, idx + 1);
                    idx++;
                    info.samplingRate = typeValue[0];
                    break;
                case 2:
                    typeValue = Arrays.copyOfRange(data, idx, idx + 1);
                    idx++;
                    info.frameDuration = typeValue[0];
                    break;
                case 3:
                default:
                    // Unsupported type: stop parsing
                    idx += dataLength;
                    typeValue = null;
                    break;
                case 4:
                    typeValue = Arrays.copyOfRange(data, idx, idx + 2);
                    idx += 2;
                    info.frameSize = ByteUtil.bytesToU16(typeValue[1], typeValue[0]);
                    break;
            }

            // The next length and type are read only while bytes remain after the value just
            // parsed; after an unknown type nothing more is read.
            if (typeValue != null && idx < dataLength) {
                cmdLength = data[idx++];
                cmdType = data[idx++];
            }
        }

        return info;
    }

    @Override
    public final void onTimeout(short gain) {
        LorvevelLogger logger = this.logger5;
        String tag = this.logTag;
        logger.d(tag, "function = notifySetAncPassThruPureGainOnly");
        if (this.flow.runningFlow == null) {
            logger.d(tag, "state = runningFlow is null");
            return;
        }
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
        baseMsg.setMsgContent(gain);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
    }

    /**
     * Hint texts for detector status codes 1..4, shared by the wind and environment handlers.
     * Those callers pass only nonzero statuses, and unlisted codes give "unknown error".
     */
    public final String errorMessageFor(byte statusCode) {
        switch (statusCode) {
            case 0x01:
                return "Please turn on ANC.";
            case 0x02:
                return "Please check partner status.";
            case 0x03:
                return "Please check feature enable status.";
            case 0x04:
                return "Please turn off PassThrough.";
            default:
                return "unknown error";
        }
    }

    @Override
    public final void onModeChanged(byte result, byte status) {
        if (this.flow.runningFlow != null && this.flow.runningFlow.command == LorvevelSdkManager.FlowCommand.RESUME_DSP) {
            notifyDspResume(result, status);
            return;
        }
        if (this.flow.runningFlow != null && this.flow.runningFlow.command == LorvevelSdkManager.FlowCommand.SUSPEND_DSP) {
            onStateChanged(result, status);
            return;
        }
        LorvevelLogger logger = this.logger5;
        String tag = this.logTag;
        logger.d(tag, "notifyAdaptiveEqStatus");
        if (this.flow.runningFlow == null) {
            logger.d(tag, "state = runningFlow is null");
            return;
        }
        if (result == 0) {
            this.adaptiveEqState = status;
            if (status != 1) {
                logger.e(tag, "warning = adaptive EQ status is not on (0x01).");
            }
        }
    }

    /**
     * Log text only: a header followed by each entry's gesture id and action id in order; a null
     * or empty list gives "null".
     */
    public final String formatGestureActions(List<GestureEntry> list) {
        if (list == null || list.size() == 0) {
            return "null";
        }
        String str = "<GestureID,ActionID> ";
        for (GestureEntry entry : list) {
            StringBuilder formatString = LogHelper.formatString(str, "<");
            formatString.append(entry.gestureId);
            formatString.append(",");
            str = AncLogHelper.appendIntAndString(formatString, entry.actionId, "> ");
        }
        return str;
    }

    @Override
    public final void onSettingChanged(byte eventType, byte actionId) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
        if (eventType == 0) {
            lorvevelBaseMsg.setMsgContent((int) actionId);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else {
            lorvevelBaseMsg.setMsgContent(errorMessageFor(eventType));
            updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        }
    }

    /**
     * Walks entries whose length byte counts the type byte plus the value. idx starts on the type
     * byte, so a value runs from idx + 1 up to idx + length. Example: {3, 0x30, 'A', 'B'} reads
     * type 0x30 with value "AB" as the UTF-8 name and then stops, since no further header fits.
     */
    public final LorvevelPBPInfo parsePbpInfo(byte[] data) {
        final LorvevelPBPInfo info = new LorvevelPBPInfo();

        int dataLength = data.length;
        if (dataLength < 2) {
            return info;
        }

        // Entries are [length][type][value...]; the length covers the type byte and the value
        byte cmdLength = data[0];
        byte cmdType = data[1];
        int idx = 1;
        while (idx < dataLength) {
            // A zero or negative length would not move idx, so the walk stops.
            if (cmdLength < 1) {
                break;
            }
            int valueStart = idx + 1;
            idx += cmdLength;
            byte[] cmdParam = Arrays.copyOfRange(data, valueStart, idx);

            String str = AncLogHelper.concat("L= ", cmdLength);
            this.logger5.d(this.logTag, AncLogHelper.logAndStartBuilder(this.logger5, this.logTag, str, "T= ").append(ByteUtil.byteToHex(cmdType)).toString());
            LogHelper.appendHexAndLog(cmdParam, new StringBuilder("V= "), this.logger5, this.logTag);

            switch (cmdType) {
                case (byte) 0x30: // Name
                    String name = new String(cmdParam, StandardCharsets.UTF_8);
                    info.name = name;
                    break;
                case (byte) 0x16: // ServiceData
                    {
                        if (cmdParam.length < 2) {
                            break;
                        }
                        byte serviceDataUUID0 = cmdParam[0];
                        // Service data with these first two bytes and length 6 gives a 5-byte
                        // value; bytes 2..4 become the id, stored last byte first.
                        if (serviceDataUUID0 == (byte) 0x52 && cmdParam[1] == (byte) 0x18 && cmdLength == (byte) 0x06) {
                            byte[] reversedBytes = new byte[] {cmdParam[4], cmdParam[3], cmdParam[2]};
                            info.id = reversedBytes;
                            LogHelper.appendHexAndLog(info.id, new StringBuilder("pbpInfo.id= "), this.logger5, this.logTag);
                        } else if (serviceDataUUID0 == (byte) 0x56 && cmdParam[1] == (byte) 0x18 && cmdParam.length >= 3) {
                            // Bit 0 of the byte after the two identifying bytes sets the encrypted
                            // flag.
                            boolean encrypted = (cmdParam[2] & 0x01) != 0;
                            info.encrypted = encrypted;
                            AncLogHelper.logBoolean(new StringBuilder("pbpInfo.encrypted= "), info.encrypted, this.logger5, this.logTag);
                        }

                    }
                    break;
            }

            // After the value, idx rests on the next length byte. Reading the length moves idx
            // onto the type byte, the same position the loop started from, and a header that does
            // not fit ends the walk.
            if (idx + 1 < dataLength) {
                cmdLength = data[idx++];
                cmdType = data[idx];
            } else {
                break;
            }
        }

        return info;
    }

    @Override
    public final void onValueChanged(int cmd, Object data) {
        byte[] payload;

        if (cmd == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            payload = (byte[]) data;

            // payload[0] is the device filter code and payload[3] the ANC mode. The reported gain
            // is the stored ANC gain for ANC filters or the stored pass-through gain for
            // pass-through filters, and 0.0 for OFF or unknown filters.
            this.ancSettings.setAncPassthruFilter(payload[0]);
            int ancType = getPassthruFilterIndex();

            final LinkedList<LorvevelAncSettings> settingList = new LinkedList<>();
            final LorvevelAncSettings settings = new LorvevelAncSettings();
            settings.setFilter(ancType);
            settings.setAncMode(payload[3]);

            if (ancType == UI_ANC_FILTER.ANC1.ordinal()
                    || ancType == UI_ANC_FILTER.ANC2.ordinal()
                    || ancType == UI_ANC_FILTER.ANC3.ordinal()
                    || ancType == UI_ANC_FILTER.ANC4.ordinal()) {

                settings.setGain(this.ancSettings.getAncGain());

            } else if (ancType == UI_ANC_FILTER.PassThrough1.ordinal()
                    || ancType == UI_ANC_FILTER.PassThrough2.ordinal()
                    || ancType == UI_ANC_FILTER.PassThrough3.ordinal()
                    || ancType == UI_ANC_FILTER.HybridPassThrough1.ordinal()
                    || ancType == UI_ANC_FILTER.HybridPassThrough2.ordinal()
                    || ancType == UI_ANC_FILTER.HybridPassThrough3.ordinal()
                    || ancType == UI_ANC_FILTER.VividPassThrough1.ordinal()
                    || ancType == UI_ANC_FILTER.VividPassThrough2.ordinal()
                    || ancType == UI_ANC_FILTER.VividPassThrough3.ordinal()) {

                settings.setGain(this.ancSettings.getPassthruGain());

            } else {
                settings.setGain(0.0);
            }

            settingList.add(settings);
            final LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(settingList);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);
        } else if (cmd == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()) {
            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            final EnvironmentInfo info = (EnvironmentInfo) data;
            // Wind velocity and measurement swap constructor positions depending on the agent's
            // side, the same as in onInfoUpdated.
            final LorvevelEnvironmentDetectionInfo messageInfo = this.agentIsRight ?
                    new LorvevelEnvironmentDetectionInfo(
                            info.sensorStatus, info.temperatureInt, info.temperatureFraction, info.windVelocity, info.measurement
                    ) :
                    new LorvevelEnvironmentDetectionInfo(
                            info.sensorStatus, info.temperatureInt, info.temperatureFraction, info.measurement, info.windVelocity
                    );

            baseMsg.setMsgContent(messageInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_INDEX.getValue()) {
            payload = (byte[]) data;
            if (payload.length < 2) {
                return;
            }

            // payload[0] is the agent's index and payload[1] the partner's. Example: a right agent
            // with payload {3, 5} gives left 5 and right 3. Payloads shorter than 2 bytes are
            // dropped.
            final int leftIndex = !this.agentIsRight ? payload[0] : payload[1];
            final int rightIndex = this.agentIsRight ? payload[0] : payload[1];
            final LorvevelAdaptiveEqInfo info = new LorvevelAdaptiveEqInfo(leftIndex, rightIndex);

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
            baseMsg.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == LorvevelNotifyModuleId.NOTIFY_WIND_INFO.getValue()) {
            payload = (byte[]) data;
            if (payload.length < 3) {
                return;
            }

            // Same wind decoding as onDataArray: bytes 0 and 1 divided by 100, byte 2 as
            // direction. Payloads shorter than 3 bytes are dropped.
            final double intensity = ((double) ByteUtil.bytesToShort(payload[1], payload[0])) / 100.0;
            final byte direction = payload[2];
            final LorvevelWindInfo info = new LorvevelWindInfo(intensity, direction);

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.WIND_INFO);
            baseMsg.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == 8704) {
            // Broadcast source report: byte 6 scan status, 7 address type, 8..13 the address
            // stored in reverse, 14 advertising SID, 15 RSSI, 16 data length, and the rest goes to
            // parsePbpInfo. A short payload throws inside the try, and the partly filled source is
            // still passed on.
            payload = (byte[]) data;

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BROADCAST_SOURCE);

            final String tag = this.logTag;
            final LorvevelLogger logger = this.logger5;
            LorvevelLeAudioBroadcastSource info = new LorvevelLeAudioBroadcastSource();
            try {
                byte scanStatus = payload[6];
                byte addrType = payload[7];
                byte[] reversedBytes = Arrays.copyOfRange(payload, 8, 14);
                int j = reversedBytes.length;
                // Swaps pairs from both ends toward the middle. j starts at 6 and is decremented
                // in the test, so the pairs (0,5), (1,4) and (2,3) are swapped.
                for (int i = 0; i < j--; i++) {
                    byte tmp = reversedBytes[i];
                    reversedBytes[i] = reversedBytes[j];
                    reversedBytes[j] = tmp;
                }
                info.scanStatus = scanStatus;
                logger.d(tag, "scanStatus= " + info.scanStatus);

                info.addrType = addrType;
                logger.d(tag, "addrType= " + info.addrType);

                info.addr = reversedBytes;
                // Hex string with spaces replaced by colons, in the reversed byte order.
                info.addrStr = ByteUtil.toHexString("", reversedBytes).replace(' ', ':');
                logger.d(tag, "addrStr= " + info.addrStr);

                info.advertisingSid = payload[14];
                logger.d(tag, "advertisingSid= " + info.advertisingSid);

                info.rssi = payload[15];
                logger.d(tag, "rssi= " + info.rssi);

                byte pbpDataLength = payload[16];
                logger.d(tag, "data length= " + ((int) pbpDataLength));

                if (pbpDataLength > 0) {
                    // The data length is only tested for being above 0; all bytes from 17 to the
                    // end of the payload are given to the parser.
                    byte[] pbpData = Arrays.copyOfRange(payload, 17, payload.length);
                    logger.d(tag, "data= " + ByteUtil.toHexString("", pbpData));
                    info.pbpInfo = parsePbpInfo(pbpData);

                } else {
                    info.pbpInfo = null;
                }
            } catch (Exception e) {
                logger.e(e);
            }

            baseMsg.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);

        } else if (cmd == 8705) {
            // Subgroup report from byte 6: sync status and subgroup count, then for each subgroup
            // an index, a 5-byte codec id, a length-prefixed codec config and an optional BIS
            // list. Each BIS entry has an index and length-prefixed channel data. An exception is
            // logged and the group built so far is still passed on.
            payload = (byte[]) data;

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_SUBGROUP);

            final LorvevelLeAudioGroup info = new LorvevelLeAudioGroup();
            int idx = 6;
            try {
                final byte syncStatus = payload[idx++];
                info.syncStatus = syncStatus;
                final byte totalSubGroupNumber = payload[idx++];

                info.subGroups = new LorvevelLeAudioSubGroup[totalSubGroupNumber];
                for (int i = 0; i < totalSubGroupNumber; i++) {
                    LorvevelLeAudioSubGroup oneSubGroup = new LorvevelLeAudioSubGroup();

                    oneSubGroup.index = payload[idx++];
                    oneSubGroup.codecId = Arrays.copyOfRange(payload, idx, idx + 5);
                    idx += 5;

                    // The codec config is parsed only when its length is positive; otherwise
                    // codecConfig is not set.
                    int codecSpecificLength = payload[idx++];
                    if (codecSpecificLength > 0) {
                        byte[] codecSpecific = Arrays.copyOfRange(payload, idx, idx + codecSpecificLength);
                        idx += codecSpecificLength;
                        oneSubGroup.codecConfig = parseCodecConfig(codecSpecific);

                    }

                    byte hasBisInfo = payload[idx++];
                    if (hasBisInfo > 0) {
                        byte totalBisNumber = payload[idx++];
                        oneSubGroup.bisInfos = new LorvevelLeAudioSubGroupBisInfo[totalBisNumber];

                        for (int j = 0; j < totalBisNumber; j++) {
                            LorvevelLeAudioSubGroupBisInfo oneBisInfo = new LorvevelLeAudioSubGroupBisInfo();

                            oneBisInfo.index = payload[idx++];
                            byte channelCodecDataLength = payload[idx++];
                            if (channelCodecDataLength > 0) {
                                oneBisInfo.channelCodecData = Arrays.copyOfRange(payload, idx, idx + channelCodecDataLength);
                                idx += channelCodecDataLength;
                            }

                            oneSubGroup.bisInfos[j] = oneBisInfo;
                        }
                    }
                    info.subGroups[i] = oneSubGroup;
                }

            } catch (Exception e) {
                this.logger5.e(e);
            }

            baseMsg.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == 8706) {
            payload = (byte[]) data;
            // BIG sync event: byte 7 is the reported value. The 8713 event reports byte 6 as a
            // boolean and 8707 reports byte 6 as an int.
            if (payload.length < 8) {
                return;
            }

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_SYNC);
            baseMsg.setMsgContent((int) payload[7]);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == 8707) {
            payload = (byte[]) data;
            if (payload.length < 7) {
                return;
            }

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_TERMINATED);
            baseMsg.setMsgContent((int) payload[6]);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == 8713) {
            payload = (byte[]) data;
            if (payload.length < 7) {
                return;
            }

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_INFO);
            baseMsg.setMsgContent(payload[6] != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            baseMsg.setMsgContent((byte[]) data);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        }
    }

    /**
     * Converts a device filter code to a UI ordinal for ear canal compensation. Codes 0..4 and
     * 9..11 are mapped; every other code, including 5..7 and 12..14 that getPassthruFilterIndex
     * maps, gives 0.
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
            default:
                ancFilterValue = 0;
                break;
        }
        return ancFilterValue;
    }

    /**
     * Converts the stored device filter code to a UI ordinal. Codes 0..7 and 9..14 are mapped, and
     * 8 or any other code gives 0. SET_ANC_SETTINGS uses the reverse table, for example
     * VividPassThrough3 to 14.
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
            default:
                flrIndex = 0;
                break;
        }
        return flrIndex;
    }

    /**
     * Pushes only the listed message ids, marked as push, to the global listeners. TWS_STATUS also
     * updates partnerExisting here and in the flow manager before falling through. Any other id is
     * dropped after the function log line, and a new Gson serializes each pushed message for the
     * log.
     */
    public final void updateGlobalResult(final LorvevelStatusCode statusCode, final LorvevelBaseMsg msg) {
        logger5.d(logTag, "function = updateGlobalResult");
        switch (msg.getMsgID()) {
            case TWS_STATUS:
                partnerExisting = (Boolean) msg.getMsgContent();
                flow.isPartnerExisting = partnerExisting;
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
                logger5.d(logTag, "result = " + new Gson().toJson(msg));
                msg.setPush(true);
                notifyGlobalChanged(statusCode, msg);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCountChanged(int countSeconds) {
        logger5.d(logTag, "function = notifyAutoPowerOffStatus");
        final LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        msg.setMsgContent(countSeconds / 60);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public final void onDeviceChanged(byte enable) {
        final LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        if (enable == (byte) 0xFF) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        } else {
            msg.setMsgContent(enable != 0x00);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * The parameter named flow is the request and hides the field. The message id comes from the
     * request and the content is prefixed "CANCEL: ". updateResult delivers to whatever request is
     * running, which is the same request when this is called from executeRequest.
     */
    public final void notifyFlowCancel(final DeviceRequest flow, final String reason) {
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(flow.messageId);
        baseMsg.setMsgContent("CANCEL: " + reason);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, baseMsg);
    }

    /**
     * Same as notifyFlowCancel with status FAIL and the "FAIL: " prefix; it is also used by
     * callbacks to fail the running request.
     */
    public final void notifyFlowFail(final DeviceRequest flow, final String reason) {
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(flow.messageId);
        baseMsg.setMsgContent("FAIL: " + reason);
        updateResult(LorvevelStatusCode.STATUS_FAIL, baseMsg);
    }

    @Override
    public final void onDeviceEvent(DeviceRole2 role, byte event) {
        // The 158x MMI listener and the ANC listener share this method: while a SET_BROADCAST_CODE
        // flow runs it carries the broadcast code result, otherwise the adaptive EQ index.
        if (flow.runningFlow != null && flow.runningFlow.command == LorvevelSdkManager.FlowCommand.SET_BROADCAST_CODE) {
            onEvent(role, event);
            return;
        }
        logger5.d(logTag, "notifyAdaptiveEqIndex");
        final DeviceRequest flowRef = flow.runningFlow;
        if (flowRef == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }
        // PARTNER_EXIST was set when the request started. Example: a left agent alone reporting 3
        // gives left 3 and right -1. With a partner and a right agent, agent 4 and then partner 6
        // give left 6 and right 4.
        boolean partnerExist = (Boolean) flowRef.extras.get("PARTNER_EXIST");
        if (role == DeviceRole2.AGENT) {
            if (!partnerExist) {
                LorvevelAdaptiveEqInfo eqInfo = new LorvevelAdaptiveEqInfo(agentIsRight ? -1 : event, agentIsRight ? event : -1);
                LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
                baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
                baseMsg.setMsgContent(eqInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
            }
            // kept until the partner reports its index
            agentEqIndex = event;
        } else if (role == DeviceRole2.PARTNER) {
            LorvevelAdaptiveEqInfo eqInfo = new LorvevelAdaptiveEqInfo(agentIsRight ? event : agentEqIndex, agentIsRight ? agentEqIndex : event);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
            baseMsg.setMsgContent(eqInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        }
    }

    @Override
    public final void onBytesReceived(byte[] data) {
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }
        ancSettings.setAncData(data);
    }

    @Override
    public final void onPartnerChanged(AdaptiveCoefs coefs) {
        DeviceRequest flowRef = flow.runningFlow;
        if (flowRef != null && flowRef.command == LorvevelSdkManager.FlowCommand.START_ANC_USER_TRIGGER) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(coefs.result);
            settings.setFilter(coefs.ancFilterIndex);
            settings.setLeftAncOffset(coefs.firstUuThrd);
            settings.setLeftAncData(coefs.firstCoef);
            settings.setRightAncOffset(coefs.secondUuThrd);
            settings.setRightAncData(coefs.secondCoef);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            baseMsg.setMsgContent(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);

            double adaptiveSpk = ByteUtil.bytesToShort((byte) 0, (byte) 0) / 100.0;
            double leakDetect = ByteUtil.bytesToShort((byte) 0, (byte) 0) / 100.0;
            short dState = ByteUtil.bytesToShort((byte) 0, (byte) 0);
            short agcGain = ByteUtil.bytesToShort((byte) 0x20, (byte) 0xAC);

            EnvironmentInfo environmentInfo = new EnvironmentInfo((byte) 0, adaptiveSpk, leakDetect, dState, agcGain);
            logger5.d(logTag, "notifyUpdateDeviceData: module id = 300");
            adaptiveEqCmdSender.mListenerMgr.notifyData(300, environmentInfo);
        }
    }

    @Override
    public final void onFlagUpdated(byte status, byte envIndex) {
        final DeviceRequest flowRef = flow.runningFlow;
        if (flowRef != null && (flowRef.command == LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS ||
                flowRef.command == LorvevelSdkManager.FlowCommand.SET_ENVIRONMENT_DETECTION_STATUS)) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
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
            if (status != 0x00) {
                msg.setMsgContent(errorMessageFor(status));
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }
        }
    }

    @Override
    public final void onRefresh() {
        //Do nothing
    }

    @Override
    public final void onIntPair(int moduleId, int value) {
        if (moduleId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            ancSettings.setAncPassthruFilter(value);
            final int flrIndex = getPassthruFilterIndex();
            final LinkedList<LorvevelAncSettings> ancSettingList = new LinkedList<>();
            final LorvevelAncSettings ancSetting = new LorvevelAncSettings();
            ancSetting.setFilter(flrIndex);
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
            batteryInfo.setMasterLevel(value);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(-1);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            baseMsg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(value);
            batteryInfo.setBoxLevel(-1);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            baseMsg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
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
            // Any nonzero value is reported as connected, but checkDeviceRole runs only for exactly
            // 1.
            twsMsg.setMsgContent(value != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, twsMsg);
            // Also queues a TWS status query with a null listener; when it runs,
            // onConnectionChanged refreshes partnerExisting from the device.
            getTwsConnectStatus(null);
            if (value == 1) {
                flow.connector.checkDeviceRole();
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

    @Override
    public final void onResponseSuccess() {
        logger5.d(logTag, "OnAncTurnOn");
        DeviceRequest flowRef = flow.runningFlow;
        if (flowRef != null && flowRef.command == LorvevelSdkManager.FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(0x01);
            settings.setFilter(AncConstants.ancFilter);
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            baseMsg.setMsgContent(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (flowRef != null && flowRef.command == LorvevelSdkManager.FlowCommand.UPDATE_ANC_USER_TRIGGER_COEF) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(0x00);
            settings.setFilter(AncConstants.ancFilter);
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
            int filter = (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1) ? earCanalCompensationInfo.getEarCanalCompensationFilter() : earCanalCompensationInfo.getDefaultFilter();
            earCanalCompensationInfo.setFilter(filter);
            baseMsg.setMsgContent(earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (flowRef == null) {
            logger5.d(logTag, "state = runningFlow is null");
        }
    }

    /**************************************************************
     *                   Interface implementation                 *
     **************************************************************/
    @Override
    public void onModeChanged(boolean success, byte role) {
        // NV reload answer. For a gesture set or reset, the request completes on the partner's
        // reload, or on the agent's when there is no partner, and on success pendingGestures
        // become current and are returned. For multi-AI, a partner success marks the refresh and a
        // later agent success completes with the stored AI index. Any other case fails.
        logger5.d(logTag, "function = notifyReloadNv");

        DeviceRequest runningFlow = flow.runningFlow;
        if (runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        if (runningFlow != null && (runningFlow.command == LorvevelSdkManager.FlowCommand.SET_GESTURE_STATUS ||
                runningFlow.command == LorvevelSdkManager.FlowCommand.RESET_GESTURE_STATUS)) {
            logger5.d(logTag, "function = notifyReloadNv: SetGestureInfo status: " + success + "; role: " + role);
            // With a partner connected, the agent's reload alone does not complete the flow
            if ((role == DeviceRole2.AGENT.getId() && !partnerExisting) || (role == DeviceRole2.PARTNER.getId())) {
                if (!success) {
                    String error = "SetGestureInfo has wrong status:" + success;
                    logger5.d(logTag, "error = notifySetGestureInfo: " + error);
                    notifyFlowFail(flow.runningFlow, error);
                } else {
                    LorvevelGestureMsg gestureMsg;

                    // Both static names now refer to one list, so a later change through either
                    // name shows in the other.
                    KeyActionRegistry.currentGestures = KeyActionRegistry.pendingGestures;

                    gestureMsg = new LorvevelGestureMsg(toGestureSettingsList(KeyActionRegistry.pendingGestures));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);

                }
            }
        }
        else if (runningFlow != null && runningFlow.command == LorvevelSdkManager.FlowCommand.SET_MULTI_AI_STATUS) {
            // A partner failure, an agent failure, or an agent success with a partner present but
            // no partner success yet all fall to the failure branch below.
            if (role == DeviceRole2.PARTNER.getId() && success) {
                isAiStatusNeedRefresh = true;
            }
            else if (role == DeviceRole2.AGENT.getId() && success && (!partnerExisting || isAiStatusNeedRefresh)){
                LorvevelBaseMsg aiStatusMsg = new LorvevelBaseMsg();
                aiStatusMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                aiStatusMsg.setMsgContent(state);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, aiStatusMsg);
            }
            else {
                logger5.d(logTag, "error = notifyReloadNv: " + "Set AI setting then reload Nv failed.");
                notifyFlowFail(flow.runningFlow, "Set AI setting then reload Nv failed.");
            }
        }
    }

    @Override
    public void onFeatureUpdated(byte status, AdaptiveAncStatus data) {
        logger5.d(logTag, "notifyFullAdaptiveAncStatus");
        DeviceRequest runningFlow = flow.runningFlow;
        if (runningFlow == null) {
            return;
        }
        if (runningFlow.command == LorvevelSdkManager.FlowCommand.GET_FULL_ADAPTIVE_ANC_STATUS ||
                runningFlow.command == LorvevelSdkManager.FlowCommand.SET_FULL_ADAPTIVE_ANC_STATUS) {
            LorvevelBaseMsg urMode = new LorvevelBaseMsg();
            urMode.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS);

            if (status == 0x00) {
                byte r2Status = data.mode;
                byte status2;
                // Map the device's status codes to the values reported to the SDK
                switch (r2Status) {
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
                        data.primaryOption,
                        data.secondaryOption,
                        data.tertiaryOption,
                        data.flags,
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
     * Hands the result to the running request on a new thread, then always starts the next queued
     * request. If the lock cannot be taken within 3 seconds, or no request is running, nothing is
     * delivered but runNextFlow still runs. For GET_SEALING_STATUS_WITH_MUSIC a second thread
     * stops the music started by executeRequest.
     */
    public void updateResult(LorvevelStatusCode status, LorvevelBaseMsg msg) {
        logger5.d(logTag, "function = updateResult");
        logger5.d(logTag, "result = " + new Gson().toJson(msg));

        boolean locked = false;
        try {
            // Tries the lock at once first and only then waits up to 3000 ms. The timed wait can
            // throw InterruptedException, which the catch logs.
            locked = flow.lock.tryLock() || flow.lock.tryLock(3000L, TimeUnit.MILLISECONDS);
            if (locked) {
                DeviceRequest runningFlow = flow.runningFlow;
                if (runningFlow != null) {
                    Thread thread = new Thread(new ResultNotifier(this, runningFlow, status, msg));

                    thread.start();
                    LorvevelSdkManager.FlowCommand flowType = flow.runningFlow.command;
                    if (flowType != null) {
                        if (flowType == LorvevelSdkManager.FlowCommand.GET_SEALING_STATUS_WITH_MUSIC) {

                            thread = new Thread(new StopMusicTask(this));
                            thread.start();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger5.e(e);
        } finally {
            // Unlocks only when this call took the lock, so a failed attempt does not release a
            // lock held by another thread.
            if (locked) {
                flow.lock.unlock();
            }
        }

        // Called outside the lock, so the next request may start while the notifier thread is
        // still delivering this result.
        flow.runNextFlow();
    }

    @Override
    public void onParamSet(byte filterType, short gain) {
        logger5.d(logTag, "notifyAncStatus");

        DeviceRequest runningFlow = flow.runningFlow;
        // During ear canal compensation only the filter is recorded into earCanalCompensationInfo. The gain is
        // dropped, and ancSettings is left alone.
        if (runningFlow != null && runningFlow.command == LorvevelSdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalCompensationInfo.setFilter(mapIntToAncFilter(filterType));
        } else {
            logger5.d(logTag, "function = notifyAncStatus");
            if (flow.runningFlow == null) {
                logger5.d(logTag, "state = runningFlow is null");
                return;
            }

            // The gain arrives in hundredths, so 150 becomes 1.5.
            ancSettings.setAncGain(gain / 100.0);
            ancSettings.setAncPassthruFilter(filterType);
        }
    }

    @Override
    public void onParamSetWithFlag(byte status, short filterType, byte mode) {
        logger5.d(logTag, "notifyAncStatus, status = " + status + ", gain = " + filterType + ", mode = " + mode);

        DeviceRequest runningFlow = flow.runningFlow;
        if (runningFlow != null && runningFlow.command == LorvevelSdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalCompensationInfo.setFilter(mapIntToAncFilter(status));
        } else {
            if (runningFlow == null) {
                logger5.d(logTag, "state = runningFlow is null");
                return;
            }

            ancSettings.setAncGain(filterType / 100.0);
            ancSettings.setAncPassthruFilter(status);
            ancSettings.setAncMode(mode);
        }
    }
    /**************************************************************
     *                      Public method                       *
     **************************************************************/

    @Override
    public void getAdaptiveEqDetectionRuntimeStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getAdaptiveEqDetectionStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_DETECTION_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getAdaptiveEqInfo(LorvevelDeviceListener callback) {
        // PARTNER_EXIST is set here and overwritten in executeRequest with the value current when
        // the request starts; onDeviceEvent reads the later value.
        HashMap<String, Object> info = new HashMap<>();
        info.put("PARTNER_EXIST", partnerExisting);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_INDEX, LorvevelMessageID.ADAPTIVE_EQ_INDEX, info, callback);
        flow.addFlow(request);
    }

    @Override
    public void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS,
                LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getAdvancedPassthroughStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ADVANCED_PASSTHROUGH_STATUS,
                LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, callback);
        flow.addFlow(request);
    }

    /**
     * Exposes the manager used for ANC, device info and custom commands so other code can queue
     * stages on it directly.
     */
    @Override
    public app.mmi.MmiManager getLorvevelMmiMgr() {
        return cmdSender;
    }

    @Override
    public void getAncSetting(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getAncSetting-begin");
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, callback);
        flow.addFlow(request);
        logger5.d(logTag, "function = getAncSetting-end");
    }

    @Override
    public void getAudioFeatureCapability(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_AUDIO_FEATURE_CAPABILITY,
                LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES, callback);
        flow.addFlow(request);
    }


    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getAutoPlayPauseStatus");
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, callback);
        flow.addFlow(request);
    }
    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getAutoPowerOffStatus");
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, callback);
        flow.addFlow(request);
    }

    @Override
    public void getBatteryInfo(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getDeviceInfo(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, callback);
        flow.addFlow(request);
    }

    @Override
    public void getDynamicLRStatus(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getDynamicLRStatus");
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_DYNAMIC_LR_STATUS, LorvevelMessageID.DYNAMIC_LR_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getEarCanalCompensationStatus(LorvevelDeviceListener callback) {
        logger5.d(logTag, "getEarCanalCompensationStatus-begin");
        // Queued with the ANC_USER_TRIGGER_STATUS id, which cancel, fail and timeout messages
        // carry. Success results carry EAR_CANAL_COMPENSATION_STATUS instead.
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, callback);
        flow.addFlow(request);
        logger5.d(logTag, "getEarCanalCompensationStatus-end");
    }

    @Override
    public void getEnvironmentDetectionInfo(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getEnvironmentDetectionInfo");
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, callback);
        flow.addFlow(request);
    }

    @Override
    public void getEnvironmentDetectionStatus(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getEnvironmentDetectionStatus");
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getFindMyBuds(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getFullAdaptiveAncPerformance(int feature, LorvevelDeviceListener callback) {
        HashMap<String, Object> fullAdaptiveAncFeatureInfo = new HashMap<>();
        // feature is a UI filter ordinal. executeRequest converts it to 1..4 and fails the request
        // for other values; onDeviceData uses it to pick the calibration record.
        fullAdaptiveAncFeatureInfo.put("KEY_FULL_ADAPTIVE_ANC_INDEX", feature);
        DeviceRequest fullAdaptiveAncRequest = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_FULL_ADAPTIVE_ANC_PERFORMANCE,
                LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE, fullAdaptiveAncFeatureInfo, callback);
        flow.addFlow(fullAdaptiveAncRequest);
    }

    @Override
    public void getFullAdaptiveAncStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_FULL_ADAPTIVE_ANC_STATUS, LorvevelMessageID.FULL_ADAPTIVE_ANC_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getGameChatMixRatio(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getGameChatMixRatio");
        DeviceRequest gameChatMixRatioRequest = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.GAME_CHAT_MIX_RATIO, callback);
        flow.addFlow(gameChatMixRatioRequest);
    }

    @Override
    public void getGameMicVolume(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getGameMicVolume");
        DeviceRequest gameMicVolumeRequest = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_GAME_MIC_VOLUME, LorvevelMessageID.GAME_MIC_VOLUME, callback);
        flow.addFlow(gameMicVolumeRequest);
    }

    @Override
    public void getGestureStatus(int feature, LorvevelDeviceListener callback) {
        HashMap<String, Object> gestureInfo = new HashMap<>();
        // 0xFF asks for all gestures, 0xFE for even ids, 0xFD for odd ids, and any other value for
        // one gesture id; onQueried applies the filter.
        gestureInfo.put("GESTURE", feature);

        DeviceRequest gestureRequest = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, gestureInfo, callback);
        flow.addFlow(gestureRequest);
    }

    @Override
    public void getLeAudioBisState(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_BIS_STATE, LorvevelMessageID.LEAUDIO_GET_BIS_STATE, callback);
        flow.addFlow(request);
    }

    @Override
    public void getLinkHistory(LorvevelDeviceListener callback) {
        // Unsupported: it only logs, and no request is queued, so the listener is not called.
        logger5.e(logTag, "error = Not Support");
    }

    @Override
    public void getMultiAIStatus(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getMultiAIStatus-begin");
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, callback);
        flow.addFlow(request);
        logger5.d(logTag, "function = getMultiAIStatus-end");
    }

    @Override
    public void getNvkeyInfo(boolean isLeft, short nvkeyId, LorvevelDeviceListener callback) {
        HashMap<String, Object> nvidInfo = new HashMap<>();
        // The left flag picks the earbud when the request runs, with the same rule as doSetNvkey;
        // onRawData returns the data.
        nvidInfo.put("KEY_NVKEY_RESP_NVID_LEFT_ROLE", isLeft);
        nvidInfo.put("KEY_NVKEY_RESP_NVID_ID", nvkeyId);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_NVKEY_RESP_NVID, LorvevelMessageID.NVKEY_RESP_NVID, nvidInfo, callback);
        flow.addFlow(request);
    }

    @Override
    public void getPairingModeState(LorvevelDeviceListener callback) {
        logger5.e(logTag, "error = Not Support");
    }

    @Override
    public void getRunningOTAInfo(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getSealingStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getSealingStatusWithMusic(String path, LorvevelDeviceListener callback) {
        HashMap<String, Object> musicPath = new HashMap<>();
        // The path is only stored now. When the request runs a missing file fails it, and an
        // existing one is played while the sealing stages run.
        musicPath.put("SEALING_MUSIC_PATH", path);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SEALING_STATUS_WITH_MUSIC, LorvevelMessageID.SEALING_STATUS, musicPath, callback);
        flow.addFlow(request);
    }

    @Override
    public void getShareModeState(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, callback);
        flow.addFlow(request);
    }

    @Override
    public void getSidetoneState(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getSidetoneStatus");
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getSmartSwitchStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getTouchStatus(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getTwsConnectStatus(LorvevelDeviceListener callback) {
        // Also queued with a null listener by onIntPair when the TWS state changes;
        // onConnectionChanged completes it.
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getWindDetectionStatus(LorvevelDeviceListener callback) {
        logger5.d(logTag, "function = getWindDetectionStatus");
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_WIND_DETECTION_STATUS, LorvevelMessageID.WIND_DETECTION_STATUS, callback);
        flow.addFlow(request);
    }

    @Override
    public void getWindInfo(LorvevelDeviceListener callback) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.GET_WIND_INFO, LorvevelMessageID.WIND_INFO, callback);
        flow.addFlow(request);
    }

    // Handles incoming device notifications and turns them into result messages.
    // ===========================================================
    // region 3. Listener Overrides
    // ===========================================================

    @Override
    public final void onStarted() {
        // Logs only; a key map write is completed through the NV reload answer, not here.
        logger5.d(logTag, "function = notifySetKeyMap");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }
    }

    @Override
    public final void onInfoUpdated(EnvironmentInfo environmentInfo) {
        // Environment detection data, used only for GET_ENVIRONMENT_DETECTION_INFO; velocity and
        // measurement swap positions by side as in onValueChanged.
        logger5.d(logTag, "function = notifyEnvironmentDetectionInfo");
        if (flow.runningFlow != null) {
            if (flow.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_ENVIRONMENT_DETECTION_INFO) {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

                LorvevelEnvironmentDetectionInfo info;
                if (agentIsRight) {
                    info = new LorvevelEnvironmentDetectionInfo(
                        environmentInfo.sensorStatus,
                        environmentInfo.temperatureInt,
                        environmentInfo.temperatureFraction,
                        environmentInfo.windVelocity,
                        environmentInfo.measurement
                    );
                } else {
                    info = new LorvevelEnvironmentDetectionInfo(
                        environmentInfo.sensorStatus,
                        environmentInfo.temperatureInt,
                        environmentInfo.temperatureFraction,
                        environmentInfo.measurement,
                        environmentInfo.windVelocity
                    );
                }
                lorvevelBaseMsg.setMsgContent(info);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            }
        }

    }

    @Override
    public final void onLocalChanged() {
        // Auto power off was set. The result is the minutes from the request, not a value read
        // back from the device.
        logger5.d(logTag, "function = notifySetAutoPowerOffStatus");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "error = runningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        lorvevelBaseMsg.setMsgContent((Integer)flow.runningFlow.extras.get("AUTO_POWER_OFF_INTERVAL"));
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public final void onEnabledChanged(boolean gameModeEnable) {
        // Smart switch answer: false is reported as 1 and true as 2, the inverse of
        // doSetSmartSwitchStatus.
        logger5.d(logTag, "function = onGameModeStateChanged");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);

        int status = 0x01;
        if (gameModeEnable) {
            status = 0x02;
        }
        lorvevelBaseMsg.setMsgContent(status);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public final void onStopped(String s) {
        // A stage manager stopped with a reason; the running request fails with that reason after
        // "FAIL: ".
        logger5.d(logTag, "function = onStopped: " + s);
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }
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
        // Share mode set answer: 0 is success with STATE_SET_SUCCESS; any other byte fails with
        // the byte in hex.
        logger5.d(logTag, "function = notifySetShareModeStatus: " + ByteUtil.byteToHex(value));
        if (flow.runningFlow == null) {
            logger5.d(logTag, "error = runningFlow is null");
            return;
        }

        if (value != 0x00) {
            // fail
            notifyFlowFail(flow.runningFlow, "Failed to set share mode: " + "status= " + ByteUtil.byteToHex(value));
        } else {

            LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            lorvevelBaseMsg.setMsgContent(shareModeInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    @Override
    public final void onQueried(byte role) {
        // Key map answer for GET_GESTURE_STATUS. It answers from
        // KeyActionRegistry.currentGestures, which was cleared when the request started and
        // refilled by the stages. The request completes on the partner's answer, or on the agent's
        // when there is no partner. Example: stored ids {1, 2, 3} with 0xFE requested return {2}.
        logger5.d(logTag, "function = notifyGetKeyMap");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        if (flow.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_GESTURE_STATUS) {
            boolean isRoleMatch = false;

            if (role == DeviceRole2.AGENT.getId()) {
                isRoleMatch = !partnerExisting;
            } else if (role == DeviceRole2.PARTNER.getId()) {
                isRoleMatch = true;
            }

            int requestedGestureId = (int)flow.runningFlow.extras.get("GESTURE");

            List<GestureEntry> filteredGestureActions = new ArrayList<>();

            if (requestedGestureId == GESTURE_ALL) {
                if (isRoleMatch) {
                    logger5.d(logTag, "state = GetGestureInfo: return all gesture info: " + formatGestureActions(KeyActionRegistry.currentGestures));
                    LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettingsList(KeyActionRegistry.currentGestures));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }

            } else if (requestedGestureId == GESTURE_EVEN_IDS || requestedGestureId == GESTURE_ODD_IDS) {
                if (isRoleMatch) {
                    // 0xFE keeps ids with remainder 0 and 0xFD those with remainder 1; when no
                    // entry matches the request fails.
                    int expectedRemainder = (requestedGestureId == GESTURE_EVEN_IDS) ? 0 : 1;

                    for (GestureEntry action : KeyActionRegistry.currentGestures) {
                        if (action.gestureId % 2 == expectedRemainder) {
                            // Entries are copied, so the returned settings share no objects with
                            // KeyActionRegistry.currentGestures.
                            GestureEntry copy = new GestureEntry();
                            copy.gestureId = action.gestureId;
                            copy.actionId = action.actionId;
                            filteredGestureActions.add(copy);
                        }
                    }

                    if (filteredGestureActions.size() > 0) {
                        logger5.d(logTag, "state = GetGestureInfo: total gesture info: " + formatGestureActions(KeyActionRegistry.currentGestures));
                        logger5.d(logTag, "state = GetGestureInfo: returned gesture info: " + formatGestureActions(filteredGestureActions));
                        LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettingsList(filteredGestureActions));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    } else {
                        String errorMsg = "It can't get corresponding gesture action id.";
                        logger5.d(logTag, "error = notifyGetGestureInfo: " + errorMsg);
                        notifyFlowFail(flow.runningFlow, errorMsg);
                    }
                }
            } else {
                if (isRoleMatch) {
                    // The first entry with the requested id is returned alone; when none matches,
                    // the request fails.
                    for (GestureEntry action : KeyActionRegistry.currentGestures) {
                        if (action.gestureId == requestedGestureId) {
                            GestureEntry copy = new GestureEntry();
                            copy.gestureId = action.gestureId;
                            copy.actionId = action.actionId;
                            filteredGestureActions.add(copy);

                            logger5.d(logTag, "state = GetGestureInfo: total gesture info: " + formatGestureActions(KeyActionRegistry.currentGestures));
                            logger5.d(logTag, "state = GetGestureInfo: returned gesture info: " + formatGestureActions(filteredGestureActions));
                            LorvevelGestureMsg msg = new LorvevelGestureMsg(toGestureSettingsList(filteredGestureActions));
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
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        // Replaces the stored capabilities. Later ANC and sync mode decisions in the setters read
        // this object.
        flow.featureCapabilities = new LorvevelFeatureCapabilities(features);

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.LORVEVEL_FEATURE_CAPABILITIES);
        lorvevelBaseMsg.setMsgContent(flow.featureCapabilities);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);

    }

    @Override
    public final void onAbort() {
        // Pass-through gain set answer. It reports ancSettings only when not saving; when saving,
        // the NV write's OnRespSuccess completes SET_ANC_SETTINGS instead.
        logger5.d(logTag, "function = notifySetAncPassThruGain");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        if (!ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> settings = new LinkedList<>();
            settings.add(ancSettings);
            LorvevelAncStatusMsg lorvevelAncStatusMsg = new LorvevelAncStatusMsg(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelAncStatusMsg);
        }
    }

    @Override
    public final void onSlotState(byte value) {
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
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
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        if (status != 0x00 || deviceRole == DeviceRole2.AGENT) {
            LorvevelLeAudioSubGroup bis = (LorvevelLeAudioSubGroup)flow.runningFlow.extras.get("KEY_BIS_PLAY_SBUGROUP");

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_PLAY_BIS);
            msg.setMsgContent(bis);

            updateResult((status == 0x00) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL,
                msg);
        }
    }

    @Override
    public final void onConfigChanged(byte role, boolean existing, byte value) {
        logger5.d(logTag, "function = notifyGetVaIndex");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        if (role == DeviceRole2.AGENT.getId()) {
            if (!existing) {
                String errorMsg = "Agent doesn't exist AI setting.";
                logger5.d(logTag, "error = notifyGetVaIndex: " + errorMsg);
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

            vaIndex = value;
        } else if (role == DeviceRole2.PARTNER.getId()) {
            if (!existing) {
                String errorMsg = "Partner doesn't exist AI setting.";
                logger5.d(logTag, "error = notifyGetVaIndex: " + errorMsg);
                notifyFlowFail(flow.runningFlow, errorMsg);
                return;
            }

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
    public final void onInfo(byte role, String vid, String pid) {
        logger5.d(logTag, "function = notifyFwInfo: role: " + role);

        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setDeviceVid(vid);
            agentDevice.setDevicePid(pid);
            agentDevice.setDeviceMid(pid);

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
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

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
    public final void onConnectionChanged(boolean existence) {
        logger5.d(logTag, "function = notifyPartnerIsExisting");

        partnerExisting = existence;
        flow.isPartnerExisting = partnerExisting;

        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        if (flow.runningFlow != null) {
            if (flow.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_TWS_CONNECT_STATUS) {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.TWS_STATUS);
                lorvevelBaseMsg.setMsgContent(partnerExisting);

                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            }
        }
    }

    @Override
    public final void onJobChanged(byte value) {
        logger5.d(logTag, "function = notifyGameChatMixRatio");
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.GAME_CHAT_MIX_RATIO);
        lorvevelBaseMsg.setMsgContent(value);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public final void onParamUpdated(byte status, byte value) {
        logger5.d(logTag, "notifyAdaptiveEqDetectionStatus");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_DETECTION_STATUS);

        if (status == 0x00) {

            if (adaptiveEqState == 0x00) {
                lorvevelBaseMsg.setMsgContent(2);
            } else {
                lorvevelBaseMsg.setMsgContent((int)value);
            }

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else {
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
    public final void onStatusChanged(byte status, byte value) {
        logger5.d(logTag, "notifyAdaptiveEqSuspendUpdateStatus");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_SUSPENDED_UPDATE_STATUS);

        if (status == 0x00) {
            lorvevelBaseMsg.setMsgContent((int)value);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else {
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
        logger5.d(logTag, "function = notifyShareModeState: " + ByteUtil.byteToHex(value));

        LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(value);
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        lorvevelBaseMsg.setMsgContent(shareModeInfo);
        if (flow.runningFlow == null) {
            logger5.d(logTag, "error = runningFlow is null");
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            return;
        }

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);

    }

    // endregion

    @Override
    public final void setAutoPowerOffStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        // Takes minutes; executeRequest multiplies by 60, and a result of 0 or less is sent with
        // auto power off disabled.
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
        // The list is merged with the stored gestures when the request runs, so gestures not
        // mentioned keep their actions.
        params.put("GESTURELIST", list);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setAutoPlayPauseStatus(boolean b, LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "function = setAutoPlayPauseStatus: enableOrNot: " + b);
        HashMap<String, Object> params = new HashMap<>();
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
        // Unsupported: it only logs, and the listener is not called.
        logger5.e(logTag, "error = Not Support");
    }

    @Override
    public final void onModuleAttached(byte b) {
        logger5.d(logTag, "function = notifyGameModeState");
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        lorvevelBaseMsg.setMsgContent(b + 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public final void resumeDsp(boolean isLeft, LorvevelDeviceListener listener) {
        // The left flag picks the earbud when the request runs: the agent when it differs from
        // agentIsRight.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_DSP_RESUME_LEFT_ROLE", isLeft);
        DeviceRequest dspResume = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESUME_DSP, LorvevelMessageID.DSP_RESUME, params, listener);
        flow.addFlow(dspResume);
    }

    @Override
    public final void setMultiAIStatus(int i, final LorvevelDeviceListener lorvevelDeviceListener) {
        // The index is stored in state when the request runs and returned once the NV reloads
        // succeed.
        logger5.d(logTag, "function = setMultiAIStatus-begin");
        HashMap<String, Object> params = new HashMap<>();
        params.put("MULTIAI", i);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
        logger5.d(logTag, "function = setMultiAIStatus-end");
    }

    @Override
    public final void setSidetoneState(LorvevelSidetoneInfo lorvevelSidetoneInfo, LorvevelDeviceListener lorvevelDeviceListener) {
        logger5.d(logTag, "function = setSidetoneStatus: isOn: " + lorvevelSidetoneInfo.isOn() + "; level: " + (int) lorvevelSidetoneInfo.getLevel());
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_SIDETONE_INFO", lorvevelSidetoneInfo);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setFullAdaptiveAncStatus(int i, LorvevelFullAdaptiveAncInfo lorvevelFullAdaptiveAncInfo, LorvevelDeviceListener lorvevelDeviceListener) {
        // The mode, power saving mode and freeze mode are checked in doSetFullAdaptiveAncStatus;
        // the index must be an ANC1..ANC4 ordinal or already 1..4.
        HashMap<String, Object> params = new HashMap<>();
        params.put("KEY_FULL_ADAPTIVE_ANC_INDEX", i);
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
        // Queued with ANC_USER_TRIGGER_STATUS, which cancel and failure messages carry; success
        // results use EAR_CANAL_COMPENSATION_STATUS.
        params.put("EAR_CANAL_COMPENSATION_STATUS", lorvevelEarCanalCompensationInfo);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
        logger5.d(logTag, "setEarCanalCompensationStatus-end");
    }

    @Override
    public final void resetGestureStatus(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        // 255 clears all gestures; 254 removes even ids and 253 removes odd ids. Any other value
        // also removes odd ids, like 253.
        HashMap<String, Object> params = new HashMap<>();
        params.put("RESET_GESTURE", i);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void scanLeAudioBroadcastSource(int i, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // The mode is saved in scanMode when the request runs and echoed in the scan result.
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
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESET_BIS, LorvevelMessageID.LEAUDIO_BIS_RESET, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void sendCustomCommand(LorvevelCmdSettings lorvevelCmdSettings, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // The response type byte tells the command manager which answer to wait for; onBytes
        // returns the raw answer.
        params.put("SEND_CUSTOM_CMD", lorvevelCmdSettings.getCommand());
        params.put("RESP_CUSTOM_TYPE", lorvevelCmdSettings.getRespType());
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, params, lorvevelDeviceListener);
        flow.addFlow(request);
    }

    @Override
    public final void setFindMyBuds(int i, int i1, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
        // i is the channel and i1 the behavior; executeRequest maps both to the command's bytes.
        params.put("DEVICE_CHANNEL", i);
        params.put("BEHAVIOR", i1);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
    }

    @Override
    public final void setDeviceName(String s, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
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
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.RESTORE_ANC_USER_TRIGGER_COEF, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, lorvevelDeviceListener);
        flow.addFlow(cmd);
        logger5.d(logTag, "restoreAncUserTriggerCoef-end");
    }

    @Override
    public final void setShareMode(byte b, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<>();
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
     * Builds new entries, so the returned list can be stored and extended without changing the
     * caller's settings.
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
        // Unsupported: it only logs, and the listener is not called.
        logger5.e(logTag, "error = Not Support");
    }

    @Override
    public final void onSessionChanged(DeviceRole2 role, byte state) {
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }
        // A success status from a role other than the agent is not reported
        if (state == 0x00 && role != DeviceRole2.AGENT) {
            return;
        }

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.LEAUDIO_STOP_BIS);
        lorvevelBaseMsg.setMsgContent((state == 0x00) ? true : false);
        updateResult((state == 0x00) ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
    }

    @Override
    public final void onPairResult(byte role, byte level) {
        logger5.d(logTag, "function = OnBattery: role: " + role + "; level: " + level);
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
            return;
        }

        boolean shouldReport = (role == DeviceRole2.AGENT.getId()) ? !flow.runningFlow.hasPartner : role == DeviceRole2.PARTNER.getId();

        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setBatteryInfo(level);
            if (shouldReport) {
                partnerDevice.setBatteryInfo(-1);
            }
        } else {
            partnerDevice.setBatteryInfo(level);
        }
        // For a GET_BATTERY_INFO flow, respond with the levels stored in the devices
        if (shouldReport &&
                flow.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_BATTERY_INFO) {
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
        // The sync mode is decided when the request is queued, from the capabilities known at that
        // moment.
        int syncMode = -1;
        if (flow.featureCapabilities.isAncSyncModeSupport()) {
            logger5.d(logTag, "use new fw, setSyncMode(2)");
            syncMode = 2;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("ANC_PASSTHRU_GAIN", v);
        params.put("ANC_SYNC_MODE", syncMode);
        DeviceRequest cmd = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_PURE_ANC_GAIN, LorvevelMessageID.PURE_ANC_GAIN, params, lorvevelDeviceListener);
        flow.addFlow(cmd);
        logger5.d(logTag, "function = setPureAncGain-end");
    }

    @Override
    public final void setAncSetting(LorvevelAncSettings lorvevelAncSettings, boolean needSave, LorvevelDeviceListener listener) {
        logger5.d(logTag, "function = setAncSetting-begin");
        int syncMode = -1;
        if (flow.featureCapabilities.isAncSyncModeSupport()) {
            logger5.d(logTag, "use new fw, setSyncMode(2)");
            syncMode = 2;
        }
        // The caller's settings object is changed: its sync mode is overwritten before the values
        // are copied into the request.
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

    @Override
    public final void setWindDetectionStatus(int status, LorvevelDeviceListener listener) {
        String tag = logTag;
        logger5.d(tag, "function = setWindDetectionStatus");
        HashMap<String, Object> map = new HashMap<>();
        map.put("KEY_WIND_DETECTION_STATUS", status);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.SET_WIND_DETECTION_STATUS, LorvevelMessageID.WIND_DETECTION_STATUS, map, listener);
        flow.addFlow(request);
    }

    @Override
    public final void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "startAncUserTrigger-begin");
        HashMap<String, Object> map = new HashMap<>();
        map.put("ANC_USER_TRIGGER_INPUT_PATH", settings.getInputPath());
        map.put("ANC_USER_TRIGGER_OUTPUT_PATH", settings.getOutputPath());
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.START_ANC_USER_TRIGGER, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, map, listener);
        flow.addFlow(request);
        logger.d(tag, "startAncUserTrigger-end");
    }

    @Override
    public final void stopAncUserTrigger(LorvevelDeviceListener listener) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "stopAncUserTrigger-begin");
        LorvevelSdkManager flow = this.flow;
        // The trigger is ended at once, before the request is queued; the cast needs the flow
        // manager's control to be this class.
        ancUserTriggerRunning = ((LorvevelDeviceControlImpl2) flow.getDeviceControl()).adaptiveEqCmdSender.terminateUserTrigger();
        flow.addFlow(new DeviceRequest(LorvevelSdkManager.FlowCommand.STOP_ANC_USER_TRIGGER, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener));
        logger.d(tag, "stopAncUserTrigger-end");
    }

    @Override
    public final void stopLeAudioBis(LorvevelDeviceListener listener) {
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.STOP_BIS, LorvevelMessageID.LEAUDIO_STOP_BIS, listener);
        flow.addFlow(request);
    }

    @Override
    public final void suspendDsp(boolean leftRole, LorvevelDeviceListener listener) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("KEY_DSP_SUSPEND_LEFT_ROLE", leftRole);
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.SUSPEND_DSP, LorvevelMessageID.DSP_SUSPEND, map, listener);
        flow.addFlow(request);
    }

    @Override
    public final void onRhoDone() {
        if (flow.runningFlow == null) {
            logger5.d(logTag, "state = runningFlow is null");
        }
    }

    /**
     * Copies each entry into a new settings object in list order.
     */
    public final List<LorvevelGestureSettings> toGestureSettingsList(List<GestureEntry> list) {
        ArrayList<LorvevelGestureSettings> settingsList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            settingsList.add(new LorvevelGestureSettings(list.get(i).gestureId, list.get(i).actionId));
        }
        return settingsList;
    }

    @Override
    public final void onUnitChanged(DeviceRole2 role, byte status) {
        if (flow.runningFlow == null) {
            String tag = logTag;
            logger5.d(tag, "state = runningFlow is null");
            return;
        }
        // Report failures from any role, success only once the agent answers
        if (status != 0 || role == DeviceRole2.AGENT) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_RESET);
            msg.setMsgContent(status == 0);
            updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    /**
     * Sends the subgroup's index with sub-command 0 on the stage class that the scan uses with
     * sub-command 1; onPeerChanged reports the result.
     */
    public final void doPlayLeAudioBisSubGroup(DeviceRequest request) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "doPlayLeAudioBisSubGroup-begin");
        LorvevelLeAudioSubGroup subGroup = (LorvevelLeAudioSubGroup) request.extras.get("KEY_BIS_PLAY_SBUGROUP");
        DeviceRole2 role = flow.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
        byte bisIndex = (byte) subGroup.index;
        mmi.manager.MmiManager featureControl = this.featureControl;
        featureControl.getClass();
        DeviceRole2 partnerRole = DeviceRole2.PARTNER;
        ConcurrentLinkedQueue queue = featureControl.stageQueue;
        if (role == partnerRole) {
            queue.offer(new MmiStageBisSubGroupRelayCommand(featureControl, bisIndex, 0));
        } else {
            queue.offer(new MmiStageBisSubGroupCommand(featureControl, bisIndex, 0));
        }
        featureControl.startPollStageQueue();
        logger.d(tag, "doPlayLeAudioBisSubGroup-end");
    }

    @Override
    public final void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "updateAncUserTriggerCoef-begin");
        HashMap<String, Object> map = new HashMap<>();
        map.put("LEFT_USER_UNAWARE_THRESHOLD", settings.getLeftAncOffset());
        map.put("RIGHT_USER_UNAWARE_THRESHOLD", settings.getRightAncOffset());
        map.put("LEFT_USER_TRIGGER_COEF", settings.getLeftAncData());
        map.put("RIGHT_USER_TRIGGER_COEF", settings.getRightAncData());
        DeviceRequest request = new DeviceRequest(LorvevelSdkManager.FlowCommand.UPDATE_ANC_USER_TRIGGER_COEF, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, map, listener);
        flow.addFlow(request);
        logger.d(tag, "updateAncUserTriggerCoef-end");
    }

    @Override
    public final void onIdle() {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "OnAncTurnOff");
        DeviceRequest request = flow.runningFlow;
        if (request == null) {
            logger.d(tag, "state = runningFlow is null");
            return;
        }
        if (((Integer) request.extras.get("ANC_PASSTHRU_FILTER")).intValue() == 0) {
            LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
            settingsList.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(settingsList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * BIS command 1 on the same stage classes that stop (2) and the state query (0) use;
     * onUnitChanged reports the result.
     */
    public final void doResetLeAudioBis() {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "doResetLeAudioBis-begin");
        DeviceRole2 role = flow.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
        mmi.manager.MmiManager featureControl = this.featureControl;
        featureControl.getClass();
        DeviceRole2 partnerRole = DeviceRole2.PARTNER;
        ConcurrentLinkedQueue queue = featureControl.stageQueue;
        if (role == partnerRole) {
            queue.offer(new MmiStageLeAudioBisRelayCommand(featureControl, 1));
        } else {
            queue.offer(new MmiStageLeAudioBisCommand(featureControl, 1));
        }
        featureControl.startPollStageQueue();
        logger.d(tag, "doResetLeAudioBis-end");
    }

    @Override
    public final void onBytes(byte[] data) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        msg.setMsgContent(data);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Queues the stop with the partner flag; onResponseSuccess completes
     * RESTORE_ANC_USER_TRIGGER_COEF.
     */
    public final void doRestoreAncUserTriggerCoef() {
        logger5.d(logTag, "doRestoreAncUserTriggerCoef-begin");
        adaptiveEqCmdSender.enqueueStop(partnerExisting);
        logger5.d(logTag, "doRestoreAncUserTriggerCoef-end");
    }

    @Override
    public final void onNamed(byte role, boolean isDefault, String deviceName) {
        String message = "function = notifyDeviceName: role: " + (int) role + "; deviceName: " + deviceName + "; isDefault: " + isDefault;
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, message);
        if (flow.runningFlow == null) {
            logger.d(tag, "state = runningFlow is null");
            return;
        }
        if (deviceName.length() == 0 && !isDefault) {
            return;
        }
        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setDeviceName(deviceName);
        } else {
            partnerDevice.setDeviceName(deviceName);
        }
    }

    /**
     * Uses the same side rule as suspend: the agent gets misc stage 2 and the partner key-map
     * stage 1. The answer comes through onModeChanged(byte, byte) or onStateChanged, which pass
     * RESUME_DSP to notifyDspResume.
     */
    public final void doResumeDsp(DeviceRequest request) {
        this.logger5.d(logTag, "doResumeDsp-begin");
        boolean leftRole = (Boolean) request.extras.get("KEY_DSP_RESUME_LEFT_ROLE");
        mmi.manager.MmiManager featureControl = this.featureControl;
        DeviceRole2 destination = leftRole != agentIsRight ? DeviceRole2.AGENT : DeviceRole2.PARTNER;
        featureControl.getClass();
        DeviceRole2 agentRole = DeviceRole2.AGENT;
        ConcurrentLinkedQueue queue = featureControl.stageQueue;
        if (destination == agentRole) {
            queue.offer(new MmiStageMisc(featureControl, 2));
        } else {
            queue.offer(new MmiStageKeyMapDspCommand(featureControl, 1));
        }
        featureControl.startPollStageQueue();
        this.logger5.d(logTag, "doResumeDsp-end");
    }

    @Override
    public final void onYieldChanged(DeviceRole2 role, byte status) {
        DeviceRequest request = flow.runningFlow;
        if (request == null) {
            String tag = logTag;
            logger5.d(tag, "state = runningFlow is null");
            return;
        }
        if (status != 0 || role == DeviceRole2.AGENT) {
            LorvevelLeAudioBroadcastSource source = (LorvevelLeAudioBroadcastSource) request.extras.get("KEY_BIS_BROADCAST_SOURCE");
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE);
            msg.setMsgContent(source);
            updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }

    /**
     * The mode is saved for onStatusByte. The role is fixed to AGENT, so the agent stage class
     * carries the mode with sub-command 1.
     */
    public final void doScanLeAudioBroadcastSource(DeviceRequest request) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "doScanLeAudioBroadcastSource-begin");
        int mode = (Integer) request.extras.get("KEY_BIS_SCAN_MODE");
        scanMode = mode;
        DeviceRole2 role = DeviceRole2.AGENT;
        mmi.manager.MmiManager featureControl = this.featureControl;
        featureControl.getClass();
        DeviceRole2 partnerRole = DeviceRole2.PARTNER;
        ConcurrentLinkedQueue queue = featureControl.stageQueue;
        if (role == partnerRole) {
            queue.offer(new MmiStageBisSubGroupRelayCommand(featureControl, (byte) mode, 1));
        } else {
            queue.offer(new MmiStageBisSubGroupCommand(featureControl, (byte) mode, 1));
        }
        featureControl.startPollStageQueue();
        logger.d(tag, "doScanLeAudioBroadcastSource-end");
    }

    @Override
    public final void onScheduleChanged(short gain) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "function = notifyGetPassThruGain");
        if (flow.runningFlow == null) {
            logger.d(tag, "state = runningFlow is null");
            return;
        }
        LorvevelAncSettings settings = ancSettings;
        settings.setPassthruGain(gain / 100.0);
        int filter = getPassthruFilterIndex();
        double queryGain = settings.queryGain(filter);
        settings.setFilter(filter);
        settings.setGain(queryGain);
        LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
        settingsList.add(settings);
        LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(settingsList);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * The source's address, address type and SID are passed to the agent stage class, choosing the
     * role from the flow manager's partner flag.
     */
    public final void doSelectLeAudioBroadcastSource(DeviceRequest request) {
        LorvevelLogger logger = this.logger5;
        String tag = logTag;
        logger.d(tag, "doSelectLeAudioBroadcastSource-begin");
        LorvevelLeAudioBroadcastSource source = (LorvevelLeAudioBroadcastSource) request.extras.get("KEY_BIS_BROADCAST_SOURCE");
        DeviceRole2 role = flow.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
        byte[] addr = source.getAddr();
        byte addrType = (byte) source.getAddrType();
        byte advertisingSid = (byte) source.getAdvertisingSid();
        mmi.manager.MmiManager featureControl = this.featureControl;
        featureControl.getClass();
        DeviceRole2 partnerRole = DeviceRole2.PARTNER;
        ConcurrentLinkedQueue queue = featureControl.stageQueue;
        if (role == partnerRole) {
            queue.offer(new MmiStageSelectBroadcastSourceRelayCommand(featureControl));
        } else {
            queue.offer(new MmiStageSelectBroadcastSourceCommand(featureControl, addr, addrType, advertisingSid));
        }
        featureControl.startPollStageQueue();
        logger.d(tag, "doSelectLeAudioBroadcastSource-end");
    }

  @Override
  public final boolean executeRequest(DeviceRequest request) {
    logger5.d(logTag, "function = execFlow");
    logger5.d(logTag, "execFlow: " + request.command);
    // Callbacks such as onPairResult read hasPartner rather than the live flag, so a partner
    // change during the request does not change how many answers they wait for.
    request.hasPartner = partnerExisting;
    logger5.d(logTag, "variable = " + new Gson().toJson(request));

    // Commands with no case here, such as GET_SDK_VERSION and SYNC_CRC_WITH_DEVICE, do nothing.
    switch (request.command) {
      // Both earbuds get the agent's target address as their MAC. With a partner the roles become
      // TWS master and slave, only the agent connectable; alone, the agent is MASTER.
      case GET_DEVICE_INFO:
        logger5.d(logTag, "function = doGetDeviceInfo-begin");
        cmdSender.enqueueInit();
        cmdSender.enqueueRole(DeviceRole2.AGENT);
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
        cmdSender.enqueueRoleReset(DeviceRole2.AGENT);
        if (partnerExisting) {
          cmdSender.enqueueRole(DeviceRole2.PARTNER);
          cmdSender.enqueueRoleReset(DeviceRole2.PARTNER);
          agentDevice.setRole(DeviceRole.TWS_MASTER);
          agentDevice.setConnectable(true);
          partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
          partnerDevice.setRole(DeviceRole.TWS_SLAVE);
          partnerDevice.setConnectable(false);
        } else {
          agentDevice.setRole(DeviceRole.MASTER);
          agentDevice.setConnectable(true);
        }
        logger5.d(logTag, "function = doGetDeviceInfo-end");
        break;
      case GET_ANC_SETTINGS:
        logger5.d(logTag, "function = doGetAncSettings-begin");
        // Refresh and then default stages; the ANC callbacks fill ancSettings from the answers.
        cmdSender.enqueueRefresh();
        cmdSender.enqueueDefault();
        logger5.d(logTag, "function = doGetAncSettings-end");
        break;
      case GET_AUTO_PLAY_PAUSE_STATUS:
        logger5.d(logTag, "function = doGetAutoPlayPauseStatus-begin");
        ancControl.stageQueue.offer(new MmiStageGetAudioStatus(ancControl, 2));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doGetAutoPlayPauseStatus-end");
        break;
      case GET_AUTO_POWER_OFF_STATUS:
        logger5.d(logTag, "function = doGetAutoPowerOffStatus-begin");
        ancControl.stageQueue.offer(new MmiStageGetDeviceStatus(ancControl, 0));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doGetAutoPowerOffStatus-end");
        break;
      case GET_MULTI_AI_STATUS:
        logger5.d(logTag, "function = doGetMultiAiStatus-begin");
        // An earbuds product needs the partner here; other device types continue without one.
        if (flow.deviceType == DeviceType.EARBUDS && !partnerExisting) {
          notifyFlowFail(request, "Partner is not found.");
          logger5.d(logTag, "error = doGetMultiAiStatus: Partner is not found.");
          logger5.d(logTag, "function = doGetMultiAiStatus-end");
          break;
        }
        cmdSender.enqueueConnect(partnerExisting);
        logger5.d(logTag, "function = doGetMultiAiStatus-end");
        break;
      case GET_FIND_MY_BUDS:
        logger5.d(logTag, "function = doGetFindMyBuds-begin");
        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        // This is answered from the agentAiSetting and behavior held in this object, without
        // querying the device.
        myBudsInfo.setTargetDeviceChannel(agentAiSetting);
        myBudsInfo.setBehavior(behavior);
        LorvevelBaseMsg myBudsMsg = new LorvevelMyBudsMsg(myBudsInfo);
        myBudsMsg.setMsgContent(myBudsInfo);
        // Completing inside executeRequest makes updateResult call runNextFlow from within this
        // call.
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, myBudsMsg);
        logger5.d(logTag, "function = doGetFindMyBuds-end");
        break;
      case GET_GESTURE_STATUS:
        logger5.d(logTag, "function = doGetGestureStatus-begin");
        // Cleared so that the key-map answers refill it; onQueried answers from the list. The
        // partner's key map is queried only when a partner exists.
        KeyActionRegistry.currentGestures.clear();
        logger5.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
        mmi.manager.MmiManager featCtrl = featureControl;
        boolean hasPartner = partnerExisting;
        ConcurrentLinkedQueue queue = featCtrl.stageQueue;
        queue.offer(new MmiStageMisc(featCtrl, 1));
        if (hasPartner) {
          queue.offer(new MmiStageKeyMapDspCommand(featCtrl, 0));
        }
        featCtrl.startPollStageQueue();
        logger5.d(logTag, "function = doGetGestureStatus-end");
        break;
      case GET_RUNNING_OTA_INFO:
        logger5.d(logTag, "function = doGetRunningOTAInfo-begin");
        if (flow.deviceType == DeviceType.EARBUDS && !partnerExisting) {
          notifyFlowFail(request, "Partner is not found.");
          logger5.d(logTag, "error = doGetRunningOTAInfo: Partner is not found.");
          logger5.d(logTag, "function = doGetRunningOTAInfo-end");
          break;
        }
        // Answered from the flow manager's FOTA status without a device query; an earbuds product
        // still needs the partner.
        LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
        otaInfo.setFotaStatus(flow.fotaStatus);
        LorvevelBaseMsg otaMsg = new LorvevelOTAInfoMsg(otaInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, otaMsg);
        logger5.d(logTag, "function = doGetRunningOTAInfo-end");
        break;
      case GET_TWS_CONNECT_STATUS:
        logger5.d(logTag, "function = doGetTwsConnectStatus-begin");
        cmdSender.enqueueInit();
        cmdSender.enqueueReset();
        logger5.d(logTag, "function = doGetTwsConnectStatus-end");
        break;
      case GET_SEALING_STATUS:
        logger5.d(logTag, "function = doGetSealingStatus-begin");
        // Needs a partner and a product that is not a headset; without a partner the code falls
        // through to the failure after the block.
        if (partnerExisting) {
          if (flow.deviceType == DeviceType.HEADSET) {
            logger5.d(logTag, "error = doGetSealingStatus: Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            notifyFlowFail(request, "Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            break;
          } else {
            cmdSender.enqueueStageTask();
            logger5.d(logTag, "function = doGetSealingStatus-end");
            break;
          }
        }
        logger5.d(logTag, "error = doGetSealingStatus: Please check both of earbuds exist.");
        notifyFlowFail(request, "Please check both of earbuds exist.");
        break;
      case GET_SEALING_STATUS_WITH_MUSIC:
        logger5.d(logTag, "function = doGetSealingStatus-begin");
        if (partnerExisting) {
          if (flow.deviceType == DeviceType.HEADSET) {
            logger5.d(logTag, "error = doGetSealingStatusWithMusic: Headset doesn't support getSealingStatusWithMusic. Please use Earbuds instead.");
            notifyFlowFail(request, "Headset doesn't support getSealingStatusWithMusic. Please use Earbuds instead.");
            break;
          }
          String musicPath = (String) request.extras.get("SEALING_MUSIC_PATH");
          // The music plays on its own thread while the sealing stages run; updateResult starts
          // StopMusicTask when this request completes.
          if (new File(musicPath).exists()) {
            new Thread(new PlayMusicTask(this, (String) request.extras.get("SEALING_MUSIC_PATH"))).start();
            logger5.d(logTag, "state = start music for sealing status: " + musicPath);
            cmdSender.enqueueStageTask();
            logger5.d(logTag, "function = doGetSealingStatus-end");
            break;
          }
          String errMsg = "Music file is not found: " + musicPath;
          logger5.d(logTag, "error = doGetSealingStatusWithMusic: " + errMsg);
          notifyFlowFail(request, errMsg);
          break;
        }
        logger5.d(logTag, "error = doGetSealingStatusWithMusic: Please check both of earbuds exist.");
        notifyFlowFail(request, "Please check both of earbuds exist.");
        break;
      case GET_BATTERY_INFO:
        logger5.d(logTag, "function = doGetBatteryInfo-begin");
        // The partner is queried only when hasPartner was true at the start, which is what
        // onPairResult uses to decide when to report.
        cmdSender.enqueueModule(DeviceRole2.AGENT.getId());
        if (request.hasPartner) {
          cmdSender.enqueueModule(DeviceRole2.PARTNER.getId());
        }
        logger5.d(logTag, "function = doGetBatteryInfo-end");
        break;
      case GET_SMART_SWITCH_STATUS:
        logger5.d(logTag, "function = doGetSmartSwitchStatus-begin");
        cmdSender.enqueueIdle();
        logger5.d(logTag, "function = doGetSmartSwitchStatus-end");
        break;
      case GET_TOUCH_STATUS:
        logger5.d(logTag, "function = doGetTouchStatus-begin");
        ancControl.stageQueue.offer(new MmiStageGetAudioStatus(ancControl, 4));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doGetTouchStatus-end");
        break;
      case SEND_CUSTOM_CMD:
        byte[] cmdBytes = (byte[]) request.extras.get("SEND_CUSTOM_CMD");
        // The response type byte is unboxed from the Byte stored by sendCustomCommand.
        cmdSender.sendCustomCommand((byte) ((Byte) request.extras.get("RESP_CUSTOM_TYPE")).byteValue(), cmdBytes);
        break;
      case GET_SHARE_MODE_STATE:
        logger5.d(logTag, "function = doGetShareModeState-begin");
        ancControl.stageQueue.offer(new MmiStageGetDeviceStatus(ancControl, 2));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doGetShareModeState-end");
        break;
      case GET_SIDETONE_STATUS:
        logger5.d(logTag, "function = doGetSidetoneStatus-begin");
        // onShortValue pairs the level with sidetoneEnabled, so the state report from
        // onModeChanged(byte) has to arrive before the level report.
        ancControl.stageQueue.offer(new MmiStageGetDeviceStatus(ancControl, 3));
        ancControl.startNextStage();
        ancControl.stageQueue.offer(new MmiStageGetAudioStatus(ancControl, 3));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doGetSidetoneStatus-end");
        break;
      case GET_GAME_CHAT_MIX_RATIO:
        logger5.d(logTag, "function = doGetGameChatMixRatio-begin");
        ancControl.stageQueue.offer(new MmiStageGetAudioStatus(ancControl, 1));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doGetGameChatMixRatio-end");
        break;
      case GET_GAME_MIC_VOLUME:
        logger5.d(logTag, "function = doGetGameMicVolume-begin");
        ancControl.stageQueue.offer(new MmiStageGetDeviceStatus(ancControl, 1));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doGetGameMicVolume-end");
        break;
      case GET_DYNAMIC_LR_STATUS:
        logger5.d(logTag, "function = doGetDynamicLRStatus-begin");
        featureControl.stageQueue.offer(new MmiStageNvKey(featureControl));
        featureControl.startPollStageQueue();
        logger5.d(logTag, "function = doGetDynamicLRStatus-end");
        break;
      case GET_ADVANCED_PASSTHROUGH_STATUS:
        logger5.d(logTag, "function = doGetAdvancedPassthroughStatus-begin");
        ancControl.stageQueue.offer(new MmiStageGetAudioStatus(ancControl, 0));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doGetAdvancedPassthroughStatus-end");
        break;
      case GET_ENVIRONMENT_DETECTION_INFO:
        logger5.d(logTag, "function = doGetEnvironmentDetectionInfo-begin");
        // Stop-ANC query first, then info stage 0; GET_WIND_INFO uses stage 1 of the same class.
        adaptiveEqCmdSender.enqueueStopAnc();
        adaptiveEqCmdSender.mStageQueue.offer(new WindOrEnvironmentInfoGet(adaptiveEqCmdSender, 0));
        adaptiveEqCmdSender.pollNextStage();
        logger5.d(logTag, "function = doGetEnvironmentDetectionInfo-end");
        break;
      case GET_ENVIRONMENT_DETECTION_STATUS:
        logger5.d(logTag, "function = doGetEnvironmentDetectionStatus-begin");
        adaptiveEqCmdSender.enqueueStopAnc();
        logger5.d(logTag, "function = doGetEnvironmentDetectionStatus-end");
        break;
      case GET_EAR_CANAL_COMPENSATION_STATUS:
        logger5.d(logTag, "doGetEarCanalCompensationStatus-begin");
        // A fresh object, so an on/off left from an earlier SET does not affect this GET's result.
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        adaptiveEqCmdSender.enqueueStartAnc(true);
        logger5.d(logTag, "doGetEarCanalCompensationStatus-end");
        break;
      case GET_ADAPTIVE_EQ_DETECTION_STATUS:
        logger5.d(logTag, "doGetAdaptiveEqDetectionStatus-begin");
        // Two status stages in fixed order on one queue; the two queries run in queue order.
        adaptiveEqCmdSender.mStageQueue.offer(new AdaptiveEqStatusStage(adaptiveEqCmdSender, 1));
        adaptiveEqCmdSender.mStageQueue.offer(new AdaptiveEqStatusStage(adaptiveEqCmdSender, 0));
        adaptiveEqCmdSender.pollNextStage();
        logger5.d(logTag, "doGetAdaptiveEqDetectionStatus-end");
        break;
      case GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS:
        logger5.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-begin");
        adaptiveEqCmdSender.mStageQueue.offer(new AdaptiveEqRuntimeStage(adaptiveEqCmdSender, 0));
        adaptiveEqCmdSender.pollNextStage();
        logger5.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-end");
        break;
      case GET_ADAPTIVE_EQ_INDEX:
        logger5.d(logTag, "doGetAdaptiveEqInfo-begin");
        logger5.d(logTag, "mIsPartnerExisting = " + partnerExisting);
        // Overwrites the value set by getAdaptiveEqInfo with the flag at execution time;
        // onDeviceEvent reads it to decide whether to wait for the partner.
        request.extras.put("PARTNER_EXIST", Boolean.valueOf(partnerExisting));
        AncManager eqSender = this.adaptiveEqCmdSender;
        boolean hasPartner2 = partnerExisting;
        ConcurrentLinkedQueue queue2 = eqSender.mStageQueue;
        queue2.offer(new AdaptiveEqQueryStage(eqSender, 0));
        if (hasPartner2) {
          queue2.offer(new PartnerAdaptiveEqInfoStage(eqSender));
        }
        eqSender.pollNextStage();
        logger5.d(logTag, "doGetAdaptiveEqInfo-end");
        break;
      case GET_FULL_ADAPTIVE_ANC_STATUS:
        logger5.d(logTag, "doGetFullAdaptiveAncStatus-begin");
        adaptiveEqCmdSender.mStageQueue.offer(new AncStatusStage(adaptiveEqCmdSender, 1, 0));
        adaptiveEqCmdSender.pollNextStage();
        logger5.d(logTag, "doGetFullAdaptiveAncStatus-end");
        break;
      case GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
        logger5.d(logTag, "doGetAdaptiveEqOutOfEarDetectionStatus-begin");
        adaptiveEqCmdSender.mStageQueue.offer(new AdaptiveEqQueryStage(adaptiveEqCmdSender, 1));
        adaptiveEqCmdSender.pollNextStage();
        logger5.d(logTag, "doGetAdaptiveEqOutOfEarDetectionStatus-end");
        break;
      case GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
        logger5.d(logTag, "doGetAdaptiveEqSuspendUpdateStatus-begin");
        adaptiveEqCmdSender.mStageQueue.offer(new AdaptiveEqQueryStage(adaptiveEqCmdSender, 2));
        adaptiveEqCmdSender.pollNextStage();
        logger5.d(logTag, "doGetAdaptiveEqSuspendUpdateStatus-end");
        break;
      case GET_FULL_ADAPTIVE_ANC_PERFORMANCE:
        logger5.d(logTag, "doGetFullAdaptiveAncPerformance-begin");
        int userAncFilter = (Integer) request.extras.get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        // Filters ANC1..ANC4 map to indexes 1..4; any other value is checked as given.
        int ancIndex = userAncFilter;
        if (userAncFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
          ancIndex = 1;
        } else if (userAncFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
          ancIndex = 2;
        } else if (userAncFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
          ancIndex = 3;
        } else if (userAncFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
          ancIndex = 4;
        }
        logger5.d(logTag, "mIsPartnerExisting = " + partnerExisting);
        request.extras.put("PARTNER_EXIST", Boolean.valueOf(partnerExisting));
        if (ancIndex <= 4 && ancIndex >= 1) {
          AncManager perfSender = this.adaptiveEqCmdSender;
          boolean hasPartner3 = partnerExisting;
          ConcurrentLinkedQueue queue3 = perfSender.mStageQueue;
          // The three agent stages first, then the same three relayed to the partner, matching the
          // packet types that onDeviceData collects.
          queue3.offer(new GetFullAdaptiveAncPerformanceDataStage(perfSender, (byte) 0, (byte) 0));
          queue3.offer(new GetFullAdaptiveAncPerformanceDataStage(perfSender, (byte) 1, (byte) 1));
          queue3.offer(new GetFullAdaptiveAncPerformanceDataStage(perfSender, (byte) 1, (byte) 2));
          if (hasPartner3) {
            queue3.offer(new GetFullAdaptiveAncPerformanceDataRelayStage(perfSender, (byte) 0, (byte) 0));
            queue3.offer(new GetFullAdaptiveAncPerformanceDataRelayStage(perfSender, (byte) 1, (byte) 1));
            queue3.offer(new GetFullAdaptiveAncPerformanceDataRelayStage(perfSender, (byte) 1, (byte) 2));
          }
          perfSender.pollNextStage();
          logger5.d(logTag, "doGetFullAdaptiveAncPerformance-end");
          break;
        }
        // A value outside 1..4 fails the request, whereas the setter cancels it.
        String indexError = "Unsupported ANC index = " + ancIndex;
        logger5.d(logTag, "error = doGetFullAdaptiveAncPerformance: " + indexError);
        notifyFlowFail(request, indexError);
        break;
      case GET_WIND_INFO:
        logger5.d(logTag, "doGetWindInfo-begin");
        adaptiveEqCmdSender.mStageQueue.offer(new WindOrEnvironmentInfoGet(adaptiveEqCmdSender, 1));
        adaptiveEqCmdSender.pollNextStage();
        logger5.d(logTag, "doGetWindInfo-end");
        break;
      case GET_AUDIO_FEATURE_CAPABILITY:
        logger5.d(logTag, "doGetAudioFeatureCapability-begin");
        featureControl.stageQueue.offer(new MmiStageMisc(featureControl, 0));
        featureControl.startPollStageQueue();
        logger5.d(logTag, "doGetAudioFeatureCapability-end");
        break;
      case GET_BIS_STATE:
        logger5.d(logTag, "doGetLeAudioBisState-begin");
        // BOTH with a partner, AGENT otherwise; onDeviceConfig waits for the agent's success.
        DeviceRole2 responseRole = flow.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
        if (responseRole == DeviceRole2.PARTNER) {
          featureControl.stageQueue.offer(new MmiStageLeAudioBisRelayCommand(featureControl, 0));
        } else {
          featureControl.stageQueue.offer(new MmiStageLeAudioBisCommand(featureControl, 0));
        }
        featureControl.startPollStageQueue();
        logger5.d(logTag, "doGetLeAudioBisState-end");
        break;
      case GET_NVKEY_RESP_NVID:
        logger5.d(logTag, "doGetNvkey-begin");
        boolean isLeftRole = (Boolean) request.extras.get("KEY_NVKEY_RESP_NVID_LEFT_ROLE");
        short nvKeyId = (Short) request.extras.get("KEY_NVKEY_RESP_NVID_ID");
        // The agent holds the requested side unless its right/left role matches the request.
        DeviceRole2 deviceRole = (isLeftRole != agentIsRight ? DeviceRole2.AGENT : DeviceRole2.PARTNER);
        if (deviceRole == DeviceRole2.AGENT) {
          featureControl.stageQueue.offer(new MmiStageNvkeyCommand(featureControl, nvKeyId, 0));
        } else {
          featureControl.stageQueue.offer(new MmiStageNvKey(featureControl, nvKeyId, 1));
        }
        featureControl.startPollStageQueue();
        logger5.d(logTag, "doGetNvkey-end");
        break;
      case GET_WIND_DETECTION_STATUS:
        logger5.d(logTag, "function = doGetWindDetectionStatus-begin");
        adaptiveEqCmdSender.mStageQueue.offer(new DetectionStatusStage(adaptiveEqCmdSender, 1));
        adaptiveEqCmdSender.pollNextStage();
        logger5.d(logTag, "function = doGetWindDetectionStatus-end");
        break;
      case SET_DEVICE_NAME:
        logger5.d(logTag, "function = setDeviceName-begin");
        // An earbuds product needs the partner; the name is sent with the partner flag so that
        // OnRespSuccess waits for the matching stage.
        if (flow.deviceType != DeviceType.EARBUDS || partnerExisting) {
          String deviceName = (String) request.extras.get("DEVICE_NAME");
          cmdSender.enqueueDeviceName(deviceName, partnerExisting);
        } else {
          notifyFlowFail(request, "Partner is not found.");
          logger5.d(logTag, "error = setDeviceName: Partner is not found.");
        }
        logger5.d(logTag, "function = setDeviceName-end");
        break;
      case SET_ANC_SETTINGS:
        logger5.d(logTag, "function = doSetAncSettings-begin");
        // Updates ancSettings from the request before sending. Filter id 0 (OFF or any unlisted
        // filter) sends only the off command. Other filters read NV first when saving, turn ANC on
        // with the filter and mode, set the gain, and write NV when saving.
        int passThruFilterVal = ((Integer) request.extras.get("ANC_PASSTHRU_FILTER")).intValue();
        double passThruGain = ((Double) request.extras.get("ANC_PASSTHRU_GAIN")).doubleValue();
        boolean isSave = (Boolean) request.extras.get("ANC_SAVE_OR_NOT");
        int ancFilterVal = ((Integer) request.extras.get("ANC_FILTER_MODE")).intValue();
        int syncModeId = ((Integer) request.extras.get("ANC_SYNC_MODE")).intValue();
        ancSettings.setSaveOrNot(isSave);
        ancSettings.setAncMode(ancFilterVal);
        double currentAncGain = ancSettings.getAncGain();
        double currentPassthruGain = ancSettings.getPassthruGain();
        int passThruFilterId;
        // The ANC filters apply the new gain as ANC gain, the pass-through filters as pass-through gain.
        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[passThruFilterVal]) {
          case ANC1:
            passThruFilterId = 1;
            currentAncGain = passThruGain;
            break;
          case ANC2:
            passThruFilterId = 2;
            currentAncGain = passThruGain;
            break;
          case ANC3:
            passThruFilterId = 3;
            currentAncGain = passThruGain;
            break;
          case ANC4:
            passThruFilterId = 4;
            currentAncGain = passThruGain;
            break;
          case HybridPassThrough1:
            passThruFilterId = 5;
            currentPassthruGain = passThruGain;
            break;
          case HybridPassThrough2:
            passThruFilterId = 6;
            currentPassthruGain = passThruGain;
            break;
          case HybridPassThrough3:
            passThruFilterId = 7;
            currentPassthruGain = passThruGain;
            break;
          case PassThrough1:
            passThruFilterId = 9;
            currentPassthruGain = passThruGain;
            break;
          case PassThrough2:
            passThruFilterId = 10;
            currentPassthruGain = passThruGain;
            break;
          case PassThrough3:
            passThruFilterId = 11;
            currentPassthruGain = passThruGain;
            break;
          case VividPassThrough1:
            passThruFilterId = 12;
            currentPassthruGain = passThruGain;
            break;
          case VividPassThrough2:
            passThruFilterId = 13;
            currentPassthruGain = passThruGain;
            break;
          case VividPassThrough3:
            passThruFilterId = 14;
            currentPassthruGain = passThruGain;
            break;
          default:
            passThruFilterId = 0;
            break;
        }
        ancSettings.setAncGain(currentAncGain);
        ancSettings.setPassthruGain(currentPassthruGain);
        ancSettings.setAncPassthruFilter(passThruFilterId);
        ancSettings.setGain(passThruGain);
        ancSettings.setFilter(passThruFilterVal);
        byte syncMode = (byte) syncModeId;
        if (syncModeId == -1) {
          syncMode = (byte) -1;
        }
        if (passThruFilterId == 0) {
          cmdSender.enqueueCommand(syncMode);
        } else {
          if (isSave) {
            logger5.d(logTag, "function = readAncNV");
            ancControl.stageQueue.offer(new MmiStageReadAncNvCommand(ancControl));
            ancControl.startNextStage();
          }
          cmdSender.stageQueue.offer(new AncOnCommand(cmdSender, (byte) passThruFilterId, (byte) ancFilterVal, syncMode));
          cmdSender.startStageQueue();
          // The gain is sent in hundredths, truncated: 1.255 becomes 125.
          cmdSender.enqueueTimedCommand((short) ((int) (passThruGain * 100d)), syncMode, false);
          if (isSave) {
            logger5.d(logTag, "function = saveAncSettingToNv");
            // Layout: [0] enabled, [1] filter, [4-5] ANC gain, [6-7] pass-through gain, [8-11] ANC mode.
            byte[] nvData = new byte[12];
            int passThruFilter = ancSettings.getAncPassthruFilter();
            double savedAncGain = ancSettings.getAncGain();
            double savedPassthruGain = ancSettings.getPassthruGain();
            int ancFilterMode = ancSettings.getAncMode();
            if (passThruFilter != 0) {
              nvData[0] = (byte) 1;
            } else {
              nvData[0] = (byte) 0;
            }
            nvData[1] = (byte) passThruFilter;
            // Example: an ANC gain of 1.25 stores 125 in bytes 4-5 in shortToBytes order; bytes 2
            // and 3 stay 0.
            byte[] ancGainData = ByteUtil.shortToBytes((short) ((int) (savedAncGain * 100d)));
            nvData[4] = ancGainData[0];
            nvData[5] = ancGainData[1];
            byte[] passThruGainData = ByteUtil.shortToBytes((short) ((int) (savedPassthruGain * 100d)));
            nvData[6] = passThruGainData[0];
            nvData[7] = passThruGainData[1];
            byte[] ancModeData = ByteUtil.intToBytes(ancFilterMode);
            nvData[8] = ancModeData[0];
            nvData[9] = ancModeData[1];
            nvData[10] = ancModeData[2];
            nvData[11] = ancModeData[3];
            cmdSender.enqueueCustomData(0xE1E0, partnerExisting, nvData);
          }
          logger5.d(logTag, "function = doSetAncSettings-end");
        }
        break;
      case SET_AUTO_PLAY_PAUSE_STATUS:
        logger5.d(logTag, "function = doSetAutoPlayPauseStatus-begin");
        boolean isEnabled = (Boolean) request.extras.get("AUTO_PAUSE_ONOFF");
        // Sub-command 1 of the pass-through status stage carries the auto pause flag;
        // onDeviceChanged(byte) reports the result.
        ancControl.stageQueue.offer(new MmiStageSetPassthroughStatusCommand(ancControl, isEnabled, 1));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doSetAutoPlayPauseStatus-end");
        break;
      case SET_AUTO_POWER_OFF_STATUS:
        logger5.d(logTag, "function = doSetAutoPowerOffStatus-begin");
        // Example: 10 minutes becomes 600 seconds, sent as enabled; 0 becomes 0, sent as disabled.
        int offInterval = ((Integer) request.extras.get("AUTO_POWER_OFF_INTERVAL")).intValue() * 60;
        ancControl.stageQueue.offer(new MmiStageSetAutoPowerOffCommand(ancControl, offInterval > 0, offInterval));
        ancControl.startNextStage();
        logger5.d(logTag, "function = doSetAutoPowerOffStatus-end");
        break;
      case SET_MULTI_AI_STATUS:
        logger5.d(logTag, "function = doSetMultiAiStatus-begin");
        state = (Integer) request.extras.get("MULTIAI");
        logger5.d(logTag, "variable = Ai index: " + state);
        // Same partner rule as the query. state is stored even when the request is refused.
        if (flow.deviceType != DeviceType.EARBUDS || partnerExisting) {
          isAiStatusNeedRefresh = false;
          // The index is narrowed to a byte. onModeChanged(boolean, byte) completes the request
          // after the NV reloads.
          cmdSender.enqueueAudio(partnerExisting, (byte) state);
          logger5.d(logTag, "function = doSetMultiAiStatus-end");
          break;
        }
        notifyFlowFail(request, "Partner is not found.");
        logger5.d(logTag, "error = doSetMultiAiStatus: Partner is not found.");
        logger5.d(logTag, "function = doSetMultiAiStatus-end");
        break;
      case SET_FIND_MY_BUDS:
        logger5.d(logTag, "function = doSetFindMyBuds-begin");
        int selectId = ((Integer) request.extras.get("DEVICE_CHANNEL")).intValue();
        int selectId2 = ((Integer) request.extras.get("BEHAVIOR")).intValue();
        // Channels 0 and 3 map to 2, channel 1 to 1, all others to 0.
        byte channelId = (byte) 0;
        switch (selectId) {
          case 0:
            channelId = (byte) 2;
            break;
          case 1:
            channelId = (byte) 1;
            break;
          case 3:
            channelId = (byte) 2;
            break;
        }
        byte selectId3 = (byte) 0;
        byte selectId4 = (byte) 0;
        // Behavior 1 sets only selectId4, 2 only selectId3, 3 both, and any other value neither.
        switch (selectId2) {
          case 1:
            selectId4 = (byte) 1;
            break;
          case 2:
            selectId3 = (byte) 1;
            break;
          case 3:
            selectId3 = (byte) 1;
            selectId4 = (byte) 1;
            break;
        }
        cmdSender.stageQueue.offer(new FindMeCommand(cmdSender, selectId3, selectId4, channelId));
        cmdSender.startStageQueue();
        logger5.d(logTag, "function = doSetFindMyBuds-end");
        break;
      case SET_GESTURE_STATUS:
        logger5.d(logTag, "function = doSetGestureStatus-begin");
        List<LorvevelGestureSettings> gestureList = (List) request.extras.get("GESTURELIST");
        logger5.d(logTag, "variable = From API: gesture info: " + formatGestureActions(convertGestureSettings(gestureList)));
        logger5.d(logTag, "variable = Got Before: gesture info: " + formatGestureActions(KeyActionRegistry.currentGestures));
        // The new list starts with the requested gestures; stored ones are appended below if not
        // replaced.
        KeyActionRegistry.pendingGestures = convertGestureSettings(gestureList);
        if (!partnerExisting) {
          // Gesture IDs of the partner's side have odd parity when the agent is right, even otherwise.
          boolean foundPartnerGesture = false;
          for (int i = 0; i < KeyActionRegistry.pendingGestures.size(); i++) {
            if (agentIsRight) {
              if (KeyActionRegistry.pendingGestures.get(i).gestureId % 2 == 1) {
                foundPartnerGesture = true;
                break;
              }
            } else if (KeyActionRegistry.pendingGestures.get(i).gestureId % 2 == 0) {
              foundPartnerGesture = true;
              break;
            }
          }
          if (foundPartnerGesture) {
            logger5.d(logTag, "error = SetGestureStatus: SetGestureInfo to partner; but partner does not exist.");
            notifyFlowFail(request, "SetGestureInfo to partner; but partner does not exist.");
            break;
          }
        }
        // Keep every stored gesture that the request does not replace.
        for (int i = 0; i < KeyActionRegistry.currentGestures.size(); i++) {
          boolean foundMissingGesture = true;
          for (int ii = 0; ii < gestureList.size(); ii++) {
            if (((LorvevelGestureSettings) gestureList.get(ii)).getGestureId() == KeyActionRegistry.currentGestures.get(i).gestureId) {
              foundMissingGesture = false;
              break;
            }
          }
          if (foundMissingGesture) {
            GestureEntry temp = (GestureEntry) KeyActionRegistry.currentGestures.get(i);
            KeyActionRegistry.pendingGestures.add(temp);
          }
        }
        logger5.d(logTag, "variable = To set after Combined: gesture info: " + formatGestureActions(KeyActionRegistry.pendingGestures));
        logger5.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
        // Sends pendingGestures to one or both earbuds; onModeChanged(boolean, byte) makes them
        // current on success.
        featureControl.enqueueStages(partnerExisting);
        logger5.d(logTag, "function = doSetGestureStatus-end");
        break;
      case RESET_GESTURE_STATUS:
        logger5.d(logTag, "function = doResetGestureStatus-begin");
        int resetGestureId = ((Integer) request.extras.get("RESET_GESTURE")).intValue();
        if (resetGestureId == 255) {
          KeyActionRegistry.pendingGestures = new ArrayList<>();
        } else {
          logger5.d(logTag, "variable = mIsAgentRight: " + agentIsRight);
          // Without a partner, 253 with a right agent or 254 with a left agent would touch the
          // partner's gestures, so the request fails.
          if ((partnerExisting || !agentIsRight || resetGestureId != 253) && (partnerExisting || agentIsRight || resetGestureId != 254)) {
            boolean isOdd = resetGestureId == 254;
            logger5.d(logTag, "variable = Reset gesture ID: " + resetGestureId);
            logger5.d(logTag, "variable = Got Before: gesture info: " + formatGestureActions(KeyActionRegistry.currentGestures));
            ArrayList<GestureEntry> newGestures = new ArrayList<>();
            for (int i3 = 0; i3 < KeyActionRegistry.currentGestures.size(); i3++) {
              // Example: stored ids {1, 2, 3, 4} with 254 keep {1, 3}; with 253 they keep {2, 4}.
              if (KeyActionRegistry.currentGestures.get(i3).gestureId % 2 != (isOdd ? 0 : 1)) {
                newGestures.add((GestureEntry) KeyActionRegistry.currentGestures.get(i3));
              }
            }
            KeyActionRegistry.pendingGestures = newGestures;
          } else {
            logger5.d(logTag, "error = flowObj: ResetGestureInfo to partner; but partner does not exist.");
            notifyFlowFail(request, "ResetGestureInfo to partner; but partner does not exist.");
            break;
          }
        }
        logger5.d(logTag, "variable = To set after Combined: gesture info: " + formatGestureActions(KeyActionRegistry.pendingGestures));
        logger5.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
        featureControl.enqueueStages(partnerExisting);
        logger5.d(logTag, "function = doResetGestureStatus-end");
        break;
      case SET_SMART_SWITCH_STATUS:
        doSetSmartSwitchStatus(request);
        break;
      case SET_TOUCH_STATUS:
        doSetTouchStatus(request);
        break;
      case SET_SHARE_MODE:
        doSetShareMode(request);
        break;
      case SET_SIDETONE_STATUS:
        doSetSidetoneStatus(request);
        break;
      case SET_GAME_CHAT_MIX_RATIO:
        doSetGameChatMixRatio(request);
        break;
      case SET_GAME_MIC_VOLUME:
        doSetGameMicVolume(request);
        break;
      case SET_ADVANCED_PASSTHROUGH_STATUS:
        doSetAdvancedPassthroughStatus(request);
        break;
      case START_ANC_USER_TRIGGER:
        doStartAncUserTrigger(request);
        break;
      case STOP_ANC_USER_TRIGGER:
        doStopAncUserTrigger(request);
        break;
      case RESTORE_ANC_USER_TRIGGER_COEF:
        doRestoreAncUserTriggerCoef();
        break;
      case UPDATE_ANC_USER_TRIGGER_COEF:
        doUpdateAncUserTriggerCoef(request);
        break;
      case SET_ENVIRONMENT_DETECTION_STATUS:
        doSetEnvironmentDetectionStatus(request);
        break;
      case SET_EAR_CANAL_COMPENSATION_STATUS:
        doSetEarCanalCompensationStatus(request);
        break;
      case SET_ADAPTIVE_EQ_DETECTION_STATUS:
        doSetAdaptiveEqDetectionStatus(request);
        break;
      case SET_FULL_ADAPTIVE_ANC_STATUS:
        doSetFullAdaptiveAncStatus(request);
        break;
      case SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS:
        doSetAdaptiveEqOutOfEarDetectionStatus(request);
        break;
      case SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS:
        doSetAdaptiveEqSuspendUpdateStatus(request);
        break;
      case SCAN_BROADCAST_SOURCE_BIS:
        doScanLeAudioBroadcastSource(request);
        break;
      case SELECT_BROADCAST_SOURCE_BIS:
        doSelectLeAudioBroadcastSource(request);
        break;
      case PLAY_SUBGROUP_BIS:
        doPlayLeAudioBisSubGroup(request);
        break;
      case STOP_BIS:
        doStopLeAudioBis();
        break;
      case RESET_BIS:
        doResetLeAudioBis();
        break;
      case SET_BROADCAST_CODE:
        doSetLeAudioBroadcastCode(request);
        break;
      case SET_WIND_DETECTION_STATUS:
        doSetWindDetectionStatus(request);
        break;
      case SET_PURE_ANC_GAIN:
        doSetPureAncGain(request);
        break;
      case SUSPEND_DSP:
        doSuspendDsp(request);
        break;
      case RESUME_DSP:
        doResumeDsp(request);
        break;
      case SET_NVKEY_RESP_NVID:
        doSetNvkey(request);
        break;
      default:
        break;
    }
    // Commands without a case still return true; their listeners get a result only from a later
    // callback.
    return true;
  }

  // ===========================================================
  // Listener methods that carry an event handled above. The four listener interfaces name one
  // device event differently, so each name the control registers for leads to the one handler.
  // ===========================================================

  @Override
  public final void onProgress(int moduleId, int value) {
    onIntPair(moduleId, value);
  }

  @Override
  public final void onResult(int moduleId, Object data) {
    onValueChanged(moduleId, data);
  }

  @Override
  public final void onLevelChanged(byte filterType, short gain) {
    onParamSet(filterType, gain);
  }

  @Override
  public final void onReady() {
    onResponseSuccess();
  }

  @Override
  public final void onPairStatus(DeviceRole2 role, byte status, byte index) {
    onDeviceConfig(role, status, index);
  }

  @Override
  public final void onEnabled(boolean success, byte role) {
    onModeChanged(success, role);
  }

  @Override
  public final void onDeviceInfo(byte role, String vid, String pid) {
    onInfo(role, vid, pid);
  }

  @Override
  public final void onMicMode(byte value) {
    onIndexChanged(value);
  }

  @Override
  public final void onAutoPowerOff(byte role) {
    onQueried(role);
  }

  @Override
  public final void onRoleState(DeviceRole2 role, byte status) {
    onUnitChanged(role, status);
  }

  @Override
  public final void onDeviceState(DeviceRole2 role, byte status) {
    onSessionChanged(role, status);
  }

  @Override
  public final void onDeviceChanged(DeviceRole2 role, byte status) {
    onPeerChanged(role, status);
  }

  @Override
  public final void onIdle(DeviceRole2 role, byte status) {
    onYieldChanged(role, status);
  }

  /**
   * Audio path, IR switch and NV write notices carry nothing the AB158x requests wait for.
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
