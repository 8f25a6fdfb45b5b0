/*
 * Runs a V1V2Plugin over a GaiaManager connected to ForgeEarbuds. Host, registered as a Worker,
 * starts the plugin on any status, hands it each received frame as a V1V2Packet and stops it.
 * Plugin pushes every outcome onto results, and next polls that queue for up to five seconds.
 * Before each test, connect builds a new GaiaClient, seeds the VOLUME value and waits for onStart;
 * afterwards, disconnect terminates the manager.
 */
package plugin.v1v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import gaia.GaiaClient;
import gaia.GaiaManager;
import gaia.plugin.Packet;
import gaia.plugin.Worker;
import link.ForgeEarbuds;
import model.ButtonAction;
import protocol.PacketStatus;
import protocol.V1V2Packet;
import transport.SendOptions;
import transport.TransportBinding;

/**
 * A GAIA v1/v2 plugin (GaiaPlugin, V1V2Plugin, V1V2Packet) against the stand-in earbuds: the
 * GAIA manager finds the device's version, then the plugin reads and writes a value; then the
 * ways a command ends without success.
 */
@RunWith(RobolectricTestRunner.class)
public class V1V2PluginTest {

    /** A v1/v2 command the earbuds hold a value for; with bit 0x0080 it reads the value. */
    static final int VOLUME = 0x0201;
    /**
     * Registers for an event whose number is the payload byte; the notification test registers 7
     * and then raises event 7.
     */
    static final int REGISTER_NOTIFICATION = 0x4001;

    /** A plugin that records what it is told. */
    static final class Plugin extends V1V2Plugin {
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Filled by the plugin's callbacks and drained by next on the test thread; success and
         * failure entries are {outcome, received, sent}, send results {action, packet}.
         */
        final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

        Plugin(TransportBinding link) {
            super(link);
        }

        @Override
        public boolean isNotificationManaged(V1V2Packet packet) {
            // With false, every notification is unmanaged, which the notification test needs to
            // get a not-supported acknowledgement.
            return false;
        }

        @Override
        public void onPacketFailed(V1V2Packet receivedPacket, V1V2Packet sentPacket) {
            results.add(new Object[] { "failed", receivedPacket, sentPacket });
        }

        @Override
        public void onPacketSucceeded(V1V2Packet receivedPacket, V1V2Packet sentPacket) {
            results.add(new Object[] { "succeeded", receivedPacket, sentPacket });
        }

        @Override
        public void onPacketNotManaged() {
        }

        @Override
        public void onStart() {
            // connect waits on this latch, so no test sends before the plugin has started.
            started.countDown();
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onSendResult(Packet packet, ButtonAction action) {
            results.add(new Object[] { action, packet });
        }

        Object[] next() throws InterruptedException {
            // A null from the five-second poll fails the test as "no answer" instead of hanging
            // it.
            Object[] result = results.poll(5, TimeUnit.SECONDS);
            assertNotNull("no answer", result);
            return result;
        }
    }

    /** Hosts the plugin on the GAIA manager as the v1/v2 vendor worker does. */
    static final class Host extends Worker {
        final Plugin plugin;

        Host(TransportBinding link) {
            super(10, link);
            plugin = new Plugin(link);
        }

        @Override
        public void onStatus(int status) {
            // The status value is not examined: any status starts the plugin.
            plugin.start();
        }

        @Override
        public void onData(byte[] data) {
            plugin.onReceivePacket(new V1V2Packet(data));
        }

        @Override
        public void onStopped() {
            plugin.stop();
        }
    }

    ForgeEarbuds earbuds;
    GaiaManager gaiaManager;
    Plugin plugin;

    @Before
    public void connect() throws InterruptedException {
        // A new GaiaClient for each test keeps channel, version and worker state from carrying
        // over between tests.
        GaiaClient.instance = new GaiaClient(RuntimeEnvironment.getApplication());
        gaiaManager = GaiaClient.instance.gaiaManager;
        Host host = new Host(gaiaManager.configuration.channel);
        plugin = host.plugin;
        gaiaManager.register(host);
        // The 4 here is the protocol version that the first test expects discovery to report.
        earbuds = new ForgeEarbuds(4, 2, 1);
        // Seeds VOLUME with 5, which the read expects back after a leading 0 byte.
        earbuds.put(VOLUME, new byte[] { 5 });
        assertTrue(gaiaManager.connect(earbuds));
        // Sending before onStart would race the plugin's start, so every test waits here first.
        assertTrue("plugin not started", plugin.started.await(5, TimeUnit.SECONDS));
    }

    @After
    public void disconnect() {
        gaiaManager.terminate();
    }

    @Test
    public void readsAndWritesAValueAfterVersionDiscovery() throws InterruptedException {
        // The v3 version request was refused, the v1/v2 one told protocol version 4.
        assertEquals(4L, gaiaManager.configuration.channel.version);

        // OR-ing in 0x0080 makes the command 0x0281, a read of VOLUME.
        V1V2Packet read = new V1V2Packet(10, VOLUME | 0x0080, null);
        plugin.send(read);
        Object[] answer = plugin.next();
        assertEquals("succeeded", answer[0]);
        // The sent packet is passed back unchanged, so identity is checked.
        assertSame(read, answer[2]);
        assertArrayEquals(new byte[] { 0, 5 }, ((V1V2Packet) answer[1]).payload);

        V1V2Packet write = new V1V2Packet(10, VOLUME, new byte[] { 9 });
        plugin.send(write);
        answer = plugin.next();
        assertEquals("succeeded", answer[0]);
        assertSame(write, answer[2]);
        // Checks the write on the earbuds' own state, not only through the success callback.
        assertArrayEquals(new byte[] { 9 }, earbuds.get(VOLUME));
    }

    @Test
    public void aRefusedCommandFails() throws InterruptedException {
        // 0x0222 is not among the commands the earbuds hold, so they refuse it and onPacketFailed
        // receives the COMMAND_NOT_SUPPORTED answer.
        V1V2Packet unknown = new V1V2Packet(10, 0x0222, null);
        plugin.send(unknown);
        Object[] answer = plugin.next();
        assertEquals("failed", answer[0]);
        assertSame(unknown, answer[2]);
        assertEquals(PacketStatus.COMMAND_NOT_SUPPORTED, ((V1V2Packet) answer[1]).getStatus());
    }

    @Test
    public void aNotificationNotManagedIsAnsweredNotSupported() throws InterruptedException {
        plugin.send(new V1V2Packet(10, REGISTER_NOTIFICATION, new byte[] { 7 }));
        assertEquals("succeeded", plugin.next()[0]);

        assertTrue(earbuds.notifyEvent(7, new byte[] { 1 }));
        long end = System.currentTimeMillis() + 5000;
        // Acknowledgements are written on another thread; polls every 10 ms for up to five
        // seconds, reading acks under the earbuds' lock.
        while (System.currentTimeMillis() < end) {
            synchronized (earbuds) {
                if (!earbuds.acks.isEmpty())
                    break;
            }
            Thread.sleep(10);
        }
        synchronized (earbuds) {
            // Exactly one acknowledgement, carrying the not-supported status value, because the
            // plugin manages no notification.
            assertEquals(Collections.singletonList(PacketStatus.COMMAND_NOT_SUPPORTED.getValue()), earbuds.acks);
        }
    }

    @Test
    public void anUnansweredCommandTimesOut() throws InterruptedException {
        // The earbuds drop VOLUME commands, so only the timeout can end this send.
        earbuds.ignore(VOLUME);
        V1V2Packet write = new V1V2Packet(10, VOLUME, new byte[] { 9 });
        SendOptions options = new SendOptions();
        // 200 ms keeps the timeout well inside the five-second poll in next.
        options.timeout = 200L;
        plugin.sendOrQueue(write, options);
        Object[] answer = plugin.next();
        // A timeout comes through onSendResult, which puts the action at index 0 and the packet at
        // index 1.
        assertEquals(ButtonAction.TIMED_OUT, answer[0]);
        assertSame(write, answer[1]);
    }
}
