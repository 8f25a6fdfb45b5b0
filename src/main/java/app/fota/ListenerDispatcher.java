package app.fota;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.listeners.AncLogHelper;

import app.fota2.FotaOpcode;
import app.fota2.FotaResultText;

import bytes.ByteUtil;

import command.FotaCommand;
import command.FotaResult;
import command.FotaResultMessages;

import device.DeviceRole2;

import fota.manager.FotaExListener;

import mmi.MmiListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends each event to every registered listener. Which interface the map's values must implement
 * depends on type and on the method: switching methods pick the cast from type, while the others
 * always cast to one fixed interface. A value of the wrong interface throws ClassCastException at
 * the cast. That ends the loop, so later listeners are not called.
 */
public final class ListenerDispatcher {
    /**
     * Read only through values(), which is weakly consistent. A listener added or removed during a
     * notify loop may or may not be called, and no ConcurrentModificationException is thrown. Keys
     * are never read here.
     */
    public final ConcurrentHashMap<Object, Object> listeners;
    public final LorvevelLogger lorvevelLogger;
    // Selects which listener interface the registered listeners implement
    public final int type;

    /**
     * type is fixed for the object's life. Whatever its value, the logger comes from
     * LorvevelLogger.getInstance and the map starts empty.
     */
    public ListenerDispatcher(int type) {
        this.type = type;
        this.lorvevelLogger = (type != 1)?(type != 2)?(type != 3) ? LorvevelLogger.getInstance():LorvevelLogger.getInstance():LorvevelLogger.getInstance():LorvevelLogger.getInstance();
        listeners = (type != 1)?(type != 2)?(type != 3) ? new ConcurrentHashMap<Object, Object>():new ConcurrentHashMap<Object, Object>():new ConcurrentHashMap<Object, Object>():new ConcurrentHashMap<Object, Object>();
    }

    public final void notifyShareModeState(byte index) {
        // Widening to int sign-extends and the cast back restores the byte, so listeners get the
        // exact input. For example, 0xFF becomes -1 and then 0xFF again. The same round trip is
        // used by every method below.
        int state = index;

        this.lorvevelLogger.d("LorvevelMmiListenerMgr", "notifyShareModeState: state= " + ByteUtil.byteToHex((byte) state));

        // Switching methods share this split: type 2 casts to MmiListener, and any other value,
        // including 0, 1 and 3, casts to mmi.manager.MmiListener.
        switch (this.type) {
            case 2:
                for(Object obj : this.listeners.values()) {
                    MmiListener listener = (MmiListener) obj;
                    if (listener != null) {
                        listener.onIndexChanged((byte) state);
                    }
                }
                return;
            default:
                for(Object obj : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) obj;
                    if (listener != null) {
                        listener.onSlotState((byte) state);
                    }
                }
                return;
        }

    }

    /**
     * Always casts to MmiListener, whatever type is.
     */
    public final void notifyTouchOnOff(byte enabled) {
        int state = enabled;
        this.lorvevelLogger.d("LorvevelMmiListenerMgr", "notifyTouchOnOff: " + ByteUtil.byteToHex((byte) state));

        for(Object o : this.listeners.values()) {
            MmiListener listener = (MmiListener) o;
            if (listener != null) {
                listener.onTypeChanged((byte) state);
            }
        }

    }

    /**
     * The code is passed through unchanged. result may be any object, including null, and every
     * listener receives the same reference.
     */
    public final void notifyResult(int value, Object result) {
        int code = value;

        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onValueChanged(code, result);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onValueChanged(code, result);
                    }
                }
                return;
        }

    }

    /**
     * Always casts to MmiListener.
     */
    public final void notifyMicMode(byte mode) {
        int micMode = mode;

        for(Object o : this.listeners.values()) {
            MmiListener listener = (MmiListener) o;
            if (listener != null) {
                listener.onModeChanged((byte) micMode);
            }
        }

    }

    /**
     * Both ints are forwarded unchecked. Zero, negative values or current greater than total reach
     * listeners as given.
     */
    public final void notifyProgress(int current, int total) {
        int currentValue = current;
        int totalValue = total;

        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onIntPair(currentValue, totalValue);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onProgress(currentValue, totalValue);
                    }
                }
                return;
        }

    }

    /**
     * Only time reaches listeners, through onCountChanged. status appears only in the log line.
     */
    public final void notifyAutoPowerOffStatus(byte status, int time) {
        int statusValue = status;
        int timeValue = time;
        this.lorvevelLogger.d("LorvevelMmiListenerMgr", "notifyAutoPowerOffStatus: status" + ByteUtil.byteToHex((byte) statusValue) + ", time = " + timeValue);

        for(Object value : this.listeners.values()) {
            MmiListener listener = (MmiListener) value;
            if (listener != null) {
                listener.onCountChanged(timeValue);
            }
        }

    }

    /**
     * Always casts to FotaListener, so call this only on a dispatcher holding FotaListener values.
     * line may be null and is passed on as is.
     */
    public final void notifyStringResponse(byte stage, String line) {
        int stageValue = stage;
        String text = line;

        for(Object o : this.listeners.values()) {
            FotaListener listener = (FotaListener) o;
            if (listener != null) {
                listener.onResponse((byte) stageValue, text);
            }
        }

    }

    /**
     * Carries no data; the type split decides only which onResponseTimeout is called.
     */
    public final void notifyResponseTimeout() {
        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onResponseTimeout();
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onResponseTimeout();
                    }
                }
                return;
        }

    }

    /**
     * A null reason is logged as "null" by string concatenation and still reaches listeners.
     */
    public final void notifyStopped(String reason) {
        String stopReason = reason;
        this.lorvevelLogger.d("LorvevelMmiListenerMgr", "onStopped: " + stopReason);

        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onStopped(stopReason);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onStopped(stopReason);
                    }
                }
                return;
        }

    }

    /**
     * Always casts to FotaExListener.
     */
    public final void notifyAppListenerRebooted() {

        this.lorvevelLogger.d("LorvevelFotaExListenerMgr", "notifyAppListenerRebooted");

        for(Object o : this.listeners.values()) {
            FotaExListener callback = (FotaExListener) o;
            if (callback != null) {
                callback.onRebooted();
            }
        }

    }

    /**
     * Listeners always receive FotaOpcode.Unknown as the opcode and the error's ordinal as the
     * result. The text from FotaResultText is only logged. Reordering FotaResult constants
     * changes the numbers listeners see.
     */
    public final void notifyError(app.fota2.FotaResult result) {
        String message = FotaResultText.describe(result);
        this.lorvevelLogger.d("LorvevelFotaExListenerMgr", "notifyError: ".concat(message));

        for(Object listener : this.listeners.values()) {
            FotaExListener fotaCallback = (FotaExListener) listener;
            if (fotaCallback != null)
                fotaCallback.onError(FotaOpcode.Unknown.ordinal(), result.ordinal());
        }
    }

    /**
     * role.getId() is evaluated inside the loop, so a null role throws at the first listener. With
     * no listeners it is never evaluated.
     */
    public final void notifyDeviceInfo(DeviceRole2 role, String string1, String string2) {
        DeviceRole2 deviceRole = role;
        String first = string1;
        String second = string2;

        for(Object o : this.listeners.values()) {
            mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
            if (listener != null) {
                listener.onDeviceInfo(deviceRole.getId(), first, second);
            }
        }

    }

    /**
     * Looks up the text with FotaResultMessages and delegates; only the log sees that text.
     */
    public final void notifyListenerError(FotaCommand command, FotaResult result) {
        String msg = FotaResultMessages.describe(result);
        notifyListenerErrorMessage(command, result, msg);
    }

    /**
     * Listeners get command and result as enum ordinals, so reordering either enum changes the
     * numbers they receive. msg is only logged. A null command or result throws at the first
     * listener.
     */
    public final void notifyListenerErrorMessage(FotaCommand command, FotaResult result, String msg) {
        String message = msg;
        this.lorvevelLogger.d("LorvevelFotaListenerMgr",  AncLogHelper.concatStrings("notifyAppListenerError: ", message));

        for(Object o : this.listeners.values()) {
            FotaListener listener = (FotaListener) o;
            if (listener != null) {
                listener.onAppError(command.ordinal(), result.ordinal());
            }
        }

    }


    /**
     * Always casts to MmiListener; the byte reaches onJobChanged unchanged.
     */
    public final void notifyPowerState(byte enabled) {
        int state = enabled;
        for(Object o : this.listeners.values()) {
            MmiListener listener = (MmiListener) o;
            if (listener != null) {
                listener.onJobChanged((byte) state);
            }
        }

    }

    /**
     * Both branches do the same work. The lock orders clears only against other code locking this
     * instance. Notify loops take no lock, so a loop already running may still call listeners
     * cleared meanwhile.
     */
    public final void clearListeners() {
        switch (this.type) {
            case 2: {
                LorvevelLogger logger = this.lorvevelLogger;
                logger.d("LorvevelMmiListenerMgr", "clearListener");
                synchronized (this) {
                    this.listeners.clear();
                    logger.d("LorvevelMmiListenerMgr", "cleared");
                    return;
                }
            }
            default: {
                LorvevelLogger logger = this.lorvevelLogger;
                logger.d("LorvevelMmiListenerMgr", "clearListener");
                synchronized (this) {
                    this.listeners.clear();
                    logger.d("LorvevelMmiListenerMgr", "cleared");
                    return;
                }
            }
        }

    }

    /**
     * e is only logged. Listeners get a bare onFailed with no detail.
     */
    public final void notifyFotaError(String e) {
        String msg = e;
        this.lorvevelLogger.d("LorvevelFotaListenerMgr", msg);

        for(Object o : this.listeners.values()) {
            FotaListener listener = (FotaListener) o;
            if (listener != null) {
                listener.onFailed();
            }
        }

    }

    /**
     * Always casts to MmiListener; the byte reaches onUpdate unchanged.
     */
    public final void notifyVolumeChanged(byte volume) {
        int state = volume;

        for(Object o : this.listeners.values()) {
            MmiListener listener = (MmiListener) o;
            if (listener != null) {
                listener.onUpdate((byte) state);
            }
        }

    }

    public final void notifyList(byte stage, ArrayList messageList) {
        int stageValue = stage;

        for(Object o : this.listeners.values()) {
            mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
            if (listener != null) {
                listener.onMicMode((byte) stageValue);
            }
        }

    }

    /**
     * role is cast and forwarded as is, so a null role reaches listeners as null.
     */
    public final void notifyDeviceConfig(DeviceRole2 role, byte id, byte enabled) {
        int configId = id;
        int configState = enabled;

        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onPairStatus((DeviceRole2) role, (byte) configId, (byte) configState);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onDeviceConfig((DeviceRole2) role, (byte) configId, (byte) configState);
                    }
                }
                return;
        }

    }

    /**
     * Every listener receives the same payload array reference. len is passed separately and is
     * not checked against payload.length.
     */
    public final void notifyPacket(byte category, byte code, short len, byte[] payload) {
        short length = len;

        for(Object o : this.listeners.values()) {
            mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
            if (listener != null) {
                listener.onRawData(category, code, length, payload);
            }
        }

    }

    public final void notifyIdle(byte value, byte flag) {
        byte flagValue = flag;

        for(Object o : this.listeners.values()) {
            mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
            if (listener != null) {
                if (flagValue == 0) {
                    listener.onStarted();
                } else {
                    listener.onStarted();
                }
            }
        }

    }

    /**
     * Always casts to MmiListener; the byte reaches onDeviceChanged unchanged.
     */
    public final void notifyIrOnOff(byte enabled) {
        int state = enabled;
        this.lorvevelLogger.d("LorvevelMmiListenerMgr", "notifyIrOnOff: " + ByteUtil.byteToHex((byte) state));

        for(Object o : this.listeners.values()) {
            MmiListener listener = (MmiListener) o;
            if (listener != null) {
                listener.onDeviceChanged((byte) state);
            }
        }

    }

    /**
     * Always casts to mmi.manager.MmiListener. id and state reach listeners unchanged.
     */
    public final void notifyPairState(byte id, byte state) {
        int stateValue = state;

        for(Object o : this.listeners.values()) {
            mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
            if (listener != null) {
                listener.onModeChanged(id, (byte) stateValue);
            }
        }

    }

    /**
     * role is forwarded as is. Only the result byte goes through the int round trip.
     */
    public final void notifyDeviceStatus(DeviceRole2 role, byte result) {
        DeviceRole2 deviceRole = role;
        int resultValue = result;

        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onYieldChanged(deviceRole, (byte) resultValue);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onIdle(deviceRole, (byte) resultValue);
                    }
                }
                return;
        }

    }

    public final void notifyDeviceMode(DeviceRole2 role, byte status) {
        DeviceRole2 deviceRole = role;
        int statusValue = status;

        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onStatusByte((byte) statusValue);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onStatusByte((byte) statusValue);
                    }
                }
                return;
        }

    }

    /**
     * Always casts to MmiListener; the byte reaches onNotify unchanged.
     */
    public final void notifyAdvancedPassthroughOnOff(byte enabled) {
        int state = enabled;

        this.lorvevelLogger.d("LorvevelMmiListenerMgr", "notifyAdvancedPassthroughOnOff: " + ByteUtil.byteToHex((byte) state));

        for(Object o : this.listeners.values()) {
            MmiListener listener = (MmiListener) o;
            if (listener != null) {
                listener.onNotify((byte) state);
            }
        }

    }

    public final void notifyDeviceAction(DeviceRole2 role, byte status) {
        DeviceRole2 deviceRole = role;
        int statusValue = status;

        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onEvent(deviceRole, (byte) statusValue);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onRoleState(deviceRole, (byte) statusValue);
                    }
                }
                return;
        }

    }

    public final void notifyConnectionState(DeviceRole2 role, byte status) {
        DeviceRole2 deviceRole = role;
        int statusValue = status;

        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onPeerChanged(deviceRole, (byte) statusValue);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onDeviceState(deviceRole, (byte) statusValue);
                    }
                }
                return;
        }

    }

    /**
     * Widening the short to int and casting back keeps the value, so -1 stays -1.
     */
    public final void notifySlotState(short slot) {
        int slotValue = slot;

        for(Object o : this.listeners.values()) {
            MmiListener listener = (MmiListener) o;
            if (listener != null) {
                listener.onShortValue((short) slotValue);
            }
        }

    }

    /**
     * A zero onOff byte is reported as true, and any nonzero byte as false. id is passed through
     * unchanged.
     */
    public final void notifyOnOffChanged(byte id, byte onOff) {
        int idValue = id;
        int onOffValue = onOff;

        for(Object o : this.listeners.values()) {
            mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
            if (listener != null) {
                if (onOffValue == 0) {
                    listener.onEnabled(true,(byte) idValue);
                } else {
                    listener.onEnabled(false, (byte) idValue);
                }
            }
        }

    }

    public final void notifyDeviceChanged(DeviceRole2 role, byte updateType) {
        DeviceRole2 deviceRole = role;
        int updateValue = updateType;

        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onUnitChanged((DeviceRole2) deviceRole,(byte) updateValue);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onDeviceChanged((DeviceRole2) deviceRole,(byte) updateValue);
                    }
                }
                return;
        }

    }

    /**
     * Listeners get the role's ordinal first and progress second, as FotaExListener declares. A
     * null role throws at the first listener. Reordering DeviceRole2 changes the number sent.
     */
    public final void notifyDeviceState(int progress, DeviceRole2 role) {
        int progressValue = progress;
        DeviceRole2 deviceRole = role;

        for(Object o : this.listeners.values()) {
            FotaExListener callback = (FotaExListener) o;
            if (callback != null) {
                callback.onProgressChanged((int) ((DeviceRole2) deviceRole).ordinal(),(int) progressValue);
            }
        }

    }

    /**
     * Always casts to FotaExListener.
     */
    public final void notifyTransferCompleted() {

        this.lorvevelLogger.d("LorvevelFotaExListenerMgr", "TransferCompleted");

        for(Object o : this.listeners.values()) {
            FotaExListener callback = (FotaExListener) o;
            if (callback != null) {
                callback.onTransferCompleted();
            }
        }


    }

    public final void notifyDeviceEvent(DeviceRole2 role, byte event) {
        int eventValue = event;

        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.onSessionChanged((DeviceRole2) role, (byte) eventValue);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.onDeviceEvent((DeviceRole2) role, (byte) eventValue);
                    }
                }
                return;
        }

    }

    /**
     * Always casts to mmi.manager.MmiListener; both bytes round-trip through int unchanged.
     */
    public final void notifyLinkState(byte state, byte power) {
        int stateValue = state;
        int powerValue = power;

        for(Object o : this.listeners.values()) {
            mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
            if (listener != null) {
                listener.onStateChanged((byte) stateValue, (byte) powerValue);
            }
        }

    }

    /**
     * status is passed as is, including null.
     */
    public final void notifySuccess(String status) {
        switch (this.type) {
            case 2:
                for(Object o : this.listeners.values()) {
                    MmiListener listener = (MmiListener) o;
                    if (listener != null) {
                        listener.OnRespSuccess(status);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    mmi.manager.MmiListener listener = (mmi.manager.MmiListener) o;
                    if (listener != null) {
                        listener.OnRespSuccess(status);
                    }
                }
                return;
        }

    }

    public final void notifyTransferStatus(String message1, int message2, byte message3) {
        for(Object o : this.listeners.values()) {
            FotaListener listener = (FotaListener) o;
            if (listener != null) {
                listener.onRebooted();
            }
        }
    }

    /**
     * The flag goes to 1 or 0 and back, so listeners receive exactly status.
     */
    public final void notifyEnabled(boolean status) {
        int enabledValue = status ? 1:0;

        // type 0 holds FotaListener instances, other types FotaExListener instances
        switch (this.type) {
            case 0:
                for(Object o : this.listeners.values()) {
                    FotaListener listener = (FotaListener) o;
                    if (listener != null) {
                        listener.onEnabledChanged(enabledValue == 1 ? true:false);
                    }
                }
                return;
            default:
                for(Object o : this.listeners.values()) {
                    FotaExListener callback = (FotaExListener) o;
                    if (callback != null) {
                        callback.onEnabledChanged(enabledValue == 1 ? true:false);
                    }
                }
                return;
        }

    }

}
