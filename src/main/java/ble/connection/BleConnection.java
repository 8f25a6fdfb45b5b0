/*
 * Opens a BLE link to one device and turns the asynchronous GATT callbacks into blocking steps.
 * The constructor connects, raises connection priority, discovers services, enables notifications
 * and asks for a larger MTU. Each step clears operationDone and waits on its own lock until the
 * matching callback sets the flag and notifies, or a timeout passes. Writes use the same pattern
 * on writeLock. Incoming notifications go into the active DeviceSession's buffer, are cut into
 * framed packets and are offered to the session's waiting PatternMatchers.
 */
package ble.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import lorvevel.listeners.AncLogHelper;
import app.cache.BinaryFormat;
import ble.device.BleDevice;
import ble.device.DeviceSession;
import sytevo.PatternMatcher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BleConnection implements BleDevice {
    /**
     * One completion flag is shared by every blocking step, so steps must not overlap. Each waiter
     * checks this flag inside its lock before calling wait(), and it is volatile, so a callback
     * that fires before the waiter reaches wait() is still seen and no wakeup is lost.
     */
    public volatile boolean operationDone = false;
    public final Object connectLock = new Object();
    public final Object serviceLock = new Object();
    public final Object descriptorLock = new Object();
    public final Object mtuLock = new Object();
    public final Object writeLock = new Object();

    public BluetoothGatt gatt;
    public BleDisconnectListener disconnectListener;
    /**
     * Created lazily by getDevice. activeDevice holds the same object and is what the notification
     * callback reads, so notifications that arrive before getDevice is called are only logged.
     */
    public DeviceSession device = null;
    public DeviceSession activeDevice = null;
    public int deviceIndex = 0;
    /**
     * Copied into the session when it is created. It stays 20 unless onMtuChanged reports success,
     * which replaces it with the negotiated value, e.g. 247.
     */
    public int mtuSize = 20;

    public BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;

    /**
     * A failed connect or a missing characteristic closes the handle and throws, and an interrupt
     * during any wait propagates. Blocking lasts at most about 12 seconds: 5 for connect, 3 for
     * discovery, 3 for the descriptor and 1 for the MTU.
     */
    public BleConnection(Context context, BluetoothDevice awDevice, int deviceIndex) throws Exception {
        this.deviceIndex = deviceIndex;

        if (context instanceof BleDisconnectListener) {
            this.disconnectListener = (BleDisconnectListener) context;
            Log.i("dev_test", "_BLEDisconnectListener OK");
        }

        Log.i("dev_test", "1. connectGatt");
        this.operationDone = false;
        // gattCallback is declared below, but field initialisers run before the constructor body,
        // so it is already set here.
        this.gatt = awDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        synchronized (connectLock) {
            if (!this.operationDone) {
                connectLock.wait(5000);
            }
        }
        // The connected callback and the 5000 ms timeout both land here; only the flag tells them
        // apart.
        if (!this.operationDone) {
            closeGatt();
            throw new Exception("connection fail");
        }

        Log.i("dev_test", "requestConnectionPriority_CONNECTION_PRIORITY_HIGH");
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        Log.i("dev_test", "2. discoverServices");
        this.operationDone = false;
        gatt.discoverServices();
        synchronized (serviceLock) {
            if (!this.operationDone) {
                serviceLock.wait(3000);
            }
        }
        // A failed discovery never notifies, so the wait runs out after 3000 ms and this null
        // check throws instead.
        if (writeCharacteristic == null || notifyCharacteristic == null) {
            closeGatt();
            throw new Exception("get BluetoothGattCharacteristic fail");
        }

        Log.i("dev_test", "3. setCharacteristicNotification");
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        // 0x2902 is the standard Client Characteristic Configuration descriptor.
        // setCharacteristicNotification only enables local delivery; writing
        // ENABLE_NOTIFICATION_VALUE here is what makes the device send notifications.
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        this.operationDone = false;
        boolean success = gatt.writeDescriptor(descriptor);
        Log.i("dev_test", "3. setCharacteristicNotification=" + success);
        // writeDescriptor returns false when the stack cannot take the request, so it is tried
        // once more before giving up.
        if (!success) {
            success = gatt.writeDescriptor(descriptor);
            Log.i("dev_test", "3. setCharacteristicNotification_retry=" + success);
        }
        if (!success) {
            closeGatt();
            throw new Exception("setCharacteristicNotification fail");
        }
        // The descriptor callback notifies whatever its status, and a timeout also falls through,
        // so construction goes on after at most 3000 ms either way.
        synchronized (descriptorLock) {
            if (!this.operationDone) {
                descriptorLock.wait(3000);
            }
        }

        final int android_SDK_INT = Build.VERSION.SDK_INT;
        Log.i("dev_test", "Build.VERSION.SDK_INT=" + android_SDK_INT);

        // Below API 26 no MTU request is made and mtuSize keeps its default of 20.
        if(android_SDK_INT >= 26) {
            Log.i("dev_test", "4. change MTU_size");
            this.operationDone = false;
            // If the request is accepted but no callback arrives within 1000 ms, construction
            // still succeeds with the previous mtuSize.
            boolean res = gatt.requestMtu(247);
            if (res) {
                Log.i("dev_test", "requestMtu_ok=" + 247);

                synchronized (mtuLock) {
                    if (!this.operationDone) {
                        mtuLock.wait(1000);
                    }
                }
            } else {
                Log.i("dev_test", "requestMtu_fail=" + 247);
            }
        }
    }

    private void closeGatt() {
        BluetoothGatt g = this.gatt;
        if (g != null) {
            g.close();
        }
    }

    /**
     * The session is built once and then reused. mtuSize is copied only at that moment, so a later
     * MTU change does not reach it. Setting activeDevice here is what starts routing notifications
     * into the session.
     */
    public DeviceSession getDevice() {
        if (this.device == null) {
            this.device = new DeviceSession(this, deviceIndex);
            this.device.mtuSize = this.mtuSize;
            Log.i("dev_test", "_devObj._MTU_Size=" + this.device.mtuSize);
            activeDevice = this.device;
        }
        return this.device;
    }

    /**
     * Makes up to three attempts, pausing 5 ms and then 10 ms between them, and throws only after
     * the third fails. A null gatt means a disconnect was seen in onConnectionStateChange.
     */
    public void writeCharacteristicWithRetry(byte[] sendMsg, String event, int deviceId) throws Exception {
        if (gatt == null) {
            throw new Exception("disconnected");
        } else if (writeCharacteristic == null) {
            throw new Exception("no Characteristics to write");
        } else if (writeCharacteristicOnce(sendMsg, event, deviceId)) {
            return;
        }
        Thread.sleep(5);
        if (writeCharacteristicOnce(sendMsg, event, deviceId)) {
            return;
        }
        Thread.sleep(10);
        if (!writeCharacteristicOnce(sendMsg, event, deviceId)) {
            throw new Exception("[writeCharacteristic fail try again]" + event);
        }
    }
    /**
     * Returns whether the stack accepted the write, not whether the callback came. An accepted
     * write returns true even if the 2000 ms wait times out. Callers must not overlap, because the
     * characteristic value and operationDone are both shared.
     */
    public boolean writeCharacteristicOnce(byte[] value, String event, int deviceId) throws InterruptedException {
        boolean success;
        operationDone = false;
        writeCharacteristic.setValue(value);
        success = gatt.writeCharacteristic(writeCharacteristic);
        Log.i("dev_test", "[" + deviceId + "][TX]" + (success ? "" : "[fail]")+ BinaryFormat.format(-1, value) + "[" + event + "]");
        synchronized (writeLock) {
            if (!operationDone) {
                writeLock.wait(2000);
            }
        }
        return success;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Bytes that do not yet form a whole packet stay in the session buffer and are joined by
        // the next notification. All packets completed by one notification are offered to the
        // matchers as a single batch.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] msgs = characteristic.getValue();
            DeviceSession deviceSession = activeDevice;
            if (deviceSession == null) {
                Log.i("dev_test", "onCharacteristicChanged=" + BinaryFormat.format(-1, msgs));
                return;
            }
            int deviceId = deviceSession.tag;
            if (deviceSession.debugFlag) {
                Log.d("dev_test", "[" + deviceId + "][RW]" + BinaryFormat.format(-1, msgs));
            }
            if (deviceSession.debugFlag) {
                System.out.println("aw_ota[RW]" + BinaryFormat.format(-1, msgs));
            }

            // Append the received bytes to the session's receive buffer
            for (int i = 0; i < msgs.length; i = AncLogHelper.addByteAndSum(msgs[i], deviceSession.buffer, i, 1)) {
            }
            // Split the buffer into packets: "PI" marker, 10-byte header, payload length in bytes 8-9
            ArrayList<byte[]> inputs = new ArrayList<>();
            // Each pass either removes one complete packet or breaks, so the loop ends once the
            // buffer is empty or holds only part of a packet.
            while (deviceSession.buffer.size() > 0) {
                byte[] msg = null;
                boolean enoughBytes = deviceSession.buffer.size() >= 10;

                if (!enoughBytes) {
                } else {
                    boolean valid = deviceSession.buffer.get(0) == 'P' && deviceSession.buffer.get(1) == 'I';
                    // Resynchronise by dropping and logging every byte before the first 'P','I'
                    // pair. If no pair is found, validPos stays at size and the whole buffer is
                    // dropped.
                    if (!valid) {
                        int validPos = deviceSession.buffer.size();
                        for (int i = 0; i < deviceSession.buffer.size() - 1; i++) {
                            if (deviceSession.buffer.get(i) == 'P' && deviceSession.buffer.get(i + 1) == 'I') {
                                validPos = i;
                                break;
                            }
                        }
                        byte[] discarded = new byte[validPos];
                        for (int i = 0; i < discarded.length; i++) {
                            discarded[i] = deviceSession.buffer.remove(0);
                        }
                        System.err.println("aw_ota[ERROR1]" + BinaryFormat.format(-1, discarded));
                    }

                    // Checked again because discarding may leave fewer than 10 bytes, in which
                    // case the loop breaks and waits for more data.
                    enoughBytes = deviceSession.buffer.size() >= 10;
                    if (!enoughBytes) {
                    } else {
                        // The two length bytes are widened through a little-endian int with zero
                        // high bytes, so the length reads as unsigned, 0 to 65535. E.g. 0x05 then
                        // 0x01 give 0x0105 = 261, which makes a packet of 271 bytes.
                        ByteBuffer bb = ByteBuffer.allocate(4);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        bb.put((byte) deviceSession.buffer.get(8)); // LenL
                        bb.put((byte) deviceSession.buffer.get(9)); // LenH
                        bb.put((byte) 0);
                        bb.put((byte) 0);
                        int size = bb.getInt(0);

                        int packageSize = 10 + size;
                        // If the packet is incomplete, nothing is removed and msg stays null, so
                        // the header is kept for the next notification.
                        enoughBytes = deviceSession.buffer.size() >= packageSize;
                        if (enoughBytes) {
                            msg = new byte[packageSize];
                            for (int i = 0; i < msg.length; i++) {
                                msg[i] = deviceSession.buffer.remove(0);
                            }
                        }
                    }
                }
                if (msg != null) {
                    inputs.add(msg);
                } else {
                    break;
                }
            }

            if (inputs.size() == 0) {
            } else {
                if (deviceSession.debugFlag) {
                    for (byte[] packet : inputs) {
                        System.out.println("aw_ota[RX]" + BinaryFormat.format(-1, packet));
                    }
                }

                // Qualifying packets are only counted here; they still go to the matchers below.
                if (deviceSession.inMoreFrameMode) {
                    for (byte[] msg : inputs) {
                        boolean enoughBytes = msg != null && msg.length >= 13;
                        if (enoughBytes) {
                            boolean header = msg[0] == 'P' && msg[1] == 'I';
                            boolean isNotifyFrame = header && msg[2] == 1
                                    && msg[10] == 0x06
                                    && msg[12] == 0;

                            if (isNotifyFrame) {
                                deviceSession.moreFrameCount++;
                                int rxCount = deviceSession.moreFrameCount;
                                System.out.println("RX_count=" + rxCount);
                            }
                        }
                    }
                }

                if (deviceSession.matchers.size() == 0) {
                } else {
                    // Matches are collected and removed after the loop, so the list is not changed
                    // while it is being iterated.
                    synchronized (deviceSession) {
                        ArrayList<PatternMatcher> amounts = new ArrayList<PatternMatcher>();
                        for (PatternMatcher matcher : deviceSession.matchers) {
                            // A matcher that matches the batch is woken under its own monitor and
                            // dropped. One that does not match is kept until 20000 ms have passed
                            // since its startTime, then dropped without being woken.
                            if (matcher.matchAgainst(inputs)) {
                                synchronized (matcher) {
                                    matcher.notify();
                                    amounts.add(matcher);
                                }
                            } else {
                                long waitTime = System.currentTimeMillis() - matcher.startTime;
                                if (waitTime >= 20000) {
                                    amounts.add(matcher);
                                }
                            }
                        }

                        for (PatternMatcher matcher : amounts) {
                            deviceSession.matchers.remove(matcher);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("dev_test", "onCharacteristicRead");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful write wakes the writer; on any other status it waits out its 2000
            // ms.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                operationDone = true;
                synchronized (writeLock) {
                    writeLock.notify();
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("dev_test", "onConnectionStateChange, from " + status + " to " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("dev_test", "Connected to GATT server.");
                operationDone = true;
                synchronized (connectLock) {
                    connectLock.notify();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("dev_test", "Disconnected from GATT server.");
                try {
                    if (BleConnection.this.gatt != null) {
                        BleConnection.this.gatt.disconnect();
                        BleConnection.this.gatt.close();
                    }
                    BleConnection.this.gatt = null;

                    if (disconnectListener != null)
                        disconnectListener.onDisconnected();
                } catch (Exception e) {
                    Log.e("dev_test", e.getMessage(), e);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i("dev_test", "onDescriptorWrite=" + descriptor.getUuid().toString() + ",status=" + status);
            // Notifies whatever the status, so a failed descriptor write still lets the
            // constructor carry on without an error.
            operationDone = true;
            synchronized (descriptorLock) {
                descriptorLock.notify();
            }
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            // mtuSize changes only on success, but the waiting constructor is woken either way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuSize = mtu;
            }
            StringBuilder debugMsg = new StringBuilder("onMtuChanged, mtu=");
            debugMsg.append(mtu);
            debugMsg.append(",_MTU_Size=");
            debugMsg.append(mtuSize);
            debugMsg.append(",status=");
            debugMsg.append(status);
            debugMsg.append(",");
            debugMsg.append(status == BluetoothGatt.GATT_SUCCESS ? "OK" : "FAIL");
            Log.i("dev_test", debugMsg.toString());
            operationDone = true;
            synchronized (mtuLock) {
                mtuLock.notify();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w("dev_test", "ACTION_GATT_SERVICES_DISCOVERED");

                for (BluetoothGattService gattService : gatt.getServices()) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        UUID uuid = gattCharacteristic.getUuid();
                        Log.d("dev_test", "UUID=" + uuid.toString());

                        // UUID.toString is lower case, so these prefix checks match either UUID
                        // family. If several characteristics match, the last one found wins.
                        boolean isPri = uuid.toString().startsWith("0000b511-0000-1000-8000-00805f9b34fb");
                        boolean isGenericPri = uuid.toString().startsWith("4157b511-d129-aeb5-859b-d547e30ffcb1");
                        if (isPri || isGenericPri) {
                            writeCharacteristic = gattCharacteristic;
                        } else {
                            boolean isSec = uuid.toString().startsWith("0000b512-0000-1000-8000-00805f9b34fb");
                            boolean isGenericSec = uuid.toString().startsWith("4157b512-d129-aeb5-859b-d547e30ffcb1");
                            if (isSec || isGenericSec) {
                                notifyCharacteristic = gattCharacteristic;
                            }
                        }
                    }
                }
                Log.i("dev_test", "writeto=" + writeCharacteristic);
                Log.i("dev_test", "notifyback=" + notifyCharacteristic);

                // Switches to write without response, so the device sends no acknowledgement for
                // each write.
                if (writeCharacteristic != null) {
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
                operationDone = true;
                synchronized (serviceLock) {
                    serviceLock.notify();
                }
            } else {
                Log.w("dev_test", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.i("dev_test", "[onPhyUpdate]txPhy=" + txPhy + ", rxPhy=" + rxPhy + ", status=" + status);
        }
    };
}
