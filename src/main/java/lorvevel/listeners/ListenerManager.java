/*
 * Fans device events out to every listener held in one concurrent map, and each instance serves
 * the listener family chosen by the kind given to its constructor. Each notify method reads the
 * map's values at call time, casts them to the interface for its kind and calls one callback on
 * each non-null value, in the map's iteration order. Arguments are passed on as is, reshaped (a
 * zero byte becomes true, a role becomes its id, enums become ordinals) or dropped. Some methods
 * ignore kind and always use one interface, so callers must only use methods whose interface
 * matches what was stored. Dispatch takes no lock; only clearing holds the instance lock.
 */
package lorvevel.listeners;

import com.lorvevel.liblogger.LorvevelLogger;

import anc.model.AdaptiveAncStatus;
import anc.model.AdaptiveCoefs;
import anc.model.EnvironmentInfo;
import app.fota.FotaExListener;
import app.fota2.FotaAction;
import app.fota2.FotaOpcode;
import app.fota2.FotaResult;
import app.fota2.FotaResultText;
import app.mmi.MmiListener;
import app.mmi3.StageCallback;
import bytes.ByteUtil;
import command.FotaCommand;
import command.FotaResultMessages;
import command.base.BaseCommand;
import device.DeviceRole2;
import fota.manager.FotaActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public final class ListenerManager {
    // Selects the listener type held in the map: 0 ANC, 1 FOTA, 3 MMI, anything else stage callbacks.
    public final int kind;
    /**
     * Shared logger from getInstance. The debug tag is chosen per method or per branch, not from
     * kind alone, so a method that ignores kind always logs under its own family's tag.
     */
    public final LorvevelLogger logger;
    /**
     * Raw map whose values are the listeners; no method here reads the keys. It is filled from
     * outside through this public field. ConcurrentHashMap lets the notify loops iterate while
     * other threads add or remove entries, with weakly consistent iteration: no
     * ConcurrentModificationException, and a listener added or removed during a dispatch may or
     * may not be called.
     */
    public final ConcurrentHashMap listeners;

    /**
     * kind is stored without a range check, so values such as 2 or -1 take the default branch of
     * every switch, that is, the stage-callback cast.
     */
    public ListenerManager(int i) {
        this.kind = i;
        this.logger = LorvevelLogger.getInstance();
        this.listeners = new ConcurrentHashMap<>();
    }

    /**
     * Kind 3 goes to the MMI callback and every other kind, including 0 and 1, to StageCallback.
     * The cast on the collection is unchecked; the enhanced for loop casts each element, so a map
     * holding another listener type throws ClassCastException at that element. Listeners iterated
     * before it have already been called.
     */
    public final void notifyAllEnabled(boolean z) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onEnabledChanged(z);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onEnabledChanged(z);
                    }
                }
                return;
        }
    }

    /**
     * The list argument is never read; only b reaches listeners, as onQueried for MMI or
     * onStatusByte otherwise. With an empty map the call does nothing.
     */
    public final void notifyListUpdate(byte b, ArrayList list) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onQueried(b);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onStatusByte(b);
                    }
                }
                return;
        }
    }

    /**
     * The short is passed unchanged, negative values included, to onTimeout for MMI or
     * onShortUpdate for stage callbacks.
     */
    public final void notifyShortValue(short s) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onTimeout(s);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onShortUpdate(s);
                    }
                }
                return;
        }
    }

    /**
     * All three values reach each listener in the order received; only the callback name differs
     * by kind.
     */
    public final void notifyStateWithFlag(byte b, boolean z, byte b2) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onConfigChanged(b, z, b2);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onTripleEvent(b, z, b2);
                    }
                }
                return;
        }
    }

    /**
     * Only the MMI branch formats b as hex and logs it, and it does so before the loop, so the
     * line appears even when no listener is registered. The stage branch logs nothing.
     */
    public final void notifyIrOnOff(byte b) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                String message = "notifyIrOnOff: " + ByteUtil.byteToHex(b);
                this.logger.d("LorvevelMmiListenerMgr", message);
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onFlagChanged(b);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onByteEvent(b);
                    }
                }
                return;
        }
    }

    /**
     * The same array reference goes to every listener and this method makes no copy, so a listener
     * that changes its contents changes what later listeners receive.
     */
    public final void notifyTypedData(byte b, byte[] bArr) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onDataReceived(b, bArr);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onDataPacket(b, bArr);
                    }
                }
                return;
        }
    }

    /**
     * Ignores kind and always casts to StageCallback, logging under the MMI tag. The hex log line
     * is written before dispatch, whether or not listeners exist.
     */
    public final void notifyPairingModeState(byte b) {
        String message = "notifyPairingModeState: state= " + ByteUtil.byteToHex(b);
        this.logger.d("LorvevelMmiListenerMgr", message);
        for (StageCallback stageCallback : (Collection<StageCallback>) this.listeners.values()) {
            if (stageCallback != null) {
                stageCallback.onByteUpdate(b);
            }
        }
    }

    /**
     * The boolean goes to onConnectionChanged for MMI or onStateChange otherwise, with no other
     * argument.
     */
    public final void notifyFlagChanged(boolean z) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onConnectionChanged(z);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onStateChange(z);
                    }
                }
                return;
        }
    }

    /**
     * b is not passed on; listeners get a no-argument onStarted (MMI) or onStageFinished (stage
     * callbacks).
     */
    public final void notifyTriggered(byte b) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onStarted();
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onStageFinished();
                    }
                }
                return;
        }
    }

    /**
     * Ignores kind and always casts to FotaExListener. The role argument is dropped and only i
     * reaches onStage.
     */
    public final void notifyIndexChanged(int i, DeviceRole2 deviceRole2) {
        for (FotaExListener fotaExListener : (Collection<FotaExListener>) this.listeners.values()) {
            if (fotaExListener != null) {
                fotaExListener.onStage(i);
            }
        }
    }

    /**
     * Same array reference for every listener and, unlike notifyCustomResponse, no hex log is
     * written on any branch.
     */
    public final void notifyBytes(byte[] bArr) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onRawData(bArr);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onBytesReceived(bArr);
                    }
                }
                return;
        }
    }

    /**
     * b2 is read as a status byte: zero becomes true and any other value, negative bytes included,
     * becomes false. For example (b=7, b2=0) calls onModeChanged(true, 7) and (b=7, b2=-1) calls
     * onModeChanged(false, 7); b itself always passes through unchanged.
     */
    public final void notifyActionDone(byte b, byte b2) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        if (b2 == (byte) 0) {
                            mmiListener.onModeChanged(true, b);
                        } else {
                            mmiListener.onModeChanged(false, b);
                        }
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        // Same zero-to-true rule as the MMI branch, applied to onFlagAndId.
                        if (b2 == (byte) 0) {
                            stageCallback.onFlagAndId(true, b);
                        } else {
                            stageCallback.onFlagAndId(false, b);
                        }
                    }
                }
                return;
        }
    }

    public final void notifyShortTrigger(short s) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onScheduleChanged(s);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onDone();
                    }
                }
                return;
        }
    }

    /**
     * Behaves exactly like notifyActionDone: same kind split, same zero-means-true mapping of b2
     * and the same callbacks.
     */
    public final void notifyStepDone(byte b, byte b2) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        if (b2 == (byte) 0) {
                            mmiListener.onModeChanged(true, b);
                        } else {
                            mmiListener.onModeChanged(false, b);
                        }
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        if (b2 == (byte) 0) {
                            stageCallback.onFlagAndId(true, b);
                        } else {
                            stageCallback.onFlagAndId(false, b);
                        }
                    }
                }
                return;
        }
    }

    /**
     * Ignores kind and always casts to MmiListener, applying the same rule: b2 of 0 gives
     * onModeChanged(true, b), anything else gives (false, b).
     */
    public final void notifyStepCompleted(byte b, byte b2) {
        for (MmiListener mmiListener : (Collection<MmiListener>) this.listeners.values()) {
            if (mmiListener != null) {
                if (b2 == (byte) 0) {
                    mmiListener.onModeChanged(true, b);
                } else {
                    mmiListener.onModeChanged(false, b);
                }
            }
        }
    }

    /**
     * Ignores kind and casts to StageCallback. The status is logged as hex before dispatch and
     * then passed unchanged to onModuleChanged.
     */
    public final void notifySetShareModeStatus(byte b) {
        String message = "notifySetShareModeStatus: status= " + ByteUtil.byteToHex(b);
        this.logger.d("LorvevelMmiListenerMgr", message);
        for (StageCallback stageCallback : (Collection<StageCallback>) this.listeners.values()) {
            if (stageCallback != null) {
                stageCallback.onModuleChanged(b);
            }
        }
    }

    /**
     * Both arms of each b2 test make the same no-argument call, so listeners receive onEnd (MMI)
     * or onStageStarted (others) whatever b2 is, and b is never passed on.
     */
    public final void notifyResult(byte b, byte b2) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        if (b2 == (byte) 0) {
                            mmiListener.onEnd();
                        } else {
                            mmiListener.onEnd();
                        }
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        if (b2 == (byte) 0) {
                            stageCallback.onStageStarted();
                        } else {
                            stageCallback.onStageStarted();
                        }
                    }
                }
                return;
        }
    }

    /**
     * Ignores kind and casts to StageCallback. The state is logged as hex first, then given to
     * onModuleStatus.
     */
    public final void notifyShareModeState(byte b) {
        String message = "notifyShareModeState: state= " + ByteUtil.byteToHex(b);
        this.logger.d("LorvevelMmiListenerMgr", message);
        for (StageCallback stageCallback : (Collection<StageCallback>) this.listeners.values()) {
            if (stageCallback != null) {
                stageCallback.onModuleStatus(b);
            }
        }
    }

    /**
     * Ignores kind and casts to FotaActionListener. String concatenation logs a null action as
     * "null" instead of throwing, and the action object itself reaches each listener.
     */
    public final void notifySingleAction(FotaAction fotaAction) {
        String message = "notifySingleAction: " + fotaAction;
        this.logger.d("Airoha1562FotaListenerMgr", message);
        for (FotaActionListener fotaActionListener : (Collection<FotaActionListener>) this.listeners.values()) {
            if (fotaActionListener != null) {
                fotaActionListener.onSingleAction(fotaAction);
            }
        }
        // The static flag is cleared only after every listener has returned, so callbacks still
        // see it as it was on entry. If a listener throws, the loop ends early and the flag stays
        // set. Testing before writing leaves an already false flag untouched.
        if (BaseCommand.singleActionPending) {
            BaseCommand.singleActionPending = false;
        }
    }

    /**
     * Ignores kind and casts to FotaExListener. It logs a fixed text and then calls the
     * no-argument onStarted on each listener.
     */
    public final void notifyTransferCompleted() {
        this.logger.d("LorvevelFotaExListenerMgr", "TransferCompleted");
        for (FotaExListener fotaExListener : (Collection<FotaExListener>) this.listeners.values()) {
            if (fotaExListener != null) {
                fotaExListener.onStarted();
            }
        }
    }

    /**
     * Three-way split: 0 to onValueChanged, 3 to onResult, any other kind, 1 included, to
     * onValueUpdate. obj is passed untyped and this method never checks it against i.
     */
    public final void notifyData(int i, Object obj) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 0:
                for (AncCallback ancCallback : (Collection<AncCallback>) concurrentHashMap.values()) {
                    if (ancCallback != null) {
                        ancCallback.onValueChanged(i, obj);
                    }
                }
                return;
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onResult(i, obj);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onValueUpdate(i, obj);
                    }
                }
                return;
        }
    }

    /**
     * The pair keeps its order in every branch; for example (3, 10) reaches MMI listeners as
     * onProgress(3, 10).
     */
    public final void notifyIntValues(int i, int i2) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 0:
                for (AncCallback ancCallback : (Collection<AncCallback>) concurrentHashMap.values()) {
                    if (ancCallback != null) {
                        ancCallback.onIntPair(i, i2);
                    }
                }
                return;
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onProgress(i, i2);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onIntPair(i, i2);
                    }
                }
                return;
        }
    }

    /**
     * Ignores kind and casts to AncCallback. The fixed log text omits b and b2, which go unchanged
     * to onSettingChanged.
     */
    public final void notifyWindDetectionStatus(byte b, byte b2) {
        this.logger.d("LorvevelAncListenerMgr", "notifyWindDetectionStatus");
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onSettingChanged(b, b2);
            }
        }
    }

    /**
     * Ignores kind and casts to FotaActionListener. It passes the role object itself, whereas
     * notifyPropertyChanged and notifyRoleString pass only its id.
     */
    public final void notifyStringEvent(DeviceRole2 deviceRole2, String str) {
        for (FotaActionListener fotaActionListener : (Collection<FotaActionListener>) this.listeners.values()) {
            if (fotaActionListener != null) {
                fotaActionListener.onRoleMessage(deviceRole2, str);
            }
        }
    }

    /**
     * Each family has its own onResponseTimeout; kind 1 lands in the stage-callback branch.
     */
    public final void notifyResponseTimeout() {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 0:
                for (AncCallback ancCallback : (Collection<AncCallback>) concurrentHashMap.values()) {
                    if (ancCallback != null) {
                        ancCallback.onResponseTimeout();
                    }
                }
                return;
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onResponseTimeout();
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onResponseTimeout();
                    }
                }
                return;
        }
    }

    /**
     * Only kinds 0 and 3 log, each under its family tag; the default branch dispatches silently. A
     * null str is logged as "null" and still passed to listeners.
     */
    public final void notifyStopped(String str) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 0:
                this.logger.d("LorvevelAncListenerMgr", "onStopped: " + str);
                for (AncCallback ancCallback : (Collection<AncCallback>) concurrentHashMap.values()) {
                    if (ancCallback != null) {
                        ancCallback.onStopped(str);
                    }
                }
                return;
            case 3:
                this.logger.d("LorvevelMmiListenerMgr", "onStopped: " + str);
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onStopped(str);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onStopped(str);
                    }
                }
                return;
        }
    }

    /**
     * The lock is on this manager, but no notify method takes it, so a clear can overlap a running
     * dispatch. Because iteration is weakly consistent, that dispatch may still call listeners
     * already removed. The lock only orders clears against other code that synchronizes on this
     * instance. Kind 1 logs once, after clearing; the other branches log before and after.
     */
    public final void clearListeners() {
        switch (this.kind) {
            case 0:
                this.logger.d("LorvevelAncListenerMgr", "clearListener");
                synchronized (this) {
                    this.listeners.clear();
                    this.logger.d("LorvevelAncListenerMgr", "cleared");
                }
                return;
            case 1:
                synchronized (this) {
                    this.listeners.clear();
                    this.logger.d("LorvevelFotaExListenerMgr", "ListenerMap: cleared");
                }
                return;
            default:
                this.logger.d("LorvevelMmiListenerMgr", "clearListener");
                synchronized (this) {
                    this.listeners.clear();
                    this.logger.d("LorvevelMmiListenerMgr", "cleared");
                }
                return;
        }
    }

    /**
     * Ignores kind and casts to AncCallback, forwarding both bytes in order to onParamUpdated
     * after a fixed log line.
     */
    public final void notifyAdaptiveEqDetectionStatus(byte b, byte b2) {
        this.logger.d("LorvevelAncListenerMgr", "notifyAdaptiveEqDetectionStatus");
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onParamUpdated(b, b2);
            }
        }
    }

    /**
     * Ignores kind. The role and the index byte reach onDeviceEvent unchanged; the log does not
     * include them.
     */
    public final void notifyAdaptiveEqIndex(DeviceRole2 deviceRole2, byte b) {
        this.logger.d("LorvevelAncListenerMgr", "notifyAdaptiveEqIndex");
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onDeviceEvent(deviceRole2, b);
            }
        }
    }

    /**
     * Ignores kind and passes the role and status byte to onDeviceFlag.
     */
    public final void notifyAdaptiveEqOutOfEarDetectionStatus(DeviceRole2 deviceRole2, byte b) {
        this.logger.d("LorvevelAncListenerMgr", "notifyAdaptiveEqOutOfEarDetectionStatus");
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onDeviceFlag(deviceRole2, b);
            }
        }
    }

    /**
     * Ignores kind and passes both bytes in order to onModeChanged on the ANC interface.
     */
    public final void notifyAdaptiveEqStatus(byte b, byte b2) {
        this.logger.d("LorvevelAncListenerMgr", "notifyAdaptiveEqStatus");
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onModeChanged(b, b2);
            }
        }
    }

    /**
     * Ignores kind and passes both bytes to onStatusChanged after a fixed log line.
     */
    public final void notifyAdaptiveEqSuspendUpdateStatus(byte b, byte b2) {
        this.logger.d("LorvevelAncListenerMgr", "notifyAdaptiveEqSuspendUpdateStatus");
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onStatusChanged(b, b2);
            }
        }
    }

    /**
     * The only switch here with four targets: 1 to FotaExListener.onEnabledChanged, 3 to
     * onAudioEnabled, and 0 or any other kind to StageCallback.onEnabledChanged.
     */
    public final void notifyEnabledChanged(boolean z) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 1:
                for (FotaExListener fotaExListener : (Collection<FotaExListener>) concurrentHashMap.values()) {
                    if (fotaExListener != null) {
                        fotaExListener.onEnabledChanged(z);
                    }
                }
                return;
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onAudioEnabled(z);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onEnabledChanged(z);
                    }
                }
                return;
        }
    }

    /**
     * b and s pass unchanged: onLevelChanged for kind 0, onParamSet for 3, onIdAndCode otherwise.
     */
    public final void notifyValueWithId(byte b, short s) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 0:
                for (AncCallback ancCallback : (Collection<AncCallback>) concurrentHashMap.values()) {
                    if (ancCallback != null) {
                        ancCallback.onLevelChanged(b, s);
                    }
                }
                return;
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onParamSet(b, s);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onIdAndCode(b, s);
                    }
                }
                return;
        }
    }

    /**
     * b is not passed on; listeners get onIdle (MMI) or onReset (stage callbacks).
     */
    public final void notifyActive(byte b) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onIdle();
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onReset();
                    }
                }
                return;
        }
    }

    /**
     * b is dropped in every branch; each family receives its own no-argument success callback.
     */
    public final void notifyCommandDone(byte b) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 0:
                for (AncCallback ancCallback : (Collection<AncCallback>) concurrentHashMap.values()) {
                    if (ancCallback != null) {
                        ancCallback.onResponseSuccess();
                    }
                }
                return;
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onReady();
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onComplete();
                    }
                }
                return;
        }
    }

    /**
     * Builds the text from the result with FotaResultText.describe and delegates, so log and
     * dispatch match the explicit-text variant.
     */
    public final void notifyAppListenerError(FotaOpcode fotaOpcode, FotaResult fotaResult) {
        notifyAppListenerErrorWithText(fotaOpcode, fotaResult, FotaResultText.describe(fotaResult));
    }

    /**
     * Ignores kind and casts to FotaActionListener. The text is only logged; listeners receive the
     * two enum ordinals, which follow declaration order (the first constant is 0), so adding or
     * reordering constants changes the numbers listeners see. ordinal() is called inside the loop,
     * so a null enum throws only once a listener exists.
     */
    public final void notifyAppListenerErrorWithText(FotaOpcode fotaOpcode, FotaResult fotaResult, String str) {
        String message = AncLogHelper.concatStrings("notifyAppListenerError: ", str);
        this.logger.d("Airoha1562FotaListenerMgr", message);
        for (FotaActionListener fotaActionListener : (Collection<FotaActionListener>) this.listeners.values()) {
            if (fotaActionListener != null) {
                fotaActionListener.onError(fotaOpcode.ordinal(), fotaResult.ordinal());
            }
        }
    }

    /**
     * Ignores kind and casts to FotaExListener. Each listener gets the no-argument onFailed, and
     * nothing is logged.
     */
    public final void notifyFotaDone() {
        for (FotaExListener fotaExListener : (Collection<FotaExListener>) this.listeners.values()) {
            if (fotaExListener != null) {
                fotaExListener.onFailed();
            }
        }
    }

    /**
     * str reaches each family's OnRespSuccess unchanged; kind 1 uses the stage-callback branch.
     */
    public final void notifyResponseSuccess(String str) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 0:
                for (AncCallback ancCallback : (Collection<AncCallback>) concurrentHashMap.values()) {
                    if (ancCallback != null) {
                        ancCallback.OnRespSuccess(str);
                    }
                }
                return;
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.OnRespSuccess(str);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.OnRespSuccess(str);
                    }
                }
                return;
        }
    }

    /**
     * Both bytes keep their order: onPairResult for MMI, onPairStatus otherwise.
     */
    public final void notifyPairStatus(byte b, byte b2) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onPairResult(b, b2);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onPairStatus(b, b2);
                    }
                }
                return;
        }
    }

    /**
     * Ignores kind and casts to FotaActionListener. Neither argument is passed on; each listener
     * gets only onComplete.
     */
    public final void notifyFinished(byte b, int i) {
        for (FotaActionListener fotaActionListener : (Collection<FotaActionListener>) this.listeners.values()) {
            if (fotaActionListener != null) {
                fotaActionListener.onComplete();
            }
        }
    }

    /**
     * On the MMI branch the whole array is hex-formatted for the log before dispatch, even with no
     * listeners, so the work grows with the array length. The stage branch skips the log.
     */
    public final void notifyCustomResponse(byte[] bArr) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                String message = "notifyCustomResp: " + ByteUtil.toHexString("", bArr);
                this.logger.d("LorvevelMmiListenerMgr", message);
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onBytes(bArr);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onBytesUpdate(bArr);
                    }
                }
                return;
        }
    }

    /**
     * All three arguments pass in order; only the callback name differs by kind.
     */
    public final void notifyNamedState(byte b, boolean z, String str) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onNamed(b, z, str);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onNamedFlag(b, z, str);
                    }
                }
                return;
        }
    }

    /**
     * Ignores kind and casts to AncCallback; the same info reference goes to every listener.
     */
    public final void notifyEnvironmentDetectionInfo(EnvironmentInfo environmentInfo) {
        this.logger.d("LorvevelAncListenerMgr", "notifyEnvironmentDetectionInfo");
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onInfoUpdated(environmentInfo);
            }
        }
    }

    /**
     * The outcome of a user-triggered ANC calibration; every listener gets the same object.
     */
    public final void notifyUserTriggerResult(AdaptiveCoefs adaptiveCoefs) {
        // The result field is read for the log before the loop, so a null argument throws
        // NullPointerException before any listener is called.
        this.logger.d("LorvevelAncListenerMgr", "notifyUserTriggerResult: result = " + adaptiveCoefs.result);
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onPartnerChanged(adaptiveCoefs);
            }
        }
    }

    /**
     * Ignores kind and passes both bytes in order to onFlagUpdated.
     */
    public final void notifyEnvironmentDetectionStatus(byte b, byte b2) {
        this.logger.d("LorvevelAncListenerMgr", "notifyEnvironmentDetectionStatus");
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onFlagUpdated(b, b2);
            }
        }
    }

    /**
     * This FotaResult is the one in the command package, not the one imported from app.fota2.
     * Listeners receive onProgress with FotaCommand.Unknown's ordinal first and the error's
     * ordinal second; if Unknown were the fourth constant, the first int would be 3. The describe
     * text appears only in the log.
     */
    public final void notifyError(command.FotaResult fotaErrorCode) {
        String message = "notifyError: ".concat(FotaResultMessages.describe(fotaErrorCode));
        this.logger.d("LorvevelFotaExListenerMgr", message);
        for (FotaExListener fotaExListener : (Collection<FotaExListener>) this.listeners.values()) {
            if (fotaExListener != null) {
                fotaExListener.onProgress(FotaCommand.Unknown.ordinal(), fotaErrorCode.ordinal());
            }
        }
    }

    /**
     * Ignores kind; the role, the byte and the same array reference reach onDeviceData unchanged.
     */
    public final void notifyFullAdaptiveAncPerformanceData(DeviceRole2 deviceRole2, byte b, byte[] bArr) {
        this.logger.d("LorvevelAncListenerMgr", "notifyFullAdaptiveAncPerformanceData");
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onDeviceData(deviceRole2, b, bArr);
            }
        }
    }

    /**
     * Ignores kind and passes the byte and the status object unchanged to onFeatureUpdated.
     */
    public final void notifyFullAdaptiveAncStatus(byte b, AdaptiveAncStatus adaptiveAncStatus) {
        this.logger.d("LorvevelAncListenerMgr", "notifyFullAdaptiveAncStatus");
        for (AncCallback ancCallback : (Collection<AncCallback>) this.listeners.values()) {
            if (ancCallback != null) {
                ancCallback.onFeatureUpdated(b, adaptiveAncStatus);
            }
        }
    }

    /**
     * The role is reduced to getId() inside the loop, once per listener. With no listeners a null
     * role is never touched. With listeners, the first call throws NullPointerException before
     * that listener is notified.
     */
    public final void notifyPropertyChanged(DeviceRole2 deviceRole2, String str, String str2) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onInfo(deviceRole2.getId(), str, str2);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onNamedEvent(deviceRole2.getId(), str, str2);
                    }
                }
                return;
        }
    }

    /**
     * Same per-listener getId() call as notifyPropertyChanged, so a null role fails only when a
     * listener is registered; str passes unchanged.
     */
    public final void notifyRoleString(DeviceRole2 deviceRole2, String str) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onDeviceName(deviceRole2.getId(), str);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onDeviceName(deviceRole2.getId(), str);
                    }
                }
                return;
        }
    }

    /**
     * b goes to onModuleAttached for MMI or to onQuery for every other kind.
     */
    public final void notifyStatus(byte b) {
        ConcurrentHashMap concurrentHashMap = this.listeners;
        switch (this.kind) {
            case 3:
                for (MmiListener mmiListener : (Collection<MmiListener>) concurrentHashMap.values()) {
                    if (mmiListener != null) {
                        mmiListener.onModuleAttached(b);
                    }
                }
                return;
            default:
                for (StageCallback stageCallback : (Collection<StageCallback>) concurrentHashMap.values()) {
                    if (stageCallback != null) {
                        stageCallback.onQuery(b);
                    }
                }
                return;
        }
    }
}
