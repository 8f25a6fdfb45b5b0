// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the device control. Each call
// queues a request; the result reaches the listener (and the global listeners) later.
package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelNvkeyInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;

import java.util.List;

public interface LorvevelDeviceControl extends LorvevelBaseControl {
    void getAdaptiveEqDetectionRuntimeStatus(LorvevelDeviceListener listener);
    void getAdaptiveEqDetectionStatus(LorvevelDeviceListener listener);
    void getAdaptiveEqInfo(LorvevelDeviceListener listener);
    void getAdaptiveEqOutOfEarDetectionStatus(LorvevelDeviceListener listener);
    void getAdaptiveEqSuspendUpdateStatus(LorvevelDeviceListener listener);
    void getAdvancedPassthroughStatus(LorvevelDeviceListener listener);
    void getAncSetting(LorvevelDeviceListener listener);
    void getAudioFeatureCapability(LorvevelDeviceListener listener);
    void getAutoPlayPauseStatus(LorvevelDeviceListener listener);
    void getAutoPowerOffStatus(LorvevelDeviceListener listener);
    void getBatteryInfo(LorvevelDeviceListener listener);
    void getDeviceInfo(LorvevelDeviceListener listener);
    void getDynamicLRStatus(LorvevelDeviceListener listener);
    void getEarCanalCompensationStatus(LorvevelDeviceListener listener);
    void getEnvironmentDetectionInfo(LorvevelDeviceListener listener);
    void getEnvironmentDetectionStatus(LorvevelDeviceListener listener);
    void getFindMyBuds(LorvevelDeviceListener listener);
    void getFullAdaptiveAncPerformance(int performanceIndex, LorvevelDeviceListener listener);
    void getFullAdaptiveAncStatus(LorvevelDeviceListener listener);
    void getGameChatMixRatio(LorvevelDeviceListener listener);
    void getGameMicVolume(LorvevelDeviceListener listener);
    void getGestureStatus(int gestureId, LorvevelDeviceListener listener);
    void getLeAudioBisState(LorvevelDeviceListener listener);
    void getLinkHistory(LorvevelDeviceListener listener);
    void getMultiAIStatus(LorvevelDeviceListener listener);
    void getNvkeyInfo(boolean checkList, short keyNum, LorvevelDeviceListener listener);
    void getPairingModeState(LorvevelDeviceListener listener);
    void getRunningOTAInfo(LorvevelDeviceListener listener);
    void getSealingStatus(LorvevelDeviceListener listener);
    void getSealingStatusWithMusic(String oggFilePath, LorvevelDeviceListener listener);
    void getShareModeState(LorvevelDeviceListener listener);
    void getSidetoneState(LorvevelDeviceListener listener);
    void getSmartSwitchStatus(LorvevelDeviceListener listener);
    void getTouchStatus(LorvevelDeviceListener listener);
    void getTwsConnectStatus(LorvevelDeviceListener listener);
    void getWindDetectionStatus(LorvevelDeviceListener listener);
    void getWindInfo(LorvevelDeviceListener listener);
    void playLeAudioBisSubGroup(LorvevelLeAudioSubGroup subGroup, LorvevelDeviceListener listener);
    void resetGestureStatus(int gestureId, LorvevelDeviceListener listener);
    void resetLeAudioBis(LorvevelDeviceListener listener);
    void restoreAncUserTriggerCoef(LorvevelDeviceListener listener);
    void resumeDsp(boolean isResume, LorvevelDeviceListener listener);
    void scanLeAudioBroadcastSource(int maxResults, LorvevelDeviceListener listener);
    void selectLeAudioBroadcastSource(LorvevelLeAudioBroadcastSource source, LorvevelDeviceListener listener);
    void sendCustomCommand(LorvevelCmdSettings cmdSettings, LorvevelDeviceListener listener);
    void setAdaptiveEqDetectionStatus(int status, LorvevelDeviceListener listener);
    void setAdaptiveEqOutOfEarDetectionStatus(int status, LorvevelDeviceListener listener);
    void setAdaptiveEqSuspendedUpdateStatus(int status, LorvevelDeviceListener listener);
    void setAdvancedPassthroughStatus(int status, LorvevelDeviceListener listener);
    void setAncSetting(LorvevelAncSettings settings, boolean saveOrNot, LorvevelDeviceListener listener);
    void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener);
    void setAutoPowerOffStatus(int minute, LorvevelDeviceListener listener);
    void setDeviceLink(byte[] deviceLink, int profileTypes, LorvevelDeviceListener listener);
    void setDeviceName(String deviceName, LorvevelDeviceListener listener);
    void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo info, LorvevelDeviceListener listener);
    void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener listener);
    void setFindMyBuds(int target, int action, LorvevelDeviceListener listener);
    void setFullAdaptiveAncStatus(int onOff, LorvevelFullAdaptiveAncInfo info, LorvevelDeviceListener listener);
    void setGameChatMixRatio(int mixRatio, LorvevelDeviceListener listener);
    void setGameMicVolume(int volume, LorvevelDeviceListener listener);
    void setGestureStatus(List<LorvevelGestureSettings> gestures, LorvevelDeviceListener listener);
    void setLeAudioBroadcastCode(byte[] broadcastCode, LorvevelDeviceListener listener);
    void setMultiAIStatus(int voiceAssistant, LorvevelDeviceListener listener);
    void setNvkeyInfo(LorvevelNvkeyInfo info, LorvevelDeviceListener listener);
    void setPairingModeState(int pairingMode, LorvevelDeviceListener listener);
    void setPureAncGain(double agentPureGain, LorvevelDeviceListener listener);
    void setShareMode(byte shareMode, LorvevelDeviceListener listener);
    void setSidetoneState(LorvevelSidetoneInfo state, LorvevelDeviceListener listener);
    void setSmartSwitchStatus(int onOffValue, LorvevelDeviceListener listener);
    void setTouchStatus(int touchInfo, LorvevelDeviceListener listener);
    void setWindDetectionStatus(int status, LorvevelDeviceListener listener);
    void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener);
    void stopAncUserTrigger(LorvevelDeviceListener listener);
    void stopLeAudioBis(LorvevelDeviceListener listener);
    void suspendDsp(boolean isSuspend, LorvevelDeviceListener listener);
    void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings coef, LorvevelDeviceListener listener);

    /** The MMI manager behind the control; each chip family's control returns its own manager type. */
    Object getLorvevelMmiMgr();
}
