package fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import app.fota.state.FotaStateMachine;
import app.host.AbstractHost;
import app.host.TxScheduler;
import connection.BleConnection;
import connection.SppConnectionParams;
import device.DeviceRole2;
import lorvevel.gatt.GattClient;
import lorvevel.linker.LorvevelLinker;
import mmi.flow.ProcessStage;
import packet2.CommandPacket;

/** The update of one device (FotaManager and its steps) against an earbud that keeps its flash. */
@RunWith(RobolectricTestRunner.class)
public class FotaManagerTest {

    static final String ADDRESS = "00:11:22:33:44:55";
    static final int PARTITION = 0x00200000;

    /**
     * The earbud: answers each command from its state (update state, flash contents) on the main
     * looper, as a link would.
     */
    static final class Earbud extends AbstractHost {
        final Handler main = new Handler(Looper.getMainLooper());
        final byte[] flash = new byte[64 * 1024];
        int state = 0xFFFF;
        int battery = 100;
        final List<Integer> commands = new ArrayList<>();

        Earbud(Context context) {
            super(context);
            Arrays.fill(flash, (byte) 0xFF);
        }

        @Override
        public boolean writePacket(byte[] raw) {
            int id = (raw[4] & 0xFF) | (raw[5] & 0xFF) << 8;
            byte[] p = Arrays.copyOfRange(raw, 6, raw.length);
            commands.add(id);
            switch (id) {
                case 0x1C1E: reply(0x5D, id, 0, p[0], battery); break;
                case 0x1C07: reply(0x5D, id, 0, p[0], 3, '1', '.', '0'); break;
                case 0x1C04: reply(0x5B, id, 0, state & 0xFF, state >> 8); break;
                case 0x1C00: reply(0x5B, id, concat(new int[]{0, 0, 0}, le(PARTITION), le(flash.length))); break;
                case 0x1C08: reply(0x5D, id, 0); break;
                case 0x1C1C: reply(0x5B, id, 0, 1, 0); break;
                case 0x1C0A: reply(0x5B, id, 0); break;
                case 0x1C06: state = (p[0] & 0xFF) | (p[1] & 0xFF) << 8; reply(0x5B, id, 0); break;
                case 0x0433: eraseStatus(p); break;
                case 0x0431: compare(p); break;
                case 0x0402: write(p); break;
                case 0x1C01: reply(0x5D, id, 0, 1, 0, 0); break;
                default: reply(0x5B, id, 1);
            }
            return true;
        }

        void eraseStatus(byte[] p) {
            int address = readInt(p, 2) - PARTITION;
            int length = readInt(p, 6);
            byte[] bits = new byte[(length / 4096 + 7) / 8];
            for (int block = 0; block < length / 4096; block++) {
                boolean erased = true;
                for (int i = address + block * 4096; i < address + (block + 1) * 4096; i++) {
                    erased &= flash[i] == (byte) 0xFF;
                }
                if (erased) {
                    bits[block / 8] |= (byte) (0x80 >> (block % 8));
                }
            }
            int[] head = concat(new int[]{0, p[0], p[1]}, le(address + PARTITION), le(length),
                    new int[]{bits.length & 0xFF, bits.length >> 8});
            int[] all = Arrays.copyOf(head, head.length + bits.length);
            for (int i = 0; i < bits.length; i++) {
                all[head.length + i] = bits[i];
            }
            reply(0x5D, 0x0433, all);
        }

        void compare(byte[] p) {
            int address = readInt(p, 2);
            int length = readInt(p, 6);
            byte[] digest;
            try {
                digest = MessageDigest.getInstance("SHA-256").digest(
                        Arrays.copyOfRange(flash, address - PARTITION, address - PARTITION + length));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            int[] out = concat(new int[]{0, p[0], p[1]}, le(address), le(length));
            int[] all = Arrays.copyOf(out, out.length + digest.length);
            for (int i = 0; i < digest.length; i++) {
                all[out.length + i] = digest[i];
            }
            reply(0x5D, 0x0431, all);
        }

        void write(byte[] p) {
            int count = p[1];
            int[] out = new int[3 + 4 * count];
            out[1] = p[0];
            out[2] = count;
            for (int i = 0; i < count; i++) {
                int slot = 2 + i * 261;
                int sum = 0;
                for (int j = 0; j < 256; j++) {
                    sum += p[slot + 5 + j] & 0xFF;
                }
                if ((byte) sum != p[slot]) {
                    reply(0x5B, 0x0402, 2);
                    return;
                }
                int address = readInt(p, slot + 1);
                System.arraycopy(p, slot + 5, flash, address - PARTITION, 256);
                for (int j = 0; j < 4; j++) {
                    out[3 + 4 * i + j] = p[slot + 1 + j];
                }
            }
            reply(0x5B, 0x0402, out);
        }

        void reply(int type, int id, int... payload) {
            byte[] bytes = new byte[payload.length];
            for (int i = 0; i < payload.length; i++) {
                bytes[i] = (byte) payload[i];
            }
            byte[] raw = new CommandPacket((byte) type, id, bytes).getRaw((byte) 0);
            main.post(() -> dataListeners.dispatchPacket(raw));
        }

        static int readInt(byte[] p, int at) {
            return (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8 | (p[at + 2] & 0xFF) << 16 | (p[at + 3] & 0xFF) << 24;
        }

        static int[] le(int v) {
            return new int[]{v & 0xFF, (v >> 8) & 0xFF, (v >> 16) & 0xFF, (v >> 24) & 0xFF};
        }

        static int[] concat(int[]... parts) {
            int[] out = new int[0];
            for (int[] part : parts) {
                int at = out.length;
                out = Arrays.copyOf(out, at + part.length);
                System.arraycopy(part, 0, out, at, part.length);
            }
            return out;
        }

        @Override public void setDeviceName(String name) { }
        @Override public boolean isReady() { return true; }
        @Override public void reopen() { }
        @Override public void init() { }
        @Override public void setDataCallback(TxScheduler.TxData callback) { }
        @Override public void closeBus() { }
        @Override public boolean isConnected() { return true; }
    }

    static final class Events implements FotaCallback {
        final List<String> seen = new ArrayList<>();
        @Override public void onQueryStarted() { seen.add("query"); }
        @Override public void onProgressChanged(int progress, DeviceRole2 role) { seen.add("progress " + progress); }
        @Override public void onTransferCompleted() { seen.add("transferred"); }
        @Override public void onRhoStarted() { }
        @Override public void onRhoCompleted() { }
        @Override public void onDeviceRebooted() { }
        @Override public void onCompleted() { }
        @Override public void onFailed(FotaResult result) { seen.add("failed " + result); }
    }

    FotaManager manager(Earbud earbud, Events events) {
        Context context = RuntimeEnvironment.getApplication();
        LorvevelLinker linker = new LorvevelLinker(context);
        linker.mNameHostMap.put(ADDRESS, earbud);
        FotaManager manager = new FotaManager(linker, new SppConnectionParams(ADDRESS));
        manager.listeners.add(events);
        return manager;
    }

    static void run(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static byte[] image() {
        byte[] image = new byte[20000];
        new Random(7).nextBytes(image);
        Arrays.fill(image, 8192, 12288, (byte) 0xFF);
        return image;
    }

    static String file(byte[] image) throws Exception {
        File file = File.createTempFile("image", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        return file.getPath();
    }

    @Test
    public void singleUpdateWritesTheImageAndWaitsForCommit() throws Exception {
        byte[] image = image();
        Earbud earbud = new Earbud(RuntimeEnvironment.getApplication());
        Events events = new Events();
        FotaManager manager = manager(earbud, events);
        manager.agentFilePath = file(image);

        manager.queryAfterConnected();
        run(5);

        assertEquals(0x0211, earbud.state);
        assertArrayEquals(image, Arrays.copyOf(earbud.flash, image.length));
        assertTrue(events.seen.toString(), events.seen.contains("transferred"));
        // 63 pages of 256 bytes in batches of 4; the blank 4 KB block (16 pages) is not sent
        assertEquals(16, earbud.commands.stream().filter(id -> id == 0x0402).count());
    }

    @Test
    public void blocksAlreadyOnTheDeviceAreNotWrittenAgain() throws Exception {
        byte[] image = image();
        Earbud earbud = new Earbud(RuntimeEnvironment.getApplication());
        System.arraycopy(image, 0, earbud.flash, 0, 8192);
        Events events = new Events();
        FotaManager manager = manager(earbud, events);
        manager.agentFilePath = file(image);

        manager.queryAfterConnected();
        run(5);

        assertArrayEquals(image, Arrays.copyOf(earbud.flash, image.length));
        assertTrue(events.seen.toString(), events.seen.contains("transferred"));
        // the two matching blocks are compared, not written: 31 pages of the last two blocks
        assertTrue(earbud.commands.contains(0x0431));
        assertEquals(8, earbud.commands.stream().filter(id -> id == 0x0402).count());
    }

    @Test
    public void leAudioUpdateOfOneEarbudRunsThroughTheStateMachine() throws Exception {
        byte[] image = image();
        Context context = RuntimeEnvironment.getApplication();
        Earbud earbud = new Earbud(context);
        GattClient gatt = new GattClient(context);
        gatt.link = new BleConnection(ADDRESS);
        earbud.handler = gatt;
        earbud.currentState = new BleConnection(ADDRESS);
        LorvevelLinker linker = new LorvevelLinker(context);
        linker.mNameHostMap.put(ADDRESS, earbud);
        FotaManager2 manager = new FotaManager2(linker, new BleConnection(ADDRESS));
        Events events = new Events();
        manager.fotaCallbacks.add(events);
        manager.filePath = file(image);
        FotaStateMachine machine = new FotaStateMachine(manager);

        manager.notifyStateObservers(ProcessStage.Initialize);
        for (int i = 0; i < 60 && !events.seen.contains("transferred"); i++) {
            run(1);
            shadowOf(machine.smHandler.getLooper()).idle();
        }

        assertArrayEquals(image, Arrays.copyOf(earbud.flash, image.length));
        assertTrue(events.seen.toString(), events.seen.contains("transferred"));
    }

    @Test
    public void lowBatteryStopsBeforeAnythingIsWritten() {
        Earbud earbud = new Earbud(RuntimeEnvironment.getApplication());
        earbud.battery = 20;
        Events events = new Events();
        FotaManager manager = manager(earbud, events);
        manager.agentFilePath = "/nonexistent";

        manager.queryAfterConnected();
        run(3);

        assertTrue(events.seen.toString(), events.seen.contains("failed BATTERY_LEVEL_LOW"));
        assertTrue(earbud.commands.toString(), !earbud.commands.contains(0x1C08));
    }
}
