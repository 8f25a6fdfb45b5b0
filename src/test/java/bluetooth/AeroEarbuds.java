package bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Aero earbuds (a device that can't be had), behind Robolectric's Bluetooth GATT
 * shadows (ShadowBluetoothDevice, ShadowBluetoothGatt). It lives with the tests because it needs
 * Robolectric's classes.
 *
 * When the app connects (BudConnection through BluetoothDevice.connectGatt) the earbuds offer
 * their two GATT service pairs (main and alternate, each with a write and a notify
 * characteristic), report the link as connected, and then answer the service discovery and the MTU
 * request as Robolectric's shadow does. Every write is acknowledged. The packets BudConnection
 * writes are [report, id, length, payload...]: a report with bit 7 set stores the payload in the
 * register (report & 0x3f, id) that the earbuds keep; a report with bit 7 clear reads that register,
 * and the earbuds notify [report | 0x40, id, length, value...] on the notify characteristic of the
 * same service pair (BudGattCallback.matchesPacket ignores bit 6). Packets of the alternate pair
 * (first byte 0x50) are acknowledged only. The earbuds start with their name in register (0, 2).
 */
public final class AeroEarbuds {

    public static final UUID MAIN_SERVICE = UUID.fromString("4157b00b-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID MAIN_WRITE = UUID.fromString("4157b611-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID MAIN_NOTIFY = UUID.fromString("4157b612-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID ALT_SERVICE = UUID.fromString("4157a00a-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID ALT_WRITE = UUID.fromString("4157b511-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID ALT_NOTIFY = UUID.fromString("4157b512-d129-aeb5-859b-d547e30ffcb1");

    public final BluetoothDevice device;
    /** Every packet the app wrote, in order. */
    public final List<byte[]> written = new ArrayList<>();
    private final Map<Integer, byte[]> registers = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AeroEarbuds(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::accept);
        setRegister(0, 2, name.getBytes(StandardCharsets.UTF_8));
    }

    public void setRegister(int report, int id, byte... value) {
        registers.put(((report & 0x3f) << 8) | (id & 0xff), value.clone());
    }

    /** The register's value, or null if nothing was stored in it. */
    public byte[] register(int report, int id) {
        return registers.get(((report & 0x3f) << 8) | (id & 0xff));
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService main = service(shadow, MAIN_SERVICE, MAIN_WRITE, MAIN_NOTIFY);
        BluetoothGattService alt = service(shadow, ALT_SERVICE, ALT_WRITE, ALT_NOTIFY);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), main.getCharacteristic(MAIN_NOTIFY), alt.getCharacteristic(ALT_NOTIFY)));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private static BluetoothGattService service(ShadowBluetoothGatt shadow, UUID uuid, UUID write, UUID notify) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(write,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(notify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notifier);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        return service;
    }

    /** The answer to one packet, or null when the packet gets none. */
    private byte[] answer(byte[] packet) {
        if (packet.length < 3 || (packet[0] & 0xff) == 0x50) {
            return null;
        }
        int report = packet[0] & 0xff;
        int id = packet[1] & 0xff;
        if ((report & 0x80) != 0) {
            setRegister(report, id, Arrays.copyOfRange(packet, 3, Math.min(packet.length, 3 + (packet[2] & 0xff))));
            return null;
        }
        byte[] value = register(report, id);
        if (value == null) {
            value = new byte[0];
        }
        byte[] reply = new byte[value.length + 3];
        reply[0] = (byte) (report | 0x40);
        reply[1] = (byte) id;
        reply[2] = (byte) value.length;
        System.arraycopy(value, 0, reply, 3, value.length);
        return reply;
    }

    /** Stands between the app's GATT callback and the shadow: sees the writes, answers them. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic mainNotify;
        private final BluetoothGattCharacteristic altNotify;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic mainNotify, BluetoothGattCharacteristic altNotify) {
            this.app = app;
            this.mainNotify = mainNotify;
            this.altNotify = altNotify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue().clone();
            written.add(packet);
            app.onCharacteristicWrite(gatt, characteristic, status);
            byte[] reply = answer(packet);
            if (reply != null) {
                BluetoothGattCharacteristic notifier =
                        characteristic.getUuid().equals(ALT_WRITE) ? altNotify : mainNotify;
                // The answer comes after the write returns, as it does over the air.
                handler.post(() -> {
                    notifier.setValue(reply);
                    app.onCharacteristicChanged(gatt, notifier, reply);
                });
            }
        }
    }
}
