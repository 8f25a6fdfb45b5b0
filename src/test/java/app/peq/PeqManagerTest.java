/*
 * Exercises PeqManager's PEQ save and load jobs against buds that keep NV keys and also capture
 * the coefficients sent for real-time use. Static NV key bases are set before each test,
 * PeqListener events are collected as strings, and the stored bytes are decoded by hand to check
 * their layout. The save test builds coefficients, queues the save stages and polls the queue; the
 * load test seeds a group's band and extra records and expects them reported in order.
 */
package app.peq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.peq.data.PeqBand;
import app.peq.data.PeqUiData;
import app.peq.data.PeqUiExtData;
import app.peq.manager.PeqListener;
import app.peq.manager.PeqManager;
import sdk.EarbudHost;

/** The PEQ jobs of PeqManager against earbuds that keep their NV keys and DSP coefficients. */
@RunWith(RobolectricTestRunner.class)
public class PeqManagerTest {

    /** Buds that also take coefficients into the DSP in real time (0x0E03). */
    static final class Buds extends EarbudHost {
        /**
         * Payload of the latest 0x0E03 packet; stays null until one arrives.
         */
        byte[] dspCoefs;

        Buds() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void answer(Bud bud, int type, int id, byte[] p, List<byte[]> out) {
            if (id == 0x0E03) {
                dspCoefs = p;
                out.add(packet(0x5B, id, 0));
            } else if (id == 0x09FD) {
                // The key is the little-endian u16 at payload offset 1: 0 when the bud holds it, 1
                // when not.
                out.add(packet(0x5B, id, bud.nvKeys.containsKey(u16(p, 1)) ? 0 : 1));
            } else {
                super.answer(bud, type, id, p, out);
            }
        }
    }

    static final class Events implements PeqListener {
        final List<String> seen = new ArrayList<>();
        /**
         * describe() output is compared verbatim by the load test.
         */
        @Override public void onLoadPeqUiData(PeqUiData data) { seen.add("ui " + data.describe()); }
        @Override public void onLoadPeqUiExtData(PeqUiExtData data) { seen.add("ext sampleRate=" + data.sampleRate); }
        @Override public void onLoadBackupPeqSubContent() { }
        @Override public void onActionCompleted(PeqManager.PeqCommand action) { seen.add("done " + action); }
        @Override public void onActionError(PeqManager.PeqCommand action) { seen.add("error " + action); }
        @Override public void onResponseTimeout(String from) { seen.add("timeout " + from); }
    }

    /** The NV key bases are static and follow the chip (getPeqControl); these are the AB1568 ones. */
    @Before
    public void useTheAb1568Keys() {
        // Being static, these would otherwise carry whatever an earlier test or chip left set.
        PeqManager.coefAddrBase = 0xF233;
        PeqManager.uiAddrBase = 0xF234;
        PeqManager.extAddrBase = 0xF260;
    }

    @Test
    public void updateAndSaveSendsTheCoefficientsAndStoresThemUnderTheGroupKey() {
        Buds buds = new Buds();
        PeqManager manager = new PeqManager(buds);
        Events events = new Events();
        manager.listenerMgr.listeners.put("test", events);
        // The last argument enables the first two bands and disables the third, which is why the
        // stored sets below count two bands.
        PeqUiData ui = new PeqUiData(new PeqBand[]{
                new PeqBand((byte) 2, 1000f, 500f, 6f, (byte) 1),
                new PeqBand((byte) 4, 8000f, 4000f, -3f, (byte) 1),
                new PeqBand((byte) 3, 100f, 50f, 2f, (byte) 0)});

        manager.currentCommand = PeqManager.PeqCommand.UpdateAndSave;
        // Coefficients must exist in coefByRate before the save stage is built from them.
        assertTrue(manager.generateCoefs6(ui));
        manager.peqData.stageQueue.offer(new StageSaveCommand(manager, manager.coefByRate));
        manager.queueSaveCoef(1, PeqManager.Role.AGENT);
        manager.startPollStageQueue6();
        EarbudHost.run();

        assertEquals(List.of("done UpdateAndSave"), events.seen);
        // Group 1's key is 0xF27D: the set count, two reserved bytes, then per rate its Hz, its
        // coefficient count and the coefficients (two enabled bands, five each).
        byte[] stored = buds.agent.nvKeys.get(0xF27D);
        assertNotNull(stored);
        assertEquals(2, EarbudHost.u16(stored, 0));
        // Traced: 4 header bytes, then per rate 6 bytes of rate and count plus 10 two-byte
        // coefficients, 26 each; two rates make 56.
        assertEquals(4 + 2 * (6 + 10 * 2), stored.length);
        List<Integer> rates = new ArrayList<>();
        for (int at = 4; at < stored.length; at += 26) {
            // The rate is read as three little-endian bytes; the step of 26 walks one rate block
            // at a time.
            rates.add((stored[at] & 0xFF) | (stored[at + 1] & 0xFF) << 8 | (stored[at + 2] & 0xFF) << 16);
            assertEquals(10, EarbudHost.u16(stored, at + 4));
        }
        // Sorted because the order of rates in the key is not asserted.
        rates.sort(null);
        assertEquals(List.of(44100, 48000), rates);
        // The real-time packet carries the same sets after its mode byte.
        assertArrayEquals(stored, Arrays.copyOfRange(buds.dspCoefs, 1, buds.dspCoefs.length));
        // The EQ record list points at the new key, and the scheduler is released at the end.
        assertArrayEquals(new byte[]{0x7D, (byte) 0xF2}, buds.agent.nvKeys.get(0xF234));
        assertEquals("LorvevelPEQ", buds.released.get(buds.released.size() - 1));
    }

    @Test
    public void loadingAGroupReadsItsBandsAndExtraData() {
        Buds buds = new Buds();
        PeqBand band = new PeqBand((byte) 2, 1000f, 500f, 6f, (byte) 1);
        // Layout built here: byte 0 is the group, then from byte 2 enable, type and four-byte
        // frequency, gain, bandwidth and Q.
        byte[] ui = new byte[2 + PeqBand.SIZE];
        ui[0] = 2;
        ui[2] = band.enable;
        ui[3] = band.type;
        System.arraycopy(band.freqBytes, 0, ui, 4, 4);
        System.arraycopy(band.gainBytes, 0, ui, 8, 4);
        System.arraycopy(band.bwBytes, 0, ui, 12, 4);
        System.arraycopy(band.qBytes, 0, ui, 16, 4);
        buds.agent.nvKeys.put(0xEF02, ui);
        byte[] ext = new byte[18];
        // Bytes 8 and 9 are 0x03E8 low byte first, the 1000 reported as sampleRate.
        ext[8] = (byte) 0xE8;
        ext[9] = 0x03;
        // Group 2's extra record sits at the base plus the group number.
        buds.agent.nvKeys.put(PeqManager.extAddrBase + 2, ext);
        PeqManager manager = new PeqManager(buds);
        Events events = new Events();
        manager.listenerMgr.listeners.put("test", events);

        manager.loadUiData(2, PeqManager.Role.AGENT);
        EarbudHost.run();

        // The band record is reported before the extra record, and the job's completion comes
        // last.
        assertEquals(List.of("ui group=2, rescale=0, bands=[" + band + "]", "ext sampleRate=1000",
                "done LoadUiData"), events.seen);
    }
}
