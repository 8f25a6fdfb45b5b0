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
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import protocol.CommandId;

/**
 * Stand-in for the Aero earbuds (a device that can't be had), behind Robolectric's Bluetooth GATT
 * shadows (ShadowBluetoothDevice, ShadowBluetoothGatt). It lives with the tests because it needs
 * Robolectric's classes.
 *
 * When the app connects (BudConnection through BluetoothDevice.connectGatt) the earbuds offer
 * their two GATT service pairs (main and alternate, each with a write and a notify
 * characteristic, the latter with its 0x2902 descriptor), report the link as connected, and then
 * answer the service discovery and the MTU request as Robolectric's shadow does. Every write is
 * acknowledged. The packets BudConnection writes on the main pair are [report, id, length,
 * payload...]: a report with bit 7 set stores the payload in the register (report & 0x3f, id) that
 * the earbuds keep; a report with bit 7 clear reads that register, and the earbuds notify
 * [report | 0x40, id, length, value...] on the main notify characteristic (BudGattCallback.matchesPacket
 * ignores bit 6). Two writes are commands: 80 c0 resets the settings to the factory ones, 80 c1
 * makes both buds advertise for an update, so that the phone's LE scan finds them.
 *
 * The alternate pair carries "PA" packets (50 41 06 00, the length of the rest, low first, then the
 * command byte and its arguments), which may come in pieces; each is answered at once with a "PI"
 * packet on the alternate notify characteristic (a 10-byte header whose bytes 8-9 give the length
 * of the rest, then the command, 0, the status and the data): 0x31 gives the battery voltages in mV
 * (left, right; two bytes each, low first), 0x34 the firmware version of the bud, 0x3c reboots,
 * and the update commands of protocol.CommandId work on the bud's load region, whose content
 * becomes the bud's image with Update. The partner bud (the address one above in its fourth byte)
 * takes its update over its own link the same way.
 */
public final class AeroEarbuds {

    public static final UUID MAIN_SERVICE = UUID.fromString("4157b00b-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID MAIN_WRITE = UUID.fromString("4157b611-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID MAIN_NOTIFY = UUID.fromString("4157b612-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID ALT_SERVICE = UUID.fromString("4157a00a-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID ALT_WRITE = UUID.fromString("4157b511-d129-aeb5-859b-d547e30ffcb1");
    public static final UUID ALT_NOTIFY = UUID.fromString("4157b512-d129-aeb5-859b-d547e30ffcb1");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The chip id register (a chip of the 1.3 family, whose load region is checked by CRC-16). */
    private static final int CHIP_ID_ADDRESS = 0x4001e688;
    private static final int CHIP_ID = 40309282;

    public final BluetoothDevice device;
    public final BluetoothDevice partner;
    /** Battery voltages of the left and right bud in mV; 0 means that bud is not there. */
    public final int[] millivolts = {4000, 4000};
    /** The image that each bud (0 this one, 1 the partner) took in its last update, or null. */
    public final byte[][] images = new byte[2][];
    private final Map<Integer, byte[]> registers = new HashMap<>();
    private final Map<Integer, byte[]> factory;
    private final ByteArrayOutputStream[] loadRegions = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    private final int[] readAddresses = new int[2];
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AeroEarbuds(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(gatt -> accept(gatt, 0));
        String fourth = String.format("%02X", Integer.parseInt(address.substring(9, 11), 16) + 1);
        partner = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.substring(0, 9) + fourth + address.substring(11));
        shadowOf(partner).setGattConnectionInterceptor(gatt -> accept(gatt, 1));
        setRegister(0, 2, name.getBytes(StandardCharsets.UTF_8));
        setRegister(0, 1, 1, 3, 60, 1, 3, 60);
        setRegister(0, 4, 0);
        setRegister(0, 71, factoryButtons());
        setRegister(0, 128, 0);
        setRegister(1, 1, 1);
        setRegister(1, 3, new byte[50]);
        setRegister(1, 16, 0);
        setRegister(1, 64, 0);
        factory = new HashMap<>(registers);
    }

    /**
     * The factory button table: per bud three groups of five 3-byte actions; group 0 holds the
     * actions (the third and fourth: click thrice and long press), group 2's first the slide.
     */
    private static byte[] factoryButtons() {
        byte[] table = new byte[90];
        int[][] actions = {{1, 9, 0, 12, 0}, {1, 9, 0, 7, 0}};
        int[][] slides = {{3, 0, 48, 2, 0, 48}, {6, 63, 240, 5, 63, 240}};
        for (int bud = 0; bud < 2; bud++) {
            for (int i = 0; i < 45; i++) {
                table[bud * 45 + i] = (byte) (i % 3 == 2 ? 1 : 0);
            }
            for (int action = 0; action < 5; action++) {
                table[bud * 45 + action * 3] = (byte) actions[bud][action];
                table[bud * 45 + action * 3 + 2] = (byte) (actions[bud][action] == 0 ? 1 : 48);
            }
            for (int i = 0; i < 3; i++) {
                table[bud * 45 + 15 + i] = (byte) slides[bud][i];
                table[bud * 45 + 30 + i] = (byte) slides[bud][3 + i];
            }
        }
        return table;
    }

    public void setRegister(int report, int id, byte... value) {
        registers.put(((report & 0x3f) << 8) | (id & 0xff), value.clone());
    }

    public void setRegister(int report, int id, int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        setRegister(report, id, bytes);
    }

    /** The register's value, or null if nothing was stored in it. */
    public byte[] register(int report, int id) {
        return registers.get(((report & 0x3f) << 8) | (id & 0xff));
    }

    private void accept(BluetoothGatt gatt, int bud) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService main = service(shadow, MAIN_SERVICE, MAIN_WRITE, MAIN_NOTIFY);
        BluetoothGattService alt = service(shadow, ALT_SERVICE, ALT_WRITE, ALT_NOTIFY);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), bud, main.getCharacteristic(MAIN_NOTIFY), alt.getCharacteristic(ALT_NOTIFY)));
        // Only this link is told: the bud may already be linked to the phone over another one.
        shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private static BluetoothGattService service(ShadowBluetoothGatt shadow, UUID uuid, UUID write, UUID notify) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(write,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(notify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        return service;
    }

    /** The answer to one packet of the main pair, or null when the packet gets none. */
    private byte[] answer(byte[] packet) {
        if (packet.length < 3) {
            return null;
        }
        int report = packet[0] & 0xff;
        int id = packet[1] & 0xff;
        if (report == 0x80 && id == 0xc0) {
            byte[] name = register(0, 2);
            factory.forEach((key, value) -> registers.put(key, value.clone()));
            setRegister(0, 2, name);
        } else if (report == 0x80 && id == 0xc1) {
            for (BluetoothDevice bud : new BluetoothDevice[] {device, partner}) {
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(bud, null, -50, 0));
            }
        } else if ((report & 0x80) != 0) {
            setRegister(report, id, Arrays.copyOfRange(packet, 3, Math.min(packet.length, 3 + (packet[2] & 0xff))));
        } else {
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
        return null;
    }

    /** The "PI" answer to one "PA" command (its command byte and arguments) sent to the bud. */
    private byte[] answer(int bud, byte[] command) {
        int code = command[0] & 0xff;
        ByteBuffer arguments = ByteBuffer.wrap(command, 1, command.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        int status = 0;
        if (code == 0x31) {
            data.putShort((short) millivolts[0]).putShort((short) millivolts[1]);
        } else if (code == 0x34) {
            data.put(register(0, 1), bud * 3, 3);
        } else if (code == CommandId.Storage_read.getValue()) {
            readAddresses[bud] = arguments.getInt();
        } else if (code == CommandId.More_frame_read.getValue()) {
            data.putInt(readAddresses[bud] == CHIP_ID_ADDRESS ? CHIP_ID : 0);
        } else if (code == CommandId.Erase_load_region.getValue()) {
            loadRegions[bud].reset();
        } else if (code == CommandId.Load_more.getValue()) {
            loadRegions[bud].write(command, 1, command.length - 1);
        } else if (code == CommandId.Calc_load_region_crc.getValue()) {
            data.putShort(crc16(Arrays.copyOf(loadRegions[bud].toByteArray(), arguments.getInt())));
        } else if (code == CommandId.Update.getValue()) {
            images[bud] = loadRegions[bud].toByteArray();
        } else if (code != CommandId.Ota_mode.getValue() && code != CommandId.Set_load_info.getValue() && code != 0x3c) {
            status = 2;
        }
        byte[] reply = new byte[13 + data.position()];
        reply[0] = 'P';
        reply[1] = 'I';
        reply[2] = 1;
        reply[8] = (byte) (reply.length - 10);
        reply[9] = (byte) ((reply.length - 10) >> 8);
        reply[10] = (byte) code;
        reply[12] = (byte) status;
        System.arraycopy(data.array(), 0, reply, 13, data.position());
        return reply;
    }

    /** CRC-16/CCITT (initial value 0xffff). */
    private static short crc16(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }

    /** Stands between the app's GATT callback and the shadow: sees the writes, answers them. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final int bud;
        private final BluetoothGattCharacteristic mainNotify;
        private final BluetoothGattCharacteristic altNotify;
        /** What came on the alternate pair and makes no whole packet yet. */
        private byte[] pending = new byte[0];

        Link(BluetoothGattCallback app, int bud, BluetoothGattCharacteristic mainNotify, BluetoothGattCharacteristic altNotify) {
            this.app = app;
            this.bud = bud;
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
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (!characteristic.getUuid().equals(ALT_WRITE)) {
                byte[] reply = answer(packet);
                if (reply != null) {
                    // The answer comes after the write returns, as it does over the air.
                    handler.post(() -> {
                        mainNotify.setValue(reply);
                        app.onCharacteristicChanged(gatt, mainNotify, reply);
                    });
                }
                return;
            }
            pending = Arrays.copyOf(pending, pending.length + packet.length);
            System.arraycopy(packet, 0, pending, pending.length - packet.length, packet.length);
            int end;
            while (pending.length > 6 && pending.length >= (end = 6 + ((pending[4] & 0xff) | (pending[5] & 0xff) << 8))) {
                byte[] reply = answer(bud, Arrays.copyOfRange(pending, 6, end));
                pending = Arrays.copyOfRange(pending, end, pending.length);
                altNotify.setValue(reply);
                app.onCharacteristicChanged(gatt, altNotify, reply);
            }
        }
    }
}
