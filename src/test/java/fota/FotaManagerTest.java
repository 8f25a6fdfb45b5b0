/*
 * Exercises the single-device update paths: FotaManager started from queryAfterConnected on an SPP
 * link, FotaManager2 driven through FotaStateMachine on a BLE link, and the steps that check image
 * sizes against partitions. Each flashing test puts the Earbud into a linker's host map under
 * ADDRESS, records callbacks as strings, lets the main looper run and then checks the earbud's
 * flash, state and command log. This earbud checks only page checksums and answers unhandled ids
 * with status 1.
 */
package fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static fota.FlashEarbud.ADDRESS;
import static fota.FlashEarbud.file;
import static fota.FlashEarbud.image;
import static fota.FlashEarbud.run;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fota.state.FotaStateMachine;
import app.fota3.FotaAgentStep;
import connection.BleConnection;
import connection.SppConnectionParams;
import device.DeviceRole2;
import lorvevel.gatt.GattClient;
import lorvevel.linker.LorvevelLinker;
import mmi.flow.ProcessStage;

/** The update of one device (FotaManager and its steps) against an earbud that keeps its flash. */
@RunWith(RobolectricTestRunner.class)
public class FotaManagerTest {

    /** The earbud of FotaManager's engine. */
    static final class Earbud extends FlashEarbud {
        Earbud(Context context) {
            super(context, (byte) 0xFF);
        }

        @Override
        void answer(int id, byte[] p) {
            // Ids without a case get a one-byte reply of 1, where the earbuds of the extended
            // engines reply 0; there is no erase case, so 0x0404 gets this reply too.
            switch (id) {
                case 0x1C1E: reply(0x5D, id, 0, p[0], battery); break;
                case 0x1C05: reply(0x5B, id, 0, 0); break;
                // The last version character is '0' plus the requested role byte, so role 0 reads
                // "1.0" and role 1 "1.1", which the dual query test relies on.
                case 0x1C07: reply(0x5D, id, 0, p[0], 3, '1', '.', '0' + p[0]); break;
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
                // Only the checksum is checked; unlike the 155x earbud, pages over non-blank flash
                // are accepted and overwrite it.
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
    }

    /**
     * Records, in order, only the callbacks the tests assert on; the rest do nothing.
     */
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

    /**
     * The linker's host map entry under ADDRESS routes the manager's commands to the earbud's
     * writePacket.
     */
    FotaManager manager(Earbud earbud, Events events) {
        Context context = RuntimeEnvironment.getApplication();
        LorvevelLinker linker = new LorvevelLinker(context);
        linker.mNameHostMap.put(ADDRESS, earbud);
        FotaManager manager = new FotaManager(linker, new SppConnectionParams(ADDRESS));
        manager.listeners.add(events);
        return manager;
    }

    @Test
    public void singleUpdateWritesTheImageAndWaitsForCommit() throws Exception {
        byte[] image = image();
        Earbud earbud = new Earbud(RuntimeEnvironment.getApplication());
        Events events = new Events();
        FotaManager manager = manager(earbud, events);
        manager.agentFilePath = file(image);

        // Starts the exchange; the earbud's replies arrive only as run drives the main looper.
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
        // The first two 4 KB blocks already match; of the rest, bytes 8192 to 12287 are blank in
        // the image, leaving bytes 12288 to 19999 to send.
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
        // Those 7712 bytes make 31 pages, 30 full and one partial, and 31 pages in batches of 4
        // make 8 write commands.
        assertEquals(8, earbud.commands.stream().filter(id -> id == 0x0402).count());
    }

    @Test
    public void leAudioUpdateOfOneEarbudRunsThroughTheStateMachine() throws Exception {
        byte[] image = image();
        Context context = RuntimeEnvironment.getApplication();
        Earbud earbud = new Earbud(context);
        GattClient gatt = new GattClient(context);
        gatt.link = new BleConnection(ADDRESS);
        // FotaManager2 is built on a BleConnection, so the earbud gets a GATT handler whose link,
        // like the earbud's own current state, is a BLE connection for ADDRESS.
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
        // Up to 60 rounds of one second on the main looper, each followed by draining the state
        // machine's own handler looper, stopping early once "transferred" is recorded.
        for (int i = 0; i < 60 && !events.seen.contains("transferred"); i++) {
            run(1);
            shadowOf(machine.smHandler.getLooper()).idle();
        }

        assertArrayEquals(image, Arrays.copyOf(earbud.flash, image.length));
        assertTrue(events.seen.toString(), events.seen.contains("transferred"));
    }

    @Test
    public void eachImageIsCheckedAgainstItsOwnPartition() throws Exception {
        FotaManager2 manager = new FotaManager2(new LorvevelLinker(RuntimeEnvironment.getApplication()),
                new BleConnection(ADDRESS));
        // The partition query's reply: the agent's partition from byte 9, the partner's from 18.
        ByteBuffer reply = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN);
        // Absolute puts leave the buffer position alone and unset bytes stay zero; both partitions
        // share the same base, and only their sizes differ: 64 KB and 32 KB.
        reply.putInt(9, FlashEarbud.PARTITION).putInt(13, 64 * 1024);
        reply.putInt(18, FlashEarbud.PARTITION).putInt(22, 32 * 1024);

        // A pair: a 48 KB agent image fits its 64 KB partition, a 20000-byte partner image its
        // 32 KB one.
        manager.agentStream = new FileInputStream(file(new byte[48 * 1024]));
        manager.partnerStream = new FileInputStream(file(new byte[20000]));
        FotaAgentStep pair = new FotaAgentStep(manager, 3);
        pair.prepare();
        // Both steps return true here; any error is read back from the step's fields.
        assertTrue(pair.onResponse(reply.array(), (byte) 0, 93));
        assertFalse(pair.errorOccurred);

        // One earbud: its 64 KB partition refuses a 64 KB image, which leaves no room for the
        // 4 KB kept back.
        manager.agentStream = new FileInputStream(file(new byte[64 * 1024]));
        app.fota3.FotaStep single = new app.fota3.FotaStep(manager, 0);
        single.prepare();
        assertTrue(single.onResponse(reply.array(), (byte) 0, 93));
        assertEquals(FotaResult.FOTA_BIN_FILE_SIZE_TOO_LARGE, single.errorResult);
    }

    @Test
    public void dualQueryReportsEachEarbudsOwnVersion() {
        Earbud earbud = new Earbud(RuntimeEnvironment.getApplication());
        FotaManager manager = manager(earbud, new Events());
        List<String> versions = new ArrayList<>();
        // A dynamic proxy stands in for the listener, recording only onAgentAddressReceived's
        // first two arguments as "role version" and returning null for every call.
        manager.appListeners.add((FotaAgentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FotaAgentListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAgentAddressReceived")) {
                        versions.add(args[0] + " " + args[1]);
                    }
                    return null;
                }));
        // With dual mode set, the test expects a second entry, for role 1.
        manager.isDualMode = true;

        manager.queryAfterConnected();
        run(3);

        // the agent (role 0) answers version 1.0, the partner (role 1) 1.1
        assertEquals(List.of("0 1.0", "1 1.1"), versions);
    }

    @Test
    public void lowBatteryStopsBeforeAnythingIsWritten() {
        Earbud earbud = new Earbud(RuntimeEnvironment.getApplication());
        earbud.battery = 20;
        Events events = new Events();
        FotaManager manager = manager(earbud, events);
        // The path names no file; the failure expected is the battery one.
        manager.agentFilePath = "/nonexistent";

        manager.queryAfterConnected();
        run(3);

        assertTrue(events.seen.toString(), events.seen.contains("failed BATTERY_LEVEL_LOW"));
        // The run must stop before any command answered by the 0x1C08 case is written.
        assertTrue(earbud.commands.toString(), !earbud.commands.contains(0x1C08));
    }
}
