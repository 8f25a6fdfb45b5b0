/*
 * Manages one Bluetooth LE link to a pair of buds: it caches their reported settings, builds
 * command packets and writes them one at a time. Every packet enters writeQueue through
 * enqueueWrite. processWriteQueue writes the head only when no write is in flight. The nested
 * callback posts the write acknowledgement to the shared handler, where it clears that flag and
 * sends the next packet. Handler timers add a one-second write timeout and, while the state is 2,
 * a five-minute info refresh.
 */
package bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.callback.AeroErrorEvent;
import app.callback.AeroStateEvent;
import app.file.AppUtils;
import app.bluetooth.callback.StateChangeRunnable;
import app.listeners2.NameLeftReader;
import app.model2.Equalizer;
import app.model2.GestureSettings;

import com.dorrotia.controlapp.SelectBudActivity;

import events.AeroEventHub;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.UUID;

public final class BudConnection {

    /**
     * Packets whose first byte is 80 go to the alt service and its write characteristic; all
     * others go to the first pair.
     */
    public static final UUID mainServiceUuid   = UUID.fromString("4157b00b-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID writeCharUuid     = UUID.fromString("4157b611-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID notifyCharUuid    = UUID.fromString("4157b612-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID altServiceUuid    = UUID.fromString("4157a00a-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID altWriteCharUuid  = UUID.fromString("4157b511-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID altNotifyCharUuid = UUID.fromString("4157b512-d129-aeb5-859b-d547e30ffcb1");

    /**
     * Waiting packets, head first. A packet is removed as soon as its write is accepted, so
     * enqueueWrite never replaces one already sent.
     */
    public final LinkedList<byte[]> writeQueue        = new LinkedList<>();

    public final BluetoothDevice device;

    public final Context context;

    public BluetoothGatt gatt;
    public boolean connected;

    public final Handler handler;

    public boolean servicesReady;
    public final boolean[] flags;
    /**
     * 0 after reset and 2 when connected; other values come from GATT connection state changes.
     */
    public int connectionState;
    public String name;

    public byte[][] pages;
    public final AeroEventHub listeners = new AeroEventHub();

    public final int[] batteryLevels;

    /**
     * These caches are null after resetState; buttonConfig and buttonBytes are cleared only when
     * it runs with includeActions true.
     */
    public Boolean mode;
    public Boolean enabled;

    public Equalizer.BandSettings[] bands;

    public Byte type;
    public Boolean sidetoneOn;
    public GestureSettings buttonConfig;
    public byte[] buttonBytes;
    /**
     * While this is -1, as the constructor sets it, requestInfo also queues the version request.
     */
    public int lastCommand;
    /**
     * Set when a write is accepted and cleared by WriteRetryTask's acknowledgement path, so at
     * most one write is outstanding.
     */
    public boolean writeInFlight;

    public int writeRetries;

    /**
     * One-second timeout task for the outstanding write, kept so the acknowledgement or reset can
     * cancel it.
     */
    public Runnable pendingWrite;

    public DeviceTimerTask idleTimer;

    public final BudGattCallback callback;

    /**
     * reset uses handler, so it runs last. connectionState still has its default of 0 here, so the
     * setConnectionState(0) inside reset returns at once and dispatches nothing.
     */
    public BudConnection(SelectBudActivity ctx, Handler handler, BluetoothDevice device) {

        this.writeInFlight      = false;
        this.writeRetries       = 0;
        this.pendingWrite       = null;
        this.flags              = new boolean[2];

        this.lastCommand      = -1;
        this.batteryLevels    = new int[2];
        this.callback         = new BudGattCallback(this);
        this.context          = ctx;
        this.handler          = handler;
        this.device           = device;

        this.reset();

    }

    /**
     * Reads the first byte of group 0 actions 2 and 3 (offsets 6 and 9) and of group 2 action 0
     * (offset 30); for slot 1 these are indexes 51, 54 and 75.
     */
    public static GestureSettings.ActionConfig parseButtonConfig(
            BudConnection connection, byte[] data, int slot
    ) {

        int baseIndex = slot * 45;

        GestureSettings.ActionConfig config = new GestureSettings.ActionConfig();

        config.clickThrice = data[baseIndex + 6];
        config.longPress   = data[baseIndex + 9];
        config.slideUpDown = data[baseIndex + 30];

        return config;

    }

    /**
     * Writes value, 0, then 1 if value is 0 or 48 otherwise; e.g. slot 1, index 3, value 7 sets
     * bytes 54..56 to 7, 0, 48.
     */
    public static void writeButtonField(int slot, byte[] buffer, byte value, int index) {
        int packedBase = (value == 0) ? 1 : 48;
        BudConnection.writeButtonBits(buffer, slot, 0, index, value, 0, packedBase);
    }

    // Each bud takes 45 bytes: three groups of 15, each holding five 3-byte actions.
    public static void writeButtonBits(
            byte[] buffer, int slot, int group,
            int action, int value0, int value1, int value2
    ) {
        // E.g. slot 1, group 2, action 0 gives 45 + 30 + 0 = 75; covering both slots needs a
        // buffer of at least 90 bytes.
        int index = slot * 45 + group * 15 + action * 3;

        buffer[index]     = (byte) value0;
        buffer[index + 1] = (byte) value1;
        buffer[index + 2] = (byte) value2;

    }

    /**
     * Only a weak reference is stored, so the caller must keep its own reference to stop the
     * listener from being collected.
     */
    public final void addListener(BudListener listener) {

        AeroEventHub listeners = this.listeners;

        WeakReference<BudListener> reference = new WeakReference<>(listener);
        listeners.references.add(reference);

    }

    public final String getAddress() {
        return this.device.getAddress();
    }

    public final void resetState(boolean includeActions) {

        this.name                 = null;
        this.pages                = null;

        this.batteryLevels[0]     = -1;
        this.batteryLevels[1]     = -1;

        this.mode                 = null;
        this.enabled              = null;

        this.bands                = null;
        this.type                 = null;
        this.sidetoneOn           = null;

        if (includeActions) {

            this.buttonConfig  = null;
            this.buttonBytes   = null;

        }

    }

    /**
     * False when pages is null; otherwise pageIndex must lie inside the array, or an index
     * exception is thrown.
     */
    public final boolean hasPage(int pageIndex) {
        return (this.pages != null && this.pages[pageIndex] != null);
    }

    public final String getAddressString() {
        return this.device.getAddress();
    }

    /**
     * The version request comes first when lastCommand is -1; the info packet starts with 80, so
     * it goes to the alt service.
     */
    public final void requestInfo() {

        if (lastCommand == -1) {
            requestVersion();
        }

        enqueueWrite(AppUtils.intsToBytes(80, 65, 6, 0, 1, 0, 49));

    }

    public final void requestVersion() {
        enqueueWrite(AppUtils.intsToBytes(0, 4, 0));
    }

    /**
     * Cancels the write timeout so it cannot fire after teardown, then drops queued packets and
     * all cached state. It then sets state 0, which, if the state changed, also stops the refresh
     * timer and clears the flags.
     */
    public final void reset() {

        this.gatt = null;
        this.connected = false;
        this.servicesReady = false;

        this.writeQueue.clear();
        this.writeInFlight = false;
        this.writeRetries = 0;

        Runnable pendingWrite = this.pendingWrite;

        if (pendingWrite != null) {

            Handler handler = this.handler;
            handler.removeCallbacks(pendingWrite);

            this.pendingWrite = null;

        }

        this.resetState(true);
        this.setConnectionState(0); // state_disconnected

    }

    /**
     * Needs buttonConfig and a buttonBytes array of at least 90 bytes. targetAction 2, 3 or 4
     * updates one field of the left (slot 0) or right config; other values update nothing, but
     * both slots are still rebuilt.
     */
    public final void setButton(byte targetAction, byte value, int slot) {

        GestureSettings buttonConfig = this.buttonConfig;

        GestureSettings.ActionConfig config = (slot == 0) ? buttonConfig.left : buttonConfig.right;

        switch (targetAction) {
            case 2: {
                config.clickThrice = value;
                break;
            }
            case 3: {
                config.longPress = value;
                break;
            }
            case 4: {
                config.slideUpDown = value;
                break;
            }
        }

        // Group 0 actions 0, 1 and 4 are rewritten from their own first byte, which only
        // recomputes their other two bytes; actions 2 and 3 take the config values.
        int slotIndex = 0;
        do {

            byte[] buttonBytes = this.buttonBytes;
            int slotOffset = slotIndex * 45;

            writeButtonField(slotIndex, buttonBytes, buttonBytes[0 + slotOffset], 0);

            byte[] buttonBytes2 = this.buttonBytes;
            writeButtonField(slotIndex, buttonBytes2, buttonBytes2[3 + slotOffset], 1);

            byte[] buttonBytes3 = this.buttonBytes;
            buttonConfig = this.buttonConfig;
            writeButtonField(slotIndex, buttonBytes3, (slotIndex == 0) ? buttonConfig.left.clickThrice : buttonConfig.right.clickThrice, 2);

            byte[] buttonBytes4 = this.buttonBytes;
            buttonConfig = this.buttonConfig;
            writeButtonField(slotIndex, buttonBytes4, (slotIndex == 0) ? buttonConfig.left.longPress : buttonConfig.right.longPress, 3);

            byte[] buttonBytes5 = this.buttonBytes;
            writeButtonField(slotIndex, buttonBytes5, buttonBytes5[12 + slotOffset], 4);

            byte[] buttonBytes6 = this.buttonBytes;
            buttonConfig = this.buttonConfig;
            byte slideUpDown;
            if (slotIndex == 0) {
                slideUpDown = buttonConfig.left.slideUpDown;
            } else {
                slideUpDown = buttonConfig.right.slideUpDown;
            }

            // For 0, 2 and 5, group 2 action 0 gets slideUpDown as its first byte, which is what
            // parseButtonConfig reads back at offset 30. Any other value leaves action 0 of groups
            // 1 and 2 unchanged.
            if (slideUpDown != 0) {
                if (slideUpDown != 2) {
                    if (slideUpDown == 5) {
                        writeButtonBits(buttonBytes6, slotIndex, 1, 0, 6, 63, 240);
                        writeButtonBits(buttonBytes6, slotIndex, 2, 0, 5, 63, 240);
                    }
                } else {
                    writeButtonBits(buttonBytes6, slotIndex, 1, 0, 3, 0, 48);
                    writeButtonBits(buttonBytes6, slotIndex, 2, 0, 2, 0, 48);
                }
            } else {
                writeButtonBits(buttonBytes6, slotIndex, 1, 0, 0, 0, 1);
                writeButtonBits(buttonBytes6, slotIndex, 2, 0, 0, 0, 1);
            }

            // Actions 1 to 4 of groups 1 and 2 are always reset to 0, 0, 1.
            int gesture = 1;
            do {

                int act = 1;
                do {
                    writeButtonBits(buttonBytes6, slotIndex, gesture, act, 0, 0, 1);
                    ++act;
                } while (act <= 4);

                ++gesture;

            } while (gesture <= 2);

            ++slotIndex;

        } while (slotIndex < 2);

    }

    /**
     * Setting the same state again does nothing, so AeroStateEvent(6) fires once per real change.
     */
    public final void setConnectionState(int state) {

        if (this.connectionState == state) {
            return;
        }

        this.connectionState = state;

        AeroEventHub listeners = this.listeners;
        listeners.dispatch(new AeroStateEvent(6));

        // Any older refresh timer is removed first, so only one is scheduled, 300000 ms (five
        // minutes) after entering state 2.
        if (this.connectionState == 2) { // state_connected

            Handler handler = this.handler;
            DeviceTimerTask idleTimer = this.idleTimer;

            if (idleTimer != null) {

                handler.removeCallbacks(idleTimer);
                this.idleTimer = null;

            }

            this.idleTimer = new DeviceTimerTask(this, 1);
            handler.postDelayed(this.idleTimer, 300000L);

        } else {

            Handler handler = this.handler;
            DeviceTimerTask idleTimer = this.idleTimer;

            if (idleTimer != null) {

                handler.removeCallbacks(idleTimer);
                this.idleTimer = null;

            }

            // updateFlags dispatches only if one of the flags was set.
            this.updateFlags(false, false);

        }

    }

    /**
     * Returns at once when there is no gatt, the queue is empty or a write is in flight. A missing
     * service or characteristic also returns. That leaves the packet queued with no retry
     * scheduled until the next enqueueWrite or acknowledgement calls this again.
     */
    @SuppressLint("MissingPermission")
    public final void processWriteQueue() {

        if (this.gatt == null || this.writeQueue.size() == 0 || this.writeInFlight) {
            return;
        }

        byte[] data = this.writeQueue.get(0);
        BluetoothGattService service;

        if (data[0] == 80) {
            service = this.gatt.getService(altServiceUuid);
        } else {
            service = this.gatt.getService(mainServiceUuid);
        }

        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic;

        if (data[0] == 80) {
            characteristic = service.getCharacteristic(altWriteCharUuid);
        } else {
            characteristic = service.getCharacteristic(writeCharUuid);
        }

        if (characteristic == null) {
            return;
        }

        characteristic.setValue(data);

        // On acceptance the head is removed, the write is marked in flight and the one-second
        // timeout is armed.
        if (this.gatt.writeCharacteristic(characteristic)) {

            this.writeQueue.remove(0);
            this.writeInFlight = true;
            this.writeRetries = 0;

            Handler handler = this.handler;
            this.pendingWrite = new DeviceTimerTask(this, 0);

            handler.postDelayed(this.pendingWrite, 1000L);

        } else {

            // A rejected write is retried every 10 ms, up to three times. After that
            // AeroErrorEvent(9) is dispatched and the packet stays at the head. The count is
            // cleared only by an accepted write or by reset.
            if (this.writeRetries < 3) {

                this.writeRetries++;
                Handler handler = this.handler;
                handler.postDelayed(() -> processWriteQueue(), 10L);

                return;

            }

            this.listeners.dispatch(new AeroErrorEvent(9));

        }

    }

    // Replaces a queued packet with the same two leading bytes, otherwise appends.
    public final void enqueueWrite(byte[] data) {

        Log.i("xxx", "write: " + AppUtils.toHexString(data));

        LinkedList queue;
        int index = 0;

        // data needs at least two bytes. The loop finds a waiting packet with the same first two
        // bytes, or ends with -1. E.g. with [0,4,0] waiting, a new [0,4,0] takes its place, so the
        // version request is not queued twice.
        while (true) {
            queue = this.writeQueue;
            if (index >= queue.size()) {
                index = -1;
                break;
            }
            if (data[0] == ((byte[]) queue.get(index))[0] && data[1] == ((byte[]) queue.get(index))[1]) {
                break;
            }

            index++;
        }

        if (index < 0) {

            queue.add(data);

        } else {

            queue.set(index, data);

        }

        // Sends right away unless a write is in flight, in which case the packet waits for the
        // acknowledgement path.
        processWriteQueue();

    }

    /**
     * Needs at least 10 bands. The packet is 3 header bytes, then 5 bytes per band: type,
     * frequency as a big-endian short (ByteBuffer's default), gain and factor. Band 1, for
     * example, fills bytes 8 to 12.
     */
    public final void sendEqualizer() {

        byte[] data = new byte[53];

        data[0] = -127;
        data[1] = 3;
        data[2] = 50;

        ByteBuffer buf = ByteBuffer.wrap(data);

        int i = 0;
        int offset = 3;
        do {
            Equalizer.BandSettings band = bands[i];

            data[offset] = band.type;
            buf.putShort(offset + 1, band.frequency);

            band = bands[i];

            data[offset + 3] = band.gain;
            data[offset + 4] = band.factor;

            ++i;
            offset += 5;

        } while (i < 10);

        enqueueWrite(data);

    }

    /**
     * gains needs at least 10 entries; only the gains change, and the full table is resent.
     */
    public final void setEqGains(byte[] gains) {

        int i = 0;
        do {
            this.bands[i].gain = gains[i];
            ++i;
        } while (i < 10);

        this.sendEqualizer();

    }

    /**
     * The cache changes before the write, whether or not the write succeeds; an unsent sidetone
     * packet is replaced, not duplicated.
     */
    public final void setSidetoneOnOff(boolean state) {

        this.sidetoneOn = state;
        int val = state ? 1 : 0;
        this.enqueueWrite(AppUtils.intsToBytes(129, 64, 1, val));

    }

    public final void updateFlags(boolean left, boolean right) {

        boolean[] flags = this.flags;

        if (left != flags[0] || right != flags[1]) {

            flags[0] = left;
            flags[1] = right;

            AeroEventHub listeners = this.listeners;
            listeners.dispatch(new AeroStateEvent(7));

        }

    }

    public interface BudListener {

        void onConnected2();

        void onDisconnected2();

        void onReady();

        void onPropertyChanged(BudProperty property);

        void onUpdated();
    }

    public enum BudProperty {

        DisplayName,
        FirmwareVersions,
        BatteryLevels,
        GamingMode,
        CustomEqualizerOnOff,
        CustomEqualizer,
        SurroundLevel,
        SidetoneOnOff,
        ButtonConfig

    }

    /**
     * Every callback only posts work to the connection's handler, so connection fields change on
     * the handler's thread, not on the GATT callback thread.
     */
    public final static class BudGattCallback extends BluetoothGattCallback {

        public static final int DEFAULT_SLOT = 0;

        public final
        BudConnection connection;

        public BudGattCallback(BudConnection connection) {
            super();
            this.connection = connection;
        }

        /**
         * E.g. 3650 mV gives 40. Values up to 3400, including zero or negative ones, give 10, and
         * anything above 4100 gives 100.
         */
        public static int voltageToPercent(int millivolts) {

            if (millivolts <= 3400) return 10;
            if (millivolts <= 3500) return 20;
            if (millivolts <= 3600) return 30;
            if (millivolts <= 3700) return 40;
            if (millivolts <= 3780) return 50;
            if (millivolts <= 3850) return 60;
            if (millivolts <= 3900) return 70;
            if (millivolts <= 4000) return 80;
            if (millivolts <= 4100) return 90;
            return 100;

        }

        // Bit 6 of the first byte is ignored when matching the report id.
        public static boolean matchesPacket(int reportId, int subId, int length, byte[] buffer) {

            if (buffer.length < 3) {
                return false;
            }

            // A negative length means it is read from buffer[2], and the buffer must then be
            // exactly length + 3 bytes. E.g. reportId 1, subId 5 and buffer {0x41, 5, 2, a, b}
            // give length 2 and size 5, and 0x41 & 0xbf = 1, so it matches.
            if (length < 0) {
                length = buffer[2] & 255;
            }

            return (buffer.length != (length + 3)) ?
                    false :
                    (byte) (buffer[0] & 0xbf) == (byte) reportId && buffer[1] == (byte) subId && buffer[2] == (byte) length;

        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (characteristic.getUuid().equals(notifyCharUuid) || characteristic.getUuid().equals(altNotifyCharUuid)) {
                byte[] value = characteristic.getValue();
                connection.handler.post(new NameLeftReader(this, 1, value));
            }
        }

        @Override
        public final void onCharacteristicWrite(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Posted whatever the status is, so a failed write also clears writeInFlight and the
            // queue moves on.
            connection.handler.post(new WriteRetryTask(this, 0));
        }

        @Override
        @SuppressLint("MissingPermission")
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            connection.handler.post(new GattEventTask(this, gatt, status, newState));
        }

        @Override
        @SuppressLint("MissingPermission")
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // This argument order selects GattEventTask's MTU branch, and mtu is carried in
            // newState.
            connection.handler.post(new GattEventTask(this, status, gatt, mtu));
        }

        @Override
        @SuppressLint("MissingPermission")
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            connection.handler.post(() -> {
                // Results for a gatt that is no longer the current one are dropped.
                if (connection.gatt == gatt) {
                    new StateChangeRunnable(status, 1, this).run();
                }
            });
        }

    }

}
