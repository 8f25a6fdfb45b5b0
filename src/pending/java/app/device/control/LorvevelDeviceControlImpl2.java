package app.device.control;

import adaptive.AdaptiveEqListener;
import adaptive.AdaptiveEqManager;
import anc.stage.SetAdaptiveEqOutOfEarDetection;
import anc.stage.SetAdaptiveEqOutOfEarDetectionRelay;
import anc.stage.SetAdaptiveEqStatus;
import anc.stage.SetAdaptiveEqSuspendUpdate;
import anc.stage.SetEqLevel;
import anc.stage.SetFullAdaptiveAncStatusStage;
import anc.AncListener;
import lorvevel.listeners.AncManager;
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
import command.CommandListener;
import command.CommandManager;
import connection.BleConnection;
import connection.SppConnectionParams;
import app.host.AbstractHost;
import listener.MmiListenerManager;
import mmi.MmiListener;
import mmi.MmiManager;
import app.mmi.stage.BaseMmiStage;
import app.mmi.stage.MmiLeAudioBroadcastCodeRelayStage;
import app.mmi.stage.MmiLeAudioBroadcastCodeStage;
import app.mmi.stage.MmiNvkeyInfoRelayStage;
import app.mmi.stage.MmiNvkeyInfoStage;
import role.EarbudRole;

/**
 * Device control that turns requests into stages for the command, ANC, MMI and adaptive EQ
 * managers. It is registered on each manager under the same tag, and it turns their callbacks into
 * results for the flow currently running in the SDK manager.
 */
public final class LorvevelDeviceControlImpl2 extends BaseDeviceControl
    implements LorvevelDeviceControl, CommandListener, AncListener, MmiListener, AdaptiveEqListener
{
  public final String TAG;
  public final LorvevelLogger logger;
  public MediaPlayer mediaPlayer;
  public volatile int muteSpeaker;
  public volatile int muteMic;
  public volatile boolean agentIsRight;
  public volatile boolean partnerExisting;
  public volatile boolean bisActive;
  public volatile int agentAiSetting;
  public volatile int behavior;
  public boolean sidetoneEnabled;
  public boolean fwSyncFlag;
  public byte[] calibBuffer;
  public final byte[] agentPerfBuffer;
  public byte[] agentInfo;
  public final byte[] dataBuffer;
  public byte adaptiveEqState;
  public int volumeLevel;
  public int scanMode;
  public final LorvevelAncSettings ancSettings;
  public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;
  public final LorvevelSdkManager flow;
  public final LorvevelDevice agentDevice;
  public final LorvevelDevice partnerDevice;
  public final CommandManager cmdSender;
  public final AncManager ancControl;
  public final MmiManager featureControl;
  public final AdaptiveEqManager adaptiveEqCmdSender;

  /**
   * Each manager is built on the host found for the agent's address and stops its queue on a
   * failed stage.
   */
  public LorvevelDeviceControlImpl2(LorvevelSdkManager controller,
      LorvevelConnector connector)
  {
    this.TAG = "AB158xDeviceControl";
    this.logger = LorvevelLogger.getInstance();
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
    AbstractHost device = connector.linker.getHost(mac);
    this.partnerDevice = new LorvevelDevice();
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
    this.cmdSender = new CommandManager(device);
    this.cmdSender.addListener("AB158xDeviceControl", this);
    this.cmdSender.stopOnFail = true;

    this.ancControl = new AncManager(device);
    this.ancControl.addListener("AB158xDeviceControl", this);
    this.ancControl.stopOnFail = true;

    this.featureControl = new MmiManager(device);
    // Register as MMI listener unless this tag is already registered.
    MmiListenerManager listenerManager = this.featureControl.listenerManager;
    // Locking the listener manager keeps the tag check and the insertion together, so two
    // registrations cannot both pass the check.
    synchronized (listenerManager) {
      if (!listenerManager.listeners.contains("AB158xDeviceControl")) {
        listenerManager.logger.d("LorvevelMmiListenerMgr", "addListener: tag = ".concat("AB158xDeviceControl"));
        listenerManager.listeners.put("AB158xDeviceControl", this);
      }
    }
    this.featureControl.stopOnFail = true;

    this.adaptiveEqCmdSender = new AdaptiveEqManager(device);
    this.adaptiveEqCmdSender.addListener("AB158xDeviceControl", this);
    this.adaptiveEqCmdSender.stopOnFail = true;
  }

  @Override
  public final void notifyAgentIsRight(boolean isRight)
  {
    this.logger.d(this.TAG, "function = notifyAgentIsRight: " + isRight);
    this.agentIsRight = isRight;
    // The side is stored on this object, on the MMI stages and on the SDK manager, even when no
    // flow is running. Channels are assigned only while a flow runs.
    BaseMmiStage.agentIsRight = isRight;
    this.flow.agentIsRight = isRight;
    if (this.flow.runningFlow == null) {
      this.logger.d(this.TAG, "state = mRunningFlow is null");
      return;
    }

    // The partner always gets the opposite stereo channel to the agent.
    if (isRight) {
      this.agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
      this.partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
    }
    else {
      this.agentDevice.setChannel(AudioChannel.STEREO_LEFT);
      this.partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
    }
  }

  public final void doSetAdaptiveEqDetectionStatus(DeviceRequest request)
  {
    this.logger.d(this.TAG, "doSetAdaptiveEqDetectionStatus-begin");
    int detectionStatus = ((Integer)request.extras.get("ADAPTIVE_EQ_DETECTION_STATUS")).intValue();
    // Detection status 2 turns adaptive EQ off (0). Any other value turns it on (1). The raw
    // detection status is sent unchanged as the EQ level, queued after the on/off stage.
    int adaptiveEqStatus = detectionStatus == 2 ? 0 : 1;

    this.adaptiveEqCmdSender.stageQueue.offer(new SetAdaptiveEqStatus(this.adaptiveEqCmdSender, adaptiveEqStatus));
    this.adaptiveEqCmdSender.stageQueue.offer(new SetEqLevel(this.adaptiveEqCmdSender, detectionStatus));
    this.adaptiveEqCmdSender.pollNextStage();
    this.logger.d(this.TAG, "doSetAdaptiveEqDetectionStatus-end");
  }

  @Override
  public final void onStatusByte(byte status)
  {
    if (this.flow.runningFlow == null) {
      this.logger.d(this.TAG, "state = mRunningFlow is null");
      return;
    }

    LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
    // The scan result carries the scan mode last stored on this object, and status 0 means
    // success.
    lorvevelMsg.setMessageId(LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE);
    lorvevelMsg.setMsgContent(Integer.valueOf(this.scanMode));

    updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelMsg);
  }

  public final void doSetAdaptiveEqOutOfEarDetectionStatus(DeviceRequest request)
  {
    this.logger.d(this.TAG, "doSetAdaptiveEqOutOfEarDetectionStatus-begin");
    // This setting needs both earbuds, so the flow is cancelled when no partner is known.
    if (!this.partnerExisting) {
      this.logger.d(this.TAG, "error = doSetAdaptiveEqOutOfEarDetectionStatus: partner does not exist.");
      notifyFlowCancel(request, "partner does not exist.");
      return;
    }
    // Only the value 1 enables detection; every other value disables it.
    boolean status = ((Integer)request.extras.get("ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS")).intValue() == 1;
    // The local stage is queued before the relay stage, and both are started by a single poll.
    this.adaptiveEqCmdSender.stageQueue.offer(new SetAdaptiveEqOutOfEarDetection(this.adaptiveEqCmdSender, status));
    this.adaptiveEqCmdSender.stageQueue.offer(new SetAdaptiveEqOutOfEarDetectionRelay(this.adaptiveEqCmdSender, status));
    this.adaptiveEqCmdSender.pollNextStage();
    this.logger.d(this.TAG, "doSetAdaptiveEqOutOfEarDetectionStatus-end");
  }

  @Override
  public final void notifyBisState(EarbudRole role, byte status, byte index)
  {
    if (this.flow.runningFlow == null) {
      this.logger.d(this.TAG, "state = mRunningFlow is null");
      return;
    }

    // A success reported by the partner produces no result, so only the agent's success completes
    // the request. A failure from either role is reported.
    if (status != 0 || role == EarbudRole.AGENT) {
      LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
      lorvevelMsg.setMessageId(LorvevelMessageID.LEAUDIO_GET_BIS_STATE);
      lorvevelMsg.setMsgContent(Byte.valueOf(index));
      updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelMsg);
    }
  }

  public final void doSetAdaptiveEqSuspendUpdateStatus(DeviceRequest request)
  {
    this.logger.d(this.TAG, "doSetAdaptiveEqSuspendUpdateStatus-begin");
    if (!this.partnerExisting) {
      this.logger.d(this.TAG, "error = doSetAdaptiveEqSuspendUpdateStatus: partner does not exist.");
      notifyFlowCancel(request, "partner does not exist.");
      return;
    }
    boolean status = ((Integer)request.extras.get("ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS")).intValue() == 1;
    this.adaptiveEqCmdSender.stageQueue.offer(new SetAdaptiveEqSuspendUpdate(this.adaptiveEqCmdSender, status));
    this.adaptiveEqCmdSender.pollNextStage();
    this.logger.d(this.TAG, "doSetAdaptiveEqSuspendUpdateStatus-end");
  }

  @Override
  public final void notifyFwVersion(byte role, String fwVersion)
  {
    this.logger.d(this.TAG, "function = notifyFwVersion: role: " + (int) role + "; version: " + fwVersion);
    if (this.flow.runningFlow == null) {
      this.logger.d(this.TAG, "state = mRunningFlow is null");
      return;
    }
    // With a partner present, the agent's version alone triggers nothing. The partner's version
    // then queries device info for both roles. Without a partner, the agent's version queries the
    // agent at once.
    if (role == EarbudRole.AGENT.getId()) {
      this.agentDevice.setFirmwareVer(fwVersion);
      if (!this.partnerExisting)
        this.featureControl.queryDeviceInfo(EarbudRole.AGENT);
    }
    else {
      this.partnerDevice.setFirmwareVer(fwVersion);
      if (this.partnerExisting) {
        this.featureControl.queryDeviceInfo(EarbudRole.AGENT);
        this.featureControl.queryDeviceInfo(EarbudRole.PARTNER);
      }
    }
  }

  public final void doSetAdvancedPassthroughStatus(DeviceRequest request)
  {
    this.logger.d(this.TAG, "function = doSetAdvancedPassthroughStatus-begin");
    int status = ((Integer)request.extras.get("ADVANCED_PASSTHROUGH_STATUS")).intValue();
    // Values other than 0 and 1 send nothing and do not cancel the flow.
    if (status == 0) {
      this.ancControl.setAdvancedPassthrough(false);
    } else if (status == 1) {
      this.ancControl.setAdvancedPassthrough(true);
    }
    this.logger.d(this.TAG, "function = doSetAdvancedPassthroughStatus-end");
  }

  @Override
  public final void onEvent(EarbudRole role, byte status)
  {
    DeviceRequest request = this.flow.runningFlow;
    if (request == null) {
      this.logger.d(this.TAG, "state = mRunningFlow is null");
      return;
    }

    // Same rule as the BIS state: partner success is ignored, and any failure or an agent success
    // reports the broadcast code result.
    if (status != 0 || role == EarbudRole.AGENT) {
      byte[] code = (byte[])request.extras.get("KEY_BROADCAST_CODE");
      LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
      lorvevelMsg.setMessageId(LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE);
      lorvevelMsg.setMsgContent(code);
      updateResult(status == 0 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, lorvevelMsg);
    }
  }

  public final void doSetEarCanalCompensationStatus(DeviceRequest request)
  {
    this.logger.d(this.TAG, "doSetEarCanalCompensationStatus-begin");
    LorvevelEarCanalCompensationInfo earCanalCompensationStatus = (LorvevelEarCanalCompensationInfo)request.extras.get("EAR_CANAL_COMPENSATION_STATUS");
    // Only the on/off choice is kept from the request. The status query that follows answers
    // through notifyEarCanalCompensationStatus, and its set branch reads this stored value to pick
    // the filter.
    this.earCanalCompensationInfo.setEarCanalCompensationOnOff(earCanalCompensationStatus.getEarCanalCompensationOnOff());
    this.adaptiveEqCmdSender.queryEarCanalCompensationStatus(false);
    this.logger.d(this.TAG, "doSetEarCanalCompensationStatus-end");
  }

  @Override
  public final void onFinished()
  {
    // Only logs; finishing needs no result here.
    if (this.flow.runningFlow == null) {
      this.logger.d(this.TAG, "state = mRunningFlow is null");
    }
  }

  public final void doSetEnvironmentDetectionStatus(DeviceRequest request) {
    this.logger.d(this.TAG, "function = doSetEnvironmentDetectionStatus-begin");
    int status = ((Integer)request.extras.get("KEY_ENVIRONMENT_DETECTION_STATUS")).intValue();
    // As with advanced passthrough, only 0 and 1 are acted on; other values leave the flow
    // untouched.
    if (status == 0) {
      this.adaptiveEqCmdSender.enqueueSetEnabled(false);
    }
    else if (status == 1) {
      this.adaptiveEqCmdSender.enqueueSetEnabled(true);
    }
    this.logger.d(this.TAG, "function = doSetEnvironmentDetectionStatus-end");
  }

  @Override
  public final void notifyLeakageDetectionStatus(byte status, byte[] data)
  {
    this.logger.d(this.TAG, "function = notifyLeakageDetectionStatus");
    if (this.flow.runningFlow == null) {
      this.logger.d(this.TAG, "state = mRunningFlow is null");
      return;
    }

    // A result is sent only for status 0, a first byte of 1 and exactly three bytes. data[1] is
    // the agent's sealing and data[2] the partner's, placed on left or right according to
    // agentIsRight.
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

  public final void doSetFullAdaptiveAncStatus(DeviceRequest request) {
    this.logger.d(this.TAG, "doSetFullAdaptiveAncStatus-begin");
    int ancIndex = ((Integer)request.extras.get("KEY_FULL_ADAPTIVE_ANC_INDEX")).intValue();

    // UI filter ordinals are turned into the device indices 1 to 4. A value matching none of the
    // four ordinals is kept unchanged, so it must already lie in 1 to 4 to pass the range check
    // below.
    if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()) {
      ancIndex = 1;
    } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()) {
      ancIndex = 2;
    } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()) {
      ancIndex = 3;
    } else if (ancIndex == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
      ancIndex = 4;
    }
    byte ancMode = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_MODE")).byteValue();
    byte ancOperationMode = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_POWER_SAVING_MODE")).byteValue();
    byte ancActiveRate = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_ACTIVE_RATE")).byteValue();
    byte ancPassiveRate = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_PASSIVE_RATE")).byteValue();
    byte fullAdaptiveAncEngineeringMode = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_FREEZE_ENGINEERING_MODE")).byteValue();
    byte coefUpdateTime = ((Byte)request.extras.get("KEY_FULL_ADAPTIVE_ANC_COEF_UPDATE_TIME")).byteValue();

    // Index, mode, operation mode and freeze engineering mode are range-checked, and the first
    // failure cancels the flow. The active rate, passive rate and coefficient update time are
    // passed on unchecked.
    if ((ancIndex > 4) || (ancIndex < 1)) {
      String errorMsg = "Unsupported ANC index = " + ancIndex;
      this.logger.d(this.TAG, "error = doSetFullAdaptiveAncStatus: " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }
    if ((ancMode > 2) || (ancMode < 0)) {
      String errorMsg = "Unsupported full adaptive ANC mode = " + ancMode;
      this.logger.d(this.TAG, "error = doSetFullAdaptiveAncStatus: " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }
    if ((ancOperationMode > 2) || (ancOperationMode < 0)) {
      String errorMsg = "Unsupported full adaptive ANC operation mode = " + ancOperationMode;
      this.logger.d(this.TAG, "error = doSetFullAdaptiveAncStatus: " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }
    if ((fullAdaptiveAncEngineeringMode > 3) || (fullAdaptiveAncEngineeringMode < 0)) {
      String errorMsg = "Unsupported full adaptive ANC freeze engineering mode = " + fullAdaptiveAncEngineeringMode;
      this.logger.d(this.TAG, "error = doSetFullAdaptiveAncStatus: " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }

    // Mode 1 maps to select mode 10, mode 2 to 11, and mode 0 to 12.
    int ancSelectMode;
    if (ancMode == 1) {
      ancSelectMode = 10;
    } else if (ancMode == 2) {
      ancSelectMode = 11;
    } else {
      ancSelectMode = 12;
    }

    // Sync mode 2 is sent when the firmware reports ANC sync mode support, otherwise 1.
    int useNewFlag;
    if (this.flow.featureCapabilities.isAncSyncModeSupport()) {
      this.logger.d(this.TAG, "use new fw, setSyncMode(2)");
      useNewFlag = 2;
    }
    else {
      useNewFlag = 1;
    }

    this.adaptiveEqCmdSender.stageQueue.offer(new SetFullAdaptiveAncStatusStage(this.adaptiveEqCmdSender, (byte)ancIndex, (byte)ancSelectMode, (byte)useNewFlag, ancOperationMode, ancActiveRate, ancPassiveRate, fullAdaptiveAncEngineeringMode, coefUpdateTime));
    this.adaptiveEqCmdSender.pollNextStage();
    this.logger.d(this.TAG, "doSetFullAdaptiveAncStatus-end");
  }

  @Override
  public final void notifySetVaIndex()
  {
    this.logger.d(this.TAG, "function = notifySetVaIndex");
    if (this.flow.runningFlow == null) {
      this.logger.d(this.TAG, "state = mRunningFlow is null");
    }
  }

  public final void doSetGameChatMixRatio(DeviceRequest request) {
    this.logger.d(this.TAG, "function = doSetGameChatMixRatio-begin");
    int ratio = ((Integer)request.extras.get("KEY_GAME_CHAT_MIX_RATIO")).intValue();
    // The accepted ratio is 0 to 20 inclusive; anything outside cancels the flow before a stage is
    // queued.
    if ((ratio > 20) || (ratio < 0)) {
      String errorMsg = String.format("SetGameChatMixRatio: invalid value = %d.", new Object[] { Integer.valueOf(ratio) });
      this.logger.d(this.TAG, "error = " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }

    this.ancControl.stageQueue.offer(new MmiStageSetGameChatMixRatioCommand(this.ancControl, ratio));
    this.ancControl.startNextStage();
    this.logger.d(this.TAG, "function = doSetGameChatMixRatio-end");
  }

  @Override
  public final void onIdle()
  {
  }

  public final void doSetGameMicVolume(DeviceRequest request) {
    this.logger.d(this.TAG, "function = doSetGameMicVolume-begin");
    int ratio = ((Integer)request.extras.get("KEY_GAME_MIC_VOLUME")).intValue();
    // The accepted volume is 0 to 100 inclusive.
    if ((ratio > 100) || (ratio < 0)) {
      String errorMsg = String.format("SetGameMicVolume: invalid value = %d.", new Object[] { Integer.valueOf(ratio) });
      this.logger.d(this.TAG, "error = " + errorMsg);
      notifyFlowCancel(request, errorMsg);
      return;
    }
    this.ancControl.stageQueue.offer(new SetGameMicVolume(this.ancControl, ratio));
    this.ancControl.startNextStage();
    this.logger.d(this.TAG, "function = doSetGameMicVolume-end");
  }

  @Override
  public final void notifyEarCanalCompensationStatus(byte statusByte2, byte value, byte defaultMode)
  {
    this.logger.d(this.TAG, "notifyEarCanalCompensationStatus");
    DeviceRequest request = this.flow.runningFlow;

    if ((request != null) && (request.command == LorvevelSdkManager.FlowType.GET_EAR_CANAL_COMPENSATION_STATUS))
    {
      this.earCanalCompensationInfo.setEarCanalCompensationStatus(statusByte2);
      this.earCanalCompensationInfo.setEarCanalCompensationFilter(mapIntToAncFilter(value));
      this.earCanalCompensationInfo.setDefaultFilter(mapIntToAncFilter(defaultMode));

      // Compensation is reported as on only when the stored filter matches the reported value and
      // the status byte is 1. Any other combination reports off.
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
    } else if ((request != null) && (request.command == LorvevelSdkManager.FlowType.SET_EAR_CANAL_COMPENSATION_STATUS))
    {
      this.earCanalCompensationInfo.setEarCanalCompensationStatus(statusByte2);
      this.earCanalCompensationInfo.setEarCanalCompensationFilter(mapIntToAncFilter(value));
      this.earCanalCompensationInfo.setDefaultFilter(mapIntToAncFilter(defaultMode));

      // On a set request, a wish to turn compensation on while the status byte is not 1 fails with
      // a request to run ear canal testing first. Otherwise the reported filter is applied when
      // on, and the default filter when off.
      boolean isEarCanalCompensationRight = (this.earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1) && (statusByte2 != 1);

      if (isEarCanalCompensationRight) {
        LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
        lorvevelMsg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
        lorvevelMsg.setMsgContent("Please do ear canal testing first.");
        updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelMsg);
      } else {
        int earCanalCompensationStatus = this.earCanalCompensationInfo.getEarCanalCompensationOnOff();

        if (earCanalCompensationStatus == 1) {
          this.adaptiveEqCmdSender.setAncFilterIndex(value);
        } else {
          this.adaptiveEqCmdSender.setAncFilterIndex(defaultMode);
        }
      }
    }
  }

  public final void doSetLeAudioBroadcastCode(DeviceRequest request) {
    this.logger.d(this.TAG, "doSetLeAudioBroadcastCode-begin");
    byte[] code = (byte[])request.extras.get("KEY_BROADCAST_CODE");

    EarbudRole device = this.flow.partnerExisting ? EarbudRole.BOTH : EarbudRole.AGENT;
    if (device == EarbudRole.PARTNER) {
      this.featureControl.stageQueue.offer(new MmiLeAudioBroadcastCodeRelayStage(this.featureControl, code));
    } else {
      this.featureControl.stageQueue.offer(new MmiLeAudioBroadcastCodeStage(this.featureControl, code));
    }
    this.featureControl.startPollStageQueue();
    this.logger.d(this.TAG, "doSetLeAudioBroadcastCode-end");
  }

  @Override
  public final void notifySidetoneLevel(short value)
  {
    this.logger.d(this.TAG, "function = notifySidetoneLevel");
    // Unlike the other callbacks, this reports without checking for a running flow. It pairs the
    // cached sidetone flag with the level just received.
    LorvevelSidetoneInfo sidetoneStatus = new LorvevelSidetoneInfo(this.sidetoneEnabled, value);
    LorvevelBaseMsg lorvevelMsg = new LorvevelBaseMsg();
    lorvevelMsg.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
    lorvevelMsg.setMsgContent(sidetoneStatus);
    updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMsg);
  }

  public final void doSetNvkey(DeviceRequest request) {
    this.logger.d(this.TAG, "doSetNvkey-begin");
    LorvevelNvkeyInfo nvkeyInfo = (LorvevelNvkeyInfo)request.extras.get("KEY_NVKEY_RESP_NVID_INFO");
    EarbudRole device;
    // The target follows from two booleans: it is the agent exactly when the request's left-role
    // flag differs from agentIsRight. For example, agentIsRight false with a left-role request
    // goes to the agent, and agentIsRight true with a left-role request goes to the partner
    // through the relay stage.
    if (nvkeyInfo.getIsLeftRole() != this.agentIsRight)
      device = EarbudRole.AGENT;
    else {
      device = EarbudRole.PARTNER;
    }
    // The NVKey id and payload are passed to the chosen stage as they are.
    short nvkeyId = nvkeyInfo.getNvkeyId();
    byte[] payload = nvkeyInfo.getPayload();
    if (device == EarbudRole.AGENT) {
      this.featureControl.stageQueue.offer(new MmiNvkeyInfoStage(this.featureControl, nvkeyId, payload));
    } else {
      this.featureControl.stageQueue.offer(new MmiNvkeyInfoRelayStage(this.featureControl, nvkeyId, payload));
    }
    this.featureControl.startPollStageQueue();
    this.logger.d(this.TAG, "doSetNvkey-end");
  }
}
