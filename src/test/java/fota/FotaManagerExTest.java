/*
 * Drives both update engines end to end against in-memory earbuds: each test puts a fake earbud
 * into a linker's host map under ADDRESS, builds the manager on that linker with listeners that
 * record strings, starts the update and runs the main looper for a few seconds. Earbud155x refuses
 * pages that fail their checksum or land on unerased flash, while Earbud1562 starts with non-0xFF
 * flash and writes without checks. The tests then compare the earbud's flash, stored state and
 * command log with the expected outcome.
 */
package fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static fota.FlashEarbud.ADDRESS;
import static fota.FlashEarbud.file;
import static fota.FlashEarbud.image;
import static fota.FlashEarbud.run;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fota.FotaExListener;
import app.fota.FotaListener;
import app.fota.FotaManagerEx;
import connection.SppConnectionParams;
import lorvevel.linker.LorvevelLinker;

/** Updates through the 155x and 1562 engines against earbuds that keep their flash. */
@RunWith(RobolectricTestRunner.class)
public class FotaManagerExTest {

    /** A 155x earbud. */
    static final class Earbud155x extends FlashEarbud {
        Earbud155x(Context context) {
            // Flash starts at 0xFF, so blank and eraseStatus treat every untouched region as
            // erased.
            super(context, (byte) 0xFF);
        }

        @Override
        void answer(int id, byte[] p) {
            // Each case answers one command id; ids without a case get a type 0x5B reply holding
            // one zero byte.
            switch (id) {
                case 0x1C00: reply(0x5B, id, concat(new int[]{0, 0, 0}, le(PARTITION), le(flash.length))); break;
                case 0x1C1E: reply(0x5D, id, 0, p[0], battery); break;
                case 0x1C07: reply(0x5D, id, 0, p[0], 3, '1', '.', '0'); break;
                case 0x0A00: reply(0x5B, id, new int[44]); break;
                case 0x1C04: reply(0x5B, id, 0, state & 0xFF, state >> 8); break;
                case 0x1C08: reply(0x5D, id, 0); break;
                // Stores the little-endian value of payload bytes 0 and 1, which the 0x1C04 case
                // then reports back.
                case 0x1C06: state = (p[0] & 0xFF) | (p[1] & 0xFF) << 8; reply(0x5B, id, 0); break;
                case 0x0433: eraseStatus(p); break;
                case 0x0431: compare(p); break;
                case 0x0404: erase(p); break;
                case 0x0402: write(p); break;
                case 0x1C01: reply(0x5B, id, 0, 1); break;
                default: reply(0x5B, id, 0);
            }
        }

        void erase(byte[] p) {
            // Unlike the erase-status request, this one carries the length first, at bytes 1 to 4,
            // and the address after it, at 5 to 8.
            int length = readInt(p, 1);
            int address = readInt(p, 5);
            Arrays.fill(flash, address - PARTITION, address - PARTITION + length, (byte) 0xFF);
            reply(0x5D, 0x0404, concat(new int[]{0, p[0]}, le(length), le(address)));
        }

        void write(byte[] p) {
            // After p[0] and the page count in p[1], each 261-byte slot holds a checksum byte, a
            // four-byte address and 256 data bytes; page 1's slot starts at byte 263 and its data
            // at 268.
            int count = p[1];
            int[] out = new int[3 + 4 * count];
            out[1] = p[0];
            out[2] = count;
            for (int i = 0; i < count; i++) {
                int slot = 2 + i * 261;
                int sum = 0;
                for (int j = 0; j < 256; j++) {
                    // The checksum is this sum kept to its low 8 bits by the byte cast below.
                    sum += p[slot + 5 + j] & 0xFF;
                }
                int address = readInt(p, slot + 1) - PARTITION;
                // A bad checksum or a page that is not all 0xFF ends the batch with status 2, so a
                // stale block must be erased before it is rewritten; pages earlier in the batch
                // stay copied.
                if ((byte) sum != p[slot] || !blank(address, 256)) {
                    reply(0x5B, 0x0402, 2);
                    return;
                }
                System.arraycopy(p, slot + 5, flash, address, 256);
                for (int j = 0; j < 4; j++) {
                    out[3 + 4 * i + j] = p[slot + 1 + j];
                }
            }
            // Success echoes p[0] and the count, then each page's four address bytes in order.
            reply(0x5B, 0x0402, out);
        }
    }

    /**
     * A 1562 earbud: the commands of the 1562 engine, answered from its update state and flash.
     */
    static final class Earbud1562 extends FlashEarbud {
        Earbud1562(Context context) {
            // Flash starts at 0x55, which blank does not count as erased; the erase-status and
            // compare ids have no case here, so they get the default zero reply.
            super(context, (byte) 0x55);
        }

        @Override
        void answer(int id, byte[] p) {
            switch (id) {
                case 0x1C00: reply(0x5D, id, concat(new int[]{0, 1, p[2], 0, 0}, le(PARTITION), le(flash.length))); break;
                case 0x1C07: reply(0x5D, id, 0, 1, 3, 3, 'v', '1', '0'); break;
                case 0x1C04: reply(0x5D, id, 0, 1, 0xFF, state & 0xFF, state >> 8); break;
                case 0x0CD6: reply(0x5D, id, 0, 0, battery); break;
                // Here the state value sits at payload bytes 2 and 3.
                case 0x1C06: state = (p[2] & 0xFF) | (p[3] & 0xFF) << 8; reply(0x5D, id, 0); break;
                case 0x0404: erase(p); break;
                case 0x0402: write(p); break;
                default: reply(0x5D, id, 0);
            }
        }

        void erase(byte[] p) {
            // The address comes first, at bytes 3 to 6, and the length after it, at 7 to 10.
            int address = readInt(p, 3);
            int length = readInt(p, 7);
            Arrays.fill(flash, address - PARTITION, address - PARTITION + length, (byte) 0xFF);
            reply(0x5D, 0x0404, concat(new int[]{0, 1, p[1], p[2]}, le(address)));
        }

        void write(byte[] p) {
            int count = p[1];
            int[] out = new int[3 + 4 * count];
            out[1] = p[0];
            out[2] = count;
            for (int i = 0; i < count; i++) {
                int slot = 2 + i * 261;
                int address = readInt(p, slot + 1) - PARTITION;
                // No checksum or blank check: each page is copied as given.
                System.arraycopy(p, slot + 5, flash, address, 256);
                for (int j = 0; j < 4; j++) {
                    out[3 + 4 * i + j] = p[slot + 1 + j];
                }
            }
            reply(0x5B, 0x0402, out);
        }
    }

    /** What the 155x manager's listeners hear; the listener methods keep the names they have. */
    static final class Events155x {
        /**
         * Entries in callback order; the tests search it for "version 1.0", "transferred" and
         * error entries.
         */
        final List<String> seen = new ArrayList<>();
        final FotaExListener ex = new FotaExListener() {
            @Override public void onStarted() { seen.add("transferred"); }
            @Override public void onProgress(int command, int result) { seen.add("error " + result); }
            @Override public void onEnabledChanged(boolean status) { }
            @Override public void onCompleted() { }
            @Override public void onFailed() { }
            @Override public void onCancelled() { }
            @Override public void onStage(int stage) { }
        };
        final FotaListener app = new FotaListener() {
            @Override public void onAppError(int command, int result) { seen.add("failed " + command + "/" + result); }
            @Override public void onResponse(byte role, String version) { seen.add("version " + version); }
            @Override public void onEnabledChanged(boolean enabled) { }
            @Override public void onStarted() { }
            @Override public void onCompleted() { }
            @Override public void onFailed() { }
            @Override public void onRebooted() { }
            @Override public void onFinished() { }
            @Override public void onAborted() { }
            @Override public void onVerified() { }
            @Override public void onPrepared() { }
            @Override public void onResumed() { }
            @Override public void onPaused() { }
        };
    }

    /**
     * Putting the earbud in the linker's host map under ADDRESS routes the manager's commands to
     * its writePacket; the extended listener goes straight into the listener map, the other
     * through addListener.
     */
    FotaManagerEx manager155x(Earbud155x earbud, Events155x events) {
        Context context = RuntimeEnvironment.getApplication();
        LorvevelLinker linker = new LorvevelLinker(context);
        linker.mNameHostMap.put(ADDRESS, earbud);
        FotaManagerEx manager = new FotaManagerEx(ADDRESS, linker);
        manager.listenerMgr.listeners.put("test", events.ex);
        manager.addListener("test", events.app);
        return manager;
    }

    @Test
    public void singleUpdateOf155xWritesTheImageAndWaitsForCommit() throws Exception {
        byte[] image = image();
        Earbud155x earbud = new Earbud155x(RuntimeEnvironment.getApplication());
        Events155x events = new Events155x();
        FotaManagerEx manager = manager155x(earbud, events);
        manager.filePath = file(image);

        manager.start2(new SppConnectionParams(ADDRESS), 30, false, false);
        run(5);

        assertTrue(events.seen.toString(), events.seen.contains("version 1.0"));
        // The state is the last value the engine stored through the 0x1C06 case.
        assertEquals(0x0211, earbud.state);
        assertArrayEquals(image, Arrays.copyOf(earbud.flash, image.length));
        assertTrue(events.seen.toString(), events.seen.contains("transferred"));
    }

    @Test
    public void blocksOfAnOlderImageAreErasedBeforeTheyAreWritten() throws Exception {
        byte[] image = image();
        Earbud155x earbud = new Earbud155x(RuntimeEnvironment.getApplication());
        // Block 0 already matches the image, block 1 holds 0x55 so its pages would be refused
        // until erased, and blocks 2 onward stay 0xFF.
        System.arraycopy(image, 0, earbud.flash, 0, 4096);
        Arrays.fill(earbud.flash, 4096, 8192, (byte) 0x55);
        Events155x events = new Events155x();
        FotaManagerEx manager = manager155x(earbud, events);
        manager.filePath = file(image);

        manager.start2(new SppConnectionParams(ADDRESS), 30, false, false);
        run(5);

        assertArrayEquals(image, Arrays.copyOf(earbud.flash, image.length));
        assertTrue(events.seen.toString(), events.seen.contains("transferred"));
        // the first block already holds the image; only the second is erased
        assertEquals(1, earbud.commands.stream().filter(id -> id == 0x0404).count());
    }

    fota.manager.FotaManagerEx manager1562(Earbud1562 earbud, List<String> seen) {
        Context context = RuntimeEnvironment.getApplication();
        LorvevelLinker linker = new LorvevelLinker(context);
        linker.mNameHostMap.put(ADDRESS, earbud);
        fota.manager.FotaManagerEx manager = new fota.manager.FotaManagerEx(ADDRESS, linker);
        // The 1562 manager has its own listener types; onError turns the numeric result into its
        // FotaResult name, giving entries like "error BATTERY_LOW".
        manager.exListenerManager.listeners.put("test", new fota.manager.FotaExListener() {
            @Override public void onTransferCompleted() { seen.add("transferred"); }
            @Override public void onError(int stage, int result) { seen.add("error " + app.fota2.FotaResult.fromInt(result)); }
            @Override public void onEnabledChanged(boolean enabled) { }
            @Override public void onCompleted() { }
            @Override public void onRebooted() { }
            @Override public void onProgressChanged(int role, int progress) { }
        });
        return manager;
    }

    @Test
    public void singleUpdateOf1562WritesTheImageAndWaitsForCommit() throws Exception {
        byte[] image = image();
        Earbud1562 earbud = new Earbud1562(RuntimeEnvironment.getApplication());
        List<String> seen = new ArrayList<>();
        fota.manager.FotaManagerEx manager = manager1562(earbud, seen);
        manager.setSingleFilePath(file(image), null);

        manager.start3(new SppConnectionParams(ADDRESS), 5000, false, false);
        run(5);

        assertEquals(0x0211, earbud.state);
        // The flash started at 0x55, so the image's 0xFF block matches only if the update erased
        // or wrote it.
        assertArrayEquals(image, Arrays.copyOf(earbud.flash, image.length));
        assertTrue(seen.toString(), seen.contains("transferred"));
    }

    @Test
    public void lowBatteryStops1562UpdateBeforeAnythingIsErased() throws Exception {
        Earbud1562 earbud = new Earbud1562(RuntimeEnvironment.getApplication());
        // Reported as the third byte of the 0x0CD6 reply.
        earbud.battery = 20;
        List<String> seen = new ArrayList<>();
        fota.manager.FotaManagerEx manager = manager1562(earbud, seen);
        manager.setSingleFilePath(file(image()), null);

        manager.start3(new SppConnectionParams(ADDRESS), 5000, false, false);
        run(3);

        // The list must hold only this entry, so no transfer event came either.
        assertEquals(List.of("error BATTERY_LOW"), seen);
        assertTrue(earbud.commands.toString(), !earbud.commands.contains(0x0404));
    }
}
