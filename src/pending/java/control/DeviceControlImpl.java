/*
 * DeviceControlImpl turns each DeviceRequest into device traffic or an immediate answer. execFlow
 * stamps the current partner state on the request and maps its command through
 * SwitchMaps.FLOW_COMMAND to a numbered case. Depending on the case, it sends queries straight
 * through the MmiManager, queues stages on the SettingsManager, FeatureManager or
 * AdaptiveAncManager and then calls startStages, or reports cached values at once through
 * notifyResult or notifyError. The cases share the volatile partner and side flags, the cached
 * find-my-buds values, ancSettings, and the static gesture lists in GestureConfig. Cases 47 to 74
 * hand off to the execFlowCase methods.
 */
package control;

import anc.AdaptiveAncListener;
import anc.AdaptiveAncManager;
import ancstage.AdaptiveEqQueryStage;
import ancstage.AdaptiveEqRuntimeStage;
import ancstage.AdaptiveEqStatusStage;
import ancstage.AncPerformanceStage;
import ancstage.EnvironmentQueryStage;
import ancstage.FullAdaptiveAncStage;
import ancstage.PartnerAdaptiveEqInfoStage;
import ancstage.PartnerAncPerformanceStage;
import ancstage.WindDetectionStage;
import codec.AncDataCodec;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;
import feature.FeatureListener;
import feature.FeatureManager;
import featurestage.BisStateStage;
import featurestage.DeviceQueryStage;
import featurestage.FeatureQueryStage;
import featurestage.NvKeyReadStage;
import featurestage.PartnerBisStateStage;
import featurestage.PartnerFeatureQueryStage;
import gesture.GestureConfig;
import mmi.MmiListener;
import mmi.MmiManager;
import mmistage.SetAncFilterStage;
import mmistage.SetFindMyBudsStage;
import model.GestureEntry;
import device.DeviceRole2;
import settings.SettingsListener;
import settings.SettingsManager;
import settingstage.GetConfigStage;
import settingstage.GetSettingStage;
import settingstage.ReadAncNvStage;
import settingstage.SetAutoPowerOffStage;
import settingstage.SetSwitchStage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as the listener for all four managers and as the SDK's device-control entry point, so
 * requests go in through execFlow and the stage queues hold the commands that are still pending.
 */
public final class DeviceControlImpl extends BaseDeviceControl
    implements LorvevelDeviceControl, MmiListener, SettingsListener, FeatureListener, AdaptiveAncListener {
  public final LorvevelLogger logger5;
  public final String logTag;
  /**
   * Sends direct queries and setters, and also owns a stage queue used by the ANC-filter and
   * find-my-buds cases.
   */
  public final MmiManager cmdSender;
  /**
   * Despite the name, this manager receives every GetSettingStage, GetConfigStage, SetSwitchStage,
   * SetAutoPowerOffStage and ReadAncNvStage that execFlow queues.
   */
  public final SettingsManager ancControl;
  public final FeatureManager featureControl;
  /**
   * Carries the environment, wind, ear-canal, adaptive EQ and ANC-performance queries, both as
   * direct calls and as queued stages.
   */
  public final AdaptiveAncManager adaptiveEqCmdSender;
  public final LorvevelDevice agentDevice;
  public final LorvevelDevice partnerDevice;
  /**
   * Volatile because execFlow reads it on every request. Several cases copy it into a local first,
   * so one request decides everything from a single value.
   */
  public volatile boolean partnerExisting;
  /**
   * Cleared by case 42 just before the multi-AI setter is sent.
   */
  public volatile boolean aiStatusPending;
  public final FlowManager flow;
  /**
   * Holds the multi-AI index from the most recent case 42 request, even when that request is then
   * rejected for a missing partner.
   */
  public volatile int mixState;
  /**
   * Decides which parity of gesture ID belongs to the partner and which device serves a left- or
   * right-side NV key read.
   */
  public volatile boolean agentIsRight;
  /**
   * Case 6 reports this value and scanMode back as-is, without querying the device.
   */
  public volatile int behavior;
  public volatile int scanMode;
  /**
   * Case 39 updates this object in place, then reads its fields back to build the NV record.
   */
  public final LorvevelAncSettings ancSettings;
  /**
   * Case 25 replaces this with a fresh object before each ear-canal compensation query.
   */
  public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;

  /**
   * execFlow returns true for every command, including rejected ones and commands with no case.
   * Outcomes reach the caller only through notifyResult, notifyError or the managers' later work.
   * Extras are unboxed without checks, so a missing key or a wrong boxed type throws from inside
   * the matching case.
   */
  @Override
  public final boolean execFlow(DeviceRequest request) {
    logger5.d(logTag, "function = execFlow");
    logger5.d(logTag, "execFlow: " + request.command);
    // The flag is set before the JSON log and before dispatch, so the logged request shows it and
    // case 12 can rely on request.hasPartner rather than rereading the field.
    request.hasPartner = partnerExisting;
    logger5.d(logTag, "variable = " + new Gson().toJson(request));

    // FLOW_COMMAND converts the command's ordinal to a case number. Values with no case here, such
    // as 16 or 46, fall to default and do nothing.
    switch (SwitchMaps.FLOW_COMMAND[request.command.ordinal()]) {
      case 1:
        logger5.d(logTag, "function = doGetDeviceInfo-begin");
        cmdSender.queryChannelInfo();
        cmdSender.queryDeviceInfo(DeviceRole2.AGENT);
        // The agent's MAC is taken from its target address after the agent info query has been
        // sent.
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
        cmdSender.queryDeviceDetails(DeviceRole2.AGENT);
        // With a partner, the agent becomes the connectable TWS master and the partner the
        // non-connectable TWS slave. Without one, the agent is a plain connectable master.
        if (partnerExisting) {
          cmdSender.queryDeviceInfo(DeviceRole2.PARTNER);
          cmdSender.queryDeviceDetails(DeviceRole2.PARTNER);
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
      case 2:
        logger5.d(logTag, "function = doGetAncSettings-begin");
        // This case only sends the two ANC queries and notifies nothing itself.
        cmdSender.queryAncStatus();
        cmdSender.queryAncGain();
        logger5.d(logTag, "function = doGetAncSettings-end");
        break;
      case 3:
        logger5.d(logTag, "function = doGetAutoPlayPauseStatus-begin");
        // The GetSettingStage selector picks the setting: 2 here, 4 for touch (case 14), 3 for
        // sidetone (case 18), 1 for the game-chat mix (case 19) and 0 for advanced passthrough
        // (case 22).
        ancControl.stageQueue.offer(new GetSettingStage(ancControl, 2));
        ancControl.startStages();
        logger5.d(logTag, "function = doGetAutoPlayPauseStatus-end");
        break;
      case 4:
        logger5.d(logTag, "function = doGetAutoPowerOffStatus-begin");
        // GetConfigStage selectors: 0 here, 2 for share mode (case 17), 3 for sidetone (case 18)
        // and 1 for game mic volume (case 20).
        ancControl.stageQueue.offer(new GetConfigStage(ancControl, 0));
        ancControl.startStages();
        logger5.d(logTag, "function = doGetAutoPowerOffStatus-end");
        break;
      case 5:
        logger5.d(logTag, "function = doGetMultiAiStatus-begin");
        // Only earbuds need a partner for this query. Headsets and other device types go ahead
        // with partnerExisting false.
        if (flow.deviceType == DeviceType.EARBUDS && !partnerExisting) {
          notifyError(request, "Partner is not found.");
          logger5.d(logTag, "error = doGetMultiAiStatus: Partner is not found.");
          logger5.d(logTag, "function = doGetMultiAiStatus-end");
          break;
        }
        cmdSender.queryMultiAiStatus(partnerExisting);
        logger5.d(logTag, "function = doGetMultiAiStatus-end");
        break;
      case 6:
        logger5.d(logTag, "function = doGetFindMyBuds-begin");
        // The response is built from the cached scanMode and behavior values, with no device
        // query.
        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(scanMode);
        myBudsInfo.setBehavior(behavior);
        LorvevelBaseMsg myBudsMsg = new LorvevelMyBudsMsg(myBudsInfo);
        myBudsMsg.setMsgContent(myBudsInfo);
        notifyResult(LorvevelStatusCode.STATUS_SUCCESS, myBudsMsg);
        logger5.d(logTag, "function = doGetFindMyBuds-end");
        break;
      case 7:
        logger5.d(logTag, "function = doGetGestureStatus-begin");
        // Clearing storedGestures first means that cases 44 and 45, which merge against this list,
        // see nothing left over from an earlier query.
        GestureConfig.storedGestures.clear();
        logger5.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
        FeatureManager featCtrl = featureControl;
        boolean hasPartner = partnerExisting;
        // Partner state is read once into hasPartner, so a concurrent change cannot split the
        // decision between the agent and partner stages.
        ConcurrentLinkedQueue queue = featCtrl.stageQueue;
        // The agent query uses selector 1 and the partner query selector 0. Both are queued before
        // a single startStages call.
        queue.offer(new FeatureQueryStage(featCtrl, 1));
        if (hasPartner) {
          queue.offer(new PartnerFeatureQueryStage(featCtrl, 0));
        }
        featCtrl.startStages();
        logger5.d(logTag, "function = doGetGestureStatus-end");
        break;
      case 8:
        logger5.d(logTag, "function = doGetRunningOTAInfo-begin");
        if (flow.deviceType == DeviceType.EARBUDS && !partnerExisting) {
          notifyError(request, "Partner is not found.");
          logger5.d(logTag, "error = doGetRunningOTAInfo: Partner is not found.");
          logger5.d(logTag, "function = doGetRunningOTAInfo-end");
          break;
        }
        LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
        // Reports the fotaStatus cached on flow rather than asking the device.
        otaInfo.setFotaStatus(flow.fotaStatus);
        LorvevelBaseMsg otaMsg = new LorvevelOTAInfoMsg(otaInfo);
        notifyResult(LorvevelStatusCode.STATUS_SUCCESS, otaMsg);
        logger5.d(logTag, "function = doGetRunningOTAInfo-end");
        break;
      case 9:
        logger5.d(logTag, "function = doGetTwsConnectStatus-begin");
        cmdSender.queryChannelInfo();
        cmdSender.queryTwsConnectStatus();
        logger5.d(logTag, "function = doGetTwsConnectStatus-end");
        break;
      case 10:
        logger5.d(logTag, "function = doGetSealingStatus-begin");
        // A partner is required first: without one the request fails whatever the device type.
        // With one, headsets are rejected and any other type sends the query.
        if (partnerExisting) {
          if (flow.deviceType == DeviceType.HEADSET) {
            logger5.d(logTag, "error = doGetSealingStatus: Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            notifyError(request, "Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            break;
          } else {
            cmdSender.querySealingStatus();
            logger5.d(logTag, "function = doGetSealingStatus-end");
            break;
          }
        }
        logger5.d(logTag, "error = doGetSealingStatus: Please check both of earbuds exist.");
        notifyError(request, "Please check both of earbuds exist.");
        break;
      case 11:
        logger5.d(logTag, "function = doGetSealingStatus-begin");
        if (partnerExisting) {
          if (flow.deviceType == DeviceType.HEADSET) {
            logger5.d(logTag, "error = doGetSealingStatusWithMusic: Headset doesn't support getSealingStatusWithMusic. Please use Earbuds instead.");
            notifyError(request, "Headset doesn't support getSealingStatusWithMusic. Please use Earbuds instead.");
            break;
          }
          // The path must be present, because new File(null) throws NullPointerException before
          // the existence check runs.
          String musicPath = (String) request.extras.get("SEALING_MUSIC_PATH");
          if (new File(musicPath).exists()) {
            // The music plays on its own thread, so querySealingStatus is sent right away rather
            // than after playback ends.
            new Thread(new PlayMusicTask(this, (String) request.extras.get("SEALING_MUSIC_PATH"))).start();
            logger5.d(logTag, "state = start music for sealing status: " + musicPath);
            cmdSender.querySealingStatus();
            logger5.d(logTag, "function = doGetSealingStatus-end");
            break;
          }
          String errMsg = "Music file is not found: " + musicPath;
          logger5.d(logTag, "error = doGetSealingStatusWithMusic: " + errMsg);
          notifyError(request, errMsg);
          break;
        }
        logger5.d(logTag, "error = doGetSealingStatusWithMusic: Please check both of earbuds exist.");
        notifyError(request, "Please check both of earbuds exist.");
        break;
      case 12:
        logger5.d(logTag, "function = doGetBatteryInfo-begin");
        // The agent's battery is always queried, and the partner's only when the stamped
        // request.hasPartner is true.
        cmdSender.queryBatteryInfo(DeviceRole2.AGENT.getId());
        if (request.hasPartner) {
          cmdSender.queryBatteryInfo(DeviceRole2.PARTNER.getId());
        }
        logger5.d(logTag, "function = doGetBatteryInfo-end");
        break;
      case 13:
        logger5.d(logTag, "function = doGetSmartSwitchStatus-begin");
        cmdSender.querySmartSwitchStatus();
        logger5.d(logTag, "function = doGetSmartSwitchStatus-end");
        break;
      case 14:
        logger5.d(logTag, "function = doGetTouchStatus-begin");
        ancControl.stageQueue.offer(new GetSettingStage(ancControl, 4));
        ancControl.startStages();
        logger5.d(logTag, "function = doGetTouchStatus-end");
        break;
      case 15:
        // Neither this case nor a result is logged. RESP_CUSTOM_TYPE must be a boxed Byte, and
        // SEND_CUSTOM_CMD a byte array.
        byte[] cmdBytes = (byte[]) request.extras.get("SEND_CUSTOM_CMD");
        cmdSender.sendCustomCommand((byte) ((Byte) request.extras.get("RESP_CUSTOM_TYPE")).byteValue(), cmdBytes);
        break;
      case 17:
        logger5.d(logTag, "function = doGetShareModeState-begin");
        ancControl.stageQueue.offer(new GetConfigStage(ancControl, 2));
        ancControl.startStages();
        logger5.d(logTag, "function = doGetShareModeState-end");
        break;
      case 18:
        logger5.d(logTag, "function = doGetSidetoneStatus-begin");
        // Config selector 3 and setting selector 3 are queued one after the other, with
        // startStages called after each offer.
        ancControl.stageQueue.offer(new GetConfigStage(ancControl, 3));
        ancControl.startStages();
        ancControl.stageQueue.offer(new GetSettingStage(ancControl, 3));
        ancControl.startStages();
        logger5.d(logTag, "function = doGetSidetoneStatus-end");
        break;
      case 19:
        logger5.d(logTag, "function = doGetGameChatMixRatio-begin");
        ancControl.stageQueue.offer(new GetSettingStage(ancControl, 1));
        ancControl.startStages();
        logger5.d(logTag, "function = doGetGameChatMixRatio-end");
        break;
      case 20:
        logger5.d(logTag, "function = doGetGameMicVolume-begin");
        ancControl.stageQueue.offer(new GetConfigStage(ancControl, 1));
        ancControl.startStages();
        logger5.d(logTag, "function = doGetGameMicVolume-end");
        break;
      case 21:
        logger5.d(logTag, "function = doGetDynamicLRStatus-begin");
        // Uses the one-argument DeviceQueryStage, unlike case 36, which passes an NV key ID and a
        // selector.
        featureControl.stageQueue.offer(new DeviceQueryStage(featureControl));
        featureControl.startStages();
        logger5.d(logTag, "function = doGetDynamicLRStatus-end");
        break;
      case 22:
        logger5.d(logTag, "function = doGetAdvancedPassthroughStatus-begin");
        ancControl.stageQueue.offer(new GetSettingStage(ancControl, 0));
        ancControl.startStages();
        logger5.d(logTag, "function = doGetAdvancedPassthroughStatus-end");
        break;
      case 23:
        logger5.d(logTag, "function = doGetEnvironmentDetectionInfo-begin");
        // Sends the direct status query and also queues EnvironmentQueryStage with selector 0.
        // Case 24 sends only the direct query, and case 33 queues selector 1.
        adaptiveEqCmdSender.queryEnvironmentDetectionStatus();
        adaptiveEqCmdSender.stageQueue.offer(new EnvironmentQueryStage(adaptiveEqCmdSender, 0));
        adaptiveEqCmdSender.startStages();
        logger5.d(logTag, "function = doGetEnvironmentDetectionInfo-end");
        break;
      case 24:
        logger5.d(logTag, "function = doGetEnvironmentDetectionStatus-begin");
        adaptiveEqCmdSender.queryEnvironmentDetectionStatus();
        logger5.d(logTag, "function = doGetEnvironmentDetectionStatus-end");
        break;
      case 25:
        logger5.d(logTag, "doGetEarCanalCompensationStatus-begin");
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        adaptiveEqCmdSender.queryEarCanalCompensationStatus(true);
        logger5.d(logTag, "doGetEarCanalCompensationStatus-end");
        break;
      case 26:
        logger5.d(logTag, "doGetAdaptiveEqDetectionStatus-begin");
        // Status stage 1 is queued ahead of stage 0, and both run from one startStages call.
        adaptiveEqCmdSender.stageQueue.offer(new AdaptiveEqStatusStage(adaptiveEqCmdSender, 1));
        adaptiveEqCmdSender.stageQueue.offer(new AdaptiveEqStatusStage(adaptiveEqCmdSender, 0));
        adaptiveEqCmdSender.startStages();
        logger5.d(logTag, "doGetAdaptiveEqDetectionStatus-end");
        break;
      case 27:
        logger5.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-begin");
        adaptiveEqCmdSender.stageQueue.offer(new AdaptiveEqRuntimeStage(adaptiveEqCmdSender, 0));
        adaptiveEqCmdSender.startStages();
        logger5.d(logTag, "doGetAdaptiveEqDetectionRuntimeStatus-end");
        break;
      case 28:
        logger5.d(logTag, "doGetAdaptiveEqInfo-begin");
        logger5.d(logTag, "mIsPartnerExisting = " + partnerExisting);
        // Partner presence is written into the request's extras as PARTNER_EXIST, then snapshotted
        // once to decide whether the partner stage is added.
        request.extras.put("PARTNER_EXIST", Boolean.valueOf(partnerExisting));
        AdaptiveAncManager eqSender = this.adaptiveEqCmdSender;
        boolean hasPartner2 = partnerExisting;
        ConcurrentLinkedQueue queue2 = eqSender.stageQueue;
        queue2.offer(new AdaptiveEqQueryStage(eqSender, 0));
        if (hasPartner2) {
          queue2.offer(new PartnerAdaptiveEqInfoStage(eqSender));
        }
        eqSender.startStages();
        logger5.d(logTag, "doGetAdaptiveEqInfo-end");
        break;
      case 29:
        logger5.d(logTag, "doGetFullAdaptiveAncStatus-begin");
        adaptiveEqCmdSender.stageQueue.offer(new FullAdaptiveAncStage(adaptiveEqCmdSender, 1, 0));
        adaptiveEqCmdSender.startStages();
        logger5.d(logTag, "doGetFullAdaptiveAncStatus-end");
        break;
      case 30:
        logger5.d(logTag, "doGetAdaptiveEqOutOfEarDetectionStatus-begin");
        adaptiveEqCmdSender.stageQueue.offer(new AdaptiveEqQueryStage(adaptiveEqCmdSender, 1));
        adaptiveEqCmdSender.startStages();
        logger5.d(logTag, "doGetAdaptiveEqOutOfEarDetectionStatus-end");
        break;
      case 31:
        logger5.d(logTag, "doGetAdaptiveEqSuspendUpdateStatus-begin");
        adaptiveEqCmdSender.stageQueue.offer(new AdaptiveEqQueryStage(adaptiveEqCmdSender, 2));
        adaptiveEqCmdSender.startStages();
        logger5.d(logTag, "doGetAdaptiveEqSuspendUpdateStatus-end");
        break;
      case 32:
        logger5.d(logTag, "doGetFullAdaptiveAncPerformance-begin");
        // The value must be a boxed Integer.
        int userAncFilter = (Integer) request.extras.get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        // Filters ANC1..ANC4 map to indexes 1..4; any other value is checked as given.
        int ancIndex = userAncFilter;
        // For example, a value equal to ANC3's ordinal becomes 3. A value that matches none of the
        // four ordinals keeps its raw number, so it passes the range check only if it already lies
        // between 1 and 4.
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
        // ancIndex only gates the request. The stages below always use the fixed byte pairs (0,0),
        // (1,1) and (1,2).
        if (ancIndex <= 4 && ancIndex >= 1) {
          AdaptiveAncManager perfSender = this.adaptiveEqCmdSender;
          boolean hasPartner3 = partnerExisting;
          ConcurrentLinkedQueue queue3 = perfSender.stageQueue;
          // The three agent stages are queued first, then the three matching partner stages when a
          // partner exists, all started by one call.
          queue3.offer(new AncPerformanceStage(perfSender, (byte) 0, (byte) 0));
          queue3.offer(new AncPerformanceStage(perfSender, (byte) 1, (byte) 1));
          queue3.offer(new AncPerformanceStage(perfSender, (byte) 1, (byte) 2));
          if (hasPartner3) {
            queue3.offer(new PartnerAncPerformanceStage(perfSender, (byte) 0, (byte) 0));
            queue3.offer(new PartnerAncPerformanceStage(perfSender, (byte) 1, (byte) 1));
            queue3.offer(new PartnerAncPerformanceStage(perfSender, (byte) 1, (byte) 2));
          }
          perfSender.startStages();
          logger5.d(logTag, "doGetFullAdaptiveAncPerformance-end");
          break;
        }
        // An out-of-range index, such as 7, produces the error "Unsupported ANC index = 7" and
        // sends nothing.
        String indexError = "Unsupported ANC index = " + ancIndex;
        logger5.d(logTag, "error = doGetFullAdaptiveAncPerformance: " + indexError);
        notifyError(request, indexError);
        break;
      case 33:
        logger5.d(logTag, "doGetWindInfo-begin");
        adaptiveEqCmdSender.stageQueue.offer(new EnvironmentQueryStage(adaptiveEqCmdSender, 1));
        adaptiveEqCmdSender.startStages();
        logger5.d(logTag, "doGetWindInfo-end");
        break;
      case 34:
        logger5.d(logTag, "doGetAudioFeatureCapability-begin");
        // Feature query selector 0 asks for audio capability, whereas case 7 uses selector 1 for
        // gestures.
        featureControl.stageQueue.offer(new FeatureQueryStage(featureControl, 0));
        featureControl.startStages();
        logger5.d(logTag, "doGetAudioFeatureCapability-end");
        break;
      case 35:
        logger5.d(logTag, "doGetLeAudioBisState-begin");
        // This case reads flow.isPartnerExisting rather than the partnerExisting field. With
        // either resulting role, AGENT or BOTH, a BisStateStage with selector 0 is queued.
        DeviceRole2 responseRole = flow.isPartnerExisting ? DeviceRole2.BOTH : DeviceRole2.AGENT;
        if (responseRole == DeviceRole2.PARTNER) {
          featureControl.stageQueue.offer(new PartnerBisStateStage(featureControl, 0));
        } else {
          featureControl.stageQueue.offer(new BisStateStage(featureControl, 0));
        }
        featureControl.startStages();
        logger5.d(logTag, "doGetLeAudioBisState-end");
        break;
      case 36:
        logger5.d(logTag, "doGetNvkey-begin");
        // Both extras are unboxed directly, so each must be present with the matching boxed type.
        boolean isLeftRole = (Boolean) request.extras.get("KEY_NVKEY_RESP_NVID_LEFT_ROLE");
        short nvKeyId = (Short) request.extras.get("KEY_NVKEY_RESP_NVID_ID");
        // The agent holds the requested side unless its right/left role matches the request.
        DeviceRole2 deviceRole = (isLeftRole != agentIsRight ? DeviceRole2.AGENT : DeviceRole2.PARTNER);
        if (deviceRole == DeviceRole2.AGENT) {
          // The agent is read through NvKeyReadStage with selector 0, and the partner through
          // DeviceQueryStage with the key ID and selector 1.
          featureControl.stageQueue.offer(new NvKeyReadStage(featureControl, nvKeyId, 0));
        } else {
          featureControl.stageQueue.offer(new DeviceQueryStage(featureControl, nvKeyId, 1));
        }
        featureControl.startStages();
        logger5.d(logTag, "doGetNvkey-end");
        break;
      case 37:
        logger5.d(logTag, "function = doGetWindDetectionStatus-begin");
        adaptiveEqCmdSender.stageQueue.offer(new WindDetectionStage(adaptiveEqCmdSender, 1));
        adaptiveEqCmdSender.startStages();
        logger5.d(logTag, "function = doGetWindDetectionStatus-end");
        break;
      case 38:
        logger5.d(logTag, "function = setDeviceName-begin");
        // The name is sent unless the device is earbuds with no partner. partnerExisting tells the
        // setter whether to include the partner.
        if (flow.deviceType != DeviceType.EARBUDS || partnerExisting) {
          String deviceName = (String) request.extras.get("DEVICE_NAME");
          cmdSender.setDeviceName(deviceName, partnerExisting);
        } else {
          notifyError(request, "Partner is not found.");
          logger5.d(logTag, "error = setDeviceName: Partner is not found.");
        }
        logger5.d(logTag, "function = setDeviceName-end");
        break;
      case 39:
        logger5.d(logTag, "function = doSetAncSettings-begin");
        // All five extras are unboxed without checks. The save flag and the ANC mode are stored in
        // ancSettings before any mapping happens.
        int passThruFilterVal = ((Integer) request.extras.get("ANC_PASSTHRU_FILTER")).intValue();
        double passThruGain = ((Double) request.extras.get("ANC_PASSTHRU_GAIN")).doubleValue();
        boolean isSave = (Boolean) request.extras.get("ANC_SAVE_OR_NOT");
        int ancFilterVal = ((Integer) request.extras.get("ANC_FILTER_MODE")).intValue();
        int syncModeId = ((Integer) request.extras.get("ANC_SYNC_MODE")).intValue();
        ancSettings.setSaveOrNot(isSave);
        ancSettings.setAncMode(ancFilterVal);
        // Both gains start from their stored values, and the mapping below replaces only one of
        // them with the requested gain.
        double currentAncGain = ancSettings.getAncGain();
        double currentPassthruGain = ancSettings.getPassthruGain();
        int passThruFilterId;
        // Map entries 2-5 apply the new gain as ANC gain, entries 6-14 as pass-through gain.
        switch (SwitchMaps.UI_ANC_FILTER[LorvevelAncSettings.UI_ANC_FILTER.values()[passThruFilterVal].ordinal()]) {
          case 2:
            passThruFilterId = 1;
            currentAncGain = passThruGain;
            break;
          case 3:
            passThruFilterId = 2;
            currentAncGain = passThruGain;
            break;
          case 4:
            passThruFilterId = 3;
            currentAncGain = passThruGain;
            break;
          case 5:
            passThruFilterId = 4;
            currentAncGain = passThruGain;
            break;
          case 6:
            passThruFilterId = 5;
            currentPassthruGain = passThruGain;
            break;
          case 7:
            passThruFilterId = 6;
            currentPassthruGain = passThruGain;
            break;
          case 8:
            passThruFilterId = 7;
            currentPassthruGain = passThruGain;
            break;
          case 9:
            passThruFilterId = 9;
            currentPassthruGain = passThruGain;
            break;
          case 10:
            passThruFilterId = 10;
            currentPassthruGain = passThruGain;
            break;
          case 11:
            passThruFilterId = 11;
            currentPassthruGain = passThruGain;
            break;
          case 12:
            passThruFilterId = 12;
            currentPassthruGain = passThruGain;
            break;
          case 13:
            passThruFilterId = 13;
            currentPassthruGain = passThruGain;
            break;
          case 14:
            passThruFilterId = 14;
            currentPassthruGain = passThruGain;
            break;
          default:
            passThruFilterId = 0;
            break;
        }
        // Both gains are written back even though only one changed, and the raw gain and filter
        // are stored next to the mapped values.
        ancSettings.setAncGain(currentAncGain);
        ancSettings.setPassthruGain(currentPassthruGain);
        ancSettings.setAncPassthruFilter(passThruFilterId);
        ancSettings.setGain(passThruGain);
        ancSettings.setFilter(passThruFilterVal);
        // The byte cast keeps the low 8 bits of the sync mode, so -1 is sent as 0xFF.
        byte syncMode = (byte) syncModeId;
        if (syncModeId == -1) {
          syncMode = (byte) -1;
        }
        // Filter ID 0 only turns ANC off: nothing is read or written to NV, and the end log line
        // is skipped.
        if (passThruFilterId == 0) {
          cmdSender.setAncOff(syncMode);
        } else {
          // When saving, the NV read stage is queued on the settings manager before the filter
          // stage is queued on the MMI manager.
          if (isSave) {
            logger5.d(logTag, "function = readAncNV");
            ancControl.stageQueue.offer(new ReadAncNvStage(ancControl));
            ancControl.startStages();
          }
          cmdSender.stageQueue.offer(new SetAncFilterStage(cmdSender, (byte) passThruFilterId, (byte) ancFilterVal, syncMode));
          cmdSender.startStages();
          // The gain is scaled by 100 and truncated, so 2.5 becomes 250. The short cast wraps
          // anything beyond the short range.
          cmdSender.setAncGain((short) ((int) (passThruGain * 100d)), syncMode, false);
          if (isSave) {
            logger5.d(logTag, "function = saveAncSettingToNv");
            // Layout: [0] enabled, [1] filter, [4-5] ANC gain, [6-7] pass-through gain, [8-11] ANC mode.
            byte[] nvData = new byte[12];
            // The record is built from ancSettings after the updates above. Bytes 2 and 3 are left
            // at zero, and a gain of 1.25 is stored as the short 125.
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
            byte[] ancGainData = AncDataCodec.shortToBytes((short) ((int) (savedAncGain * 100d)));
            nvData[4] = ancGainData[0];
            nvData[5] = ancGainData[1];
            byte[] passThruGainData = AncDataCodec.shortToBytes((short) ((int) (savedPassthruGain * 100d)));
            nvData[6] = passThruGainData[0];
            nvData[7] = passThruGainData[1];
            byte[] ancModeData = AncDataCodec.intToBytes(ancFilterMode);
            nvData[8] = ancModeData[0];
            nvData[9] = ancModeData[1];
            nvData[10] = ancModeData[2];
            nvData[11] = ancModeData[3];
            // The 12-byte record goes to NV key 0xE1E0, with partnerExisting controlling whether
            // the partner is written as well.
            cmdSender.writeNvKey(0xE1E0, partnerExisting, nvData);
          }
          logger5.d(logTag, "function = doSetAncSettings-end");
        }
        break;
      case 40:
        logger5.d(logTag, "function = doSetAutoPlayPauseStatus-begin");
        // Switch selector 1 carries the auto play/pause on/off flag.
        boolean isEnabled = (Boolean) request.extras.get("AUTO_PAUSE_ONOFF");
        ancControl.stageQueue.offer(new SetSwitchStage(ancControl, isEnabled, 1));
        ancControl.startStages();
        logger5.d(logTag, "function = doSetAutoPlayPauseStatus-end");
        break;
      case 41:
        logger5.d(logTag, "function = doSetAutoPowerOffStatus-begin");
        // The interval is multiplied by 60, so 5 becomes 300. Only a positive result enables auto
        // power-off; 0 disables it and is sent along as the value.
        int offInterval = ((Integer) request.extras.get("AUTO_POWER_OFF_INTERVAL")).intValue() * 60;
        ancControl.stageQueue.offer(new SetAutoPowerOffStage(ancControl, offInterval > 0, offInterval));
        ancControl.startStages();
        logger5.d(logTag, "function = doSetAutoPowerOffStatus-end");
        break;
      case 42:
        logger5.d(logTag, "function = doSetMultiAiStatus-begin");
        // The index is stored before the partner check, so a rejected request still updates
        // mixState.
        mixState = (Integer) request.extras.get("MULTIAI");
        logger5.d(logTag, "variable = Ai index: " + mixState);
        if (flow.deviceType != DeviceType.EARBUDS || partnerExisting) {
          // Earbuds without a partner are rejected; any other combination sends the setter with
          // the index cast to a byte.
          aiStatusPending = false;
          cmdSender.setMultiAiStatus(partnerExisting, (byte) mixState);
          logger5.d(logTag, "function = doSetMultiAiStatus-end");
          break;
        }
        notifyError(request, "Partner is not found.");
        logger5.d(logTag, "error = doSetMultiAiStatus: Partner is not found.");
        logger5.d(logTag, "function = doSetMultiAiStatus-end");
        break;
      case 43:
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
        // Behavior 1 gives (0,1), 2 gives (1,0) and 3 gives (1,1) for the two stage flags; any
        // other value leaves both at 0.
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
        // Worked example: channel 1 with behavior 3 queues SetFindMyBudsStage(1, 1, 1). The cached
        // behavior and scanMode reported by case 6 are not touched here.
        cmdSender.stageQueue.offer(new SetFindMyBudsStage(cmdSender, selectId3, selectId4, channelId));
        cmdSender.startStages();
        logger5.d(logTag, "function = doSetFindMyBuds-end");
        break;
      case 44:
        logger5.d(logTag, "function = doSetGestureStatus-begin");
        // The list is cast without checks and must hold LorvevelGestureSettings entries.
        List<LorvevelGestureSettings> gestureList = (List) request.extras.get("GESTURELIST");
        logger5.d(logTag, "variable = From API: gesture info: " + formatGestureActions(convertGestureSettings(gestureList)));
        logger5.d(logTag, "variable = Got Before: gesture info: " + formatGestureActions(GestureConfig.storedGestures));
        // The request's gestures become currentGestures first. Stored entries are appended to them
        // below, so requested entries take priority.
        GestureConfig.currentGestures = convertGestureSettings(gestureList);
        if (!partnerExisting) {
          // Gesture IDs of the partner's side have odd parity when the agent is right, even otherwise.
          boolean foundPartnerGesture = false;
          // If any requested ID falls on the partner's parity while no partner exists, the whole
          // request is rejected and currentGestures keeps the converted list.
          for (int i = 0; i < GestureConfig.currentGestures.size(); i++) {
            if (agentIsRight) {
              if (GestureConfig.currentGestures.get(i).gestureId % 2 == 1) {
                foundPartnerGesture = true;
                break;
              }
            } else if (GestureConfig.currentGestures.get(i).gestureId % 2 == 0) {
              foundPartnerGesture = true;
              break;
            }
          }
          if (foundPartnerGesture) {
            logger5.d(logTag, "error = SetGestureStatus: SetGestureInfo to partner; but partner does not exist.");
            notifyError(request, "SetGestureInfo to partner; but partner does not exist.");
            break;
          }
        }
        // Keep every stored gesture that the request does not replace.
        for (int i = 0; i < GestureConfig.storedGestures.size(); i++) {
          // Worked example: stored IDs {1,2,3} and requested ID {2} leave currentGestures as the
          // converted 2 followed by stored 1 and 3.
          boolean foundMissingGesture = true;
          for (int ii = 0; ii < gestureList.size(); ii++) {
            if (((LorvevelGestureSettings) gestureList.get(ii)).getGestureId() == GestureConfig.storedGestures.get(i).gestureId) {
              foundMissingGesture = false;
              break;
            }
          }
          if (foundMissingGesture) {
            GestureEntry temp = (GestureEntry) GestureConfig.storedGestures.get(i);
            GestureConfig.currentGestures.add(temp);
          }
        }
        logger5.d(logTag, "variable = To set after Combined: gesture info: " + formatGestureActions(GestureConfig.currentGestures));
        logger5.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
        // Called only after currentGestures holds the final merged list, with the partner flag
        // deciding whether the partner is included.
        featureControl.setGestureInfo(partnerExisting);
        logger5.d(logTag, "function = doSetGestureStatus-end");
        break;
      case 45:
        logger5.d(logTag, "function = doResetGestureStatus-begin");
        // Reset 255 empties currentGestures. Any other value keeps a filtered copy of
        // storedGestures.
        int resetGestureId = ((Integer) request.extras.get("RESET_GESTURE")).intValue();
        if (resetGestureId == 255) {
          GestureConfig.currentGestures.clear();
        } else {
          logger5.d(logTag, "variable = mIsAgentRight: " + agentIsRight);
          // Without a partner, 253 is rejected when the agent is right and 254 when it is left,
          // matching the parity rule used in case 44.
          if ((partnerExisting || !agentIsRight || resetGestureId != 253) && (partnerExisting || agentIsRight || resetGestureId != 254)) {
            // 254 drops even IDs, and every other value drops odd IDs. For example, stored
            // {1,2,3,4} reset with 254 keeps {1,3}.
            boolean isOdd = resetGestureId == 254;
            logger5.d(logTag, "variable = Reset gesture ID: " + resetGestureId);
            logger5.d(logTag, "variable = Got Before: gesture info: " + formatGestureActions(GestureConfig.storedGestures));
            // A new list is built, so storedGestures is left unchanged for later merges.
            ArrayList<GestureEntry> newGestures = new ArrayList<>();
            for (int i3 = 0; i3 < GestureConfig.storedGestures.size(); i3++) {
              if (GestureConfig.storedGestures.get(i3).gestureId % 2 != (isOdd ? 0 : 1)) {
                newGestures.add((GestureEntry) GestureConfig.storedGestures.get(i3));
              }
            }
            GestureConfig.currentGestures = newGestures;
          } else {
            logger5.d(logTag, "error = flowObj: ResetGestureInfo to partner; but partner does not exist.");
            notifyError(request, "ResetGestureInfo to partner; but partner does not exist.");
            break;
          }
        }
        logger5.d(logTag, "variable = To set after Combined: gesture info: " + formatGestureActions(GestureConfig.currentGestures));
        logger5.d(logTag, "variable = mIsPartnerExisting: " + partnerExisting);
        featureControl.setGestureInfo(partnerExisting);
        logger5.d(logTag, "function = doResetGestureStatus-end");
        break;
      case 47:
        // Cases 47 to 74 delegate to one method each. Cases 56, 67 and 68 take no request.
        execFlowCase47(request);
        break;
      case 48:
        execFlowCase48(request);
        break;
      case 49:
        execFlowCase49(request);
        break;
      case 50:
        execFlowCase50(request);
        break;
      case 51:
        execFlowCase51(request);
        break;
      case 52:
        execFlowCase52(request);
        break;
      case 53:
        execFlowCase53(request);
        break;
      case 54:
        execFlowCase54(request);
        break;
      case 55:
        execFlowCase55(request);
        break;
      case 56:
        execFlowCase56();
        break;
      case 57:
        execFlowCase57(request);
        break;
      case 58:
        execFlowCase58(request);
        break;
      case 59:
        execFlowCase59(request);
        break;
      case 60:
        execFlowCase60(request);
        break;
      case 61:
        execFlowCase61(request);
        break;
      case 62:
        execFlowCase62(request);
        break;
      case 63:
        execFlowCase63(request);
        break;
      case 64:
        execFlowCase64(request);
        break;
      case 65:
        execFlowCase65(request);
        break;
      case 66:
        execFlowCase66(request);
        break;
      case 67:
        execFlowCase67();
        break;
      case 68:
        execFlowCase68();
        break;
      case 69:
        execFlowCase69(request);
        break;
      case 70:
        execFlowCase70(request);
        break;
      case 71:
        execFlowCase71(request);
        break;
      case 72:
        execFlowCase72(request);
        break;
      case 73:
        execFlowCase73(request);
        break;
      case 74:
        execFlowCase74(request);
        break;
      default:
        break;
    }
    // Reached for every command, so the return value never signals failure.
    return true;
  }
}
