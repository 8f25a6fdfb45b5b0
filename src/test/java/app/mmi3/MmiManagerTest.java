/*
 * Runs the AB1562 MmiManager's stage queue against buds that keep written key actions per bud and
 * report them back when queried. A StageCallback proxy records selected callbacks into the
 * per-test seen list, while KeyActionRegistry's static gesture lists carry data between the write
 * and read stages and are cleared before each test. One test writes gestures to both buds and
 * reads them back; the other leaves a query unanswered and checks the queue moves on after the
 * timeout.
 */
package app.mmi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.mmi.command.KeyActionCommand;
import app.mmi.command.MmiQueryStage;
import gesture.GestureEntry;
import registry.KeyActionRegistry;
import sdk.EarbudHost;

/** The AB1562 MMI manager's key-action jobs against buds that keep their key actions in RAM. */
@RunWith(RobolectricTestRunner.class)
public class MmiManagerTest {

    /** Buds that keep the key actions written to RAM (0x0A0A) and notify them when asked (0x0A0B). */
    static final class Buds extends EarbudHost {
        /**
         * Last payload written with 0x0A0A, per bud; a bud never written gets an empty array back
         * on 0x0A0B.
         */
        final Map<Bud, byte[]> keyActions = new HashMap<>();

        Buds() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void answer(Bud bud, int type, int id, byte[] p, List<byte[]> out) {
            if (id == 0x0A0A) {
                keyActions.put(bud, p);
                out.add(packet(0x5B, id, 0));
            } else if (id == 0x0A0B) {
                // A query gets two packets, the 0x5B answer first and then the 0x5D notification
                // carrying the stored bytes.
                out.add(packet(0x5B, id, 0));
                out.add(packet(0x5D, id, keyActions.getOrDefault(bud, new byte[0])));
            } else {
                super.answer(bud, type, id, p, out);
            }
        }
    }

    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    final List<String> seen = new ArrayList<>();

    /** A StageCallback that records what the AB1562 control listens for. */
    StageCallback recorder() {
        // Success and stop callbacks are recorded with their first argument, a timeout as the bare
        // word, a status byte as the role whose list came; the rest are ignored.
        return (StageCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{StageCallback.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "OnRespSuccess":
                        case "onStopped":
                            seen.add(method.getName() + " " + args[0]);
                            break;
                        case "onResponseTimeout":
                            seen.add("timeout");
                            break;
                        case "onStatusByte":
                            seen.add("list of role " + args[0]);
                            break;
                        default:
                            break;
                    }
                    return null;
                });
    }

    @Before
    public void clearRegistry() {
        // Both lists are static and survive between tests; pendingGestures is also replaced by a
        // new list inside a test.
        KeyActionRegistry.currentGestures.clear();
        KeyActionRegistry.pendingGestures.clear();
    }

    @Test
    public void gesturesWrittenToBothBudsAreReadBack() {
        Buds buds = new Buds();
        MmiManager manager = new MmiManager(buds);
        manager.mmiController.listeners.put("test", recorder());

        // Learn the partner first, as reading the device info does.
        manager.stageQueue.offer(new MmiQueryStage(manager, 1));
        // Running this query to completion first lets the write stages address the partner.
        manager.startStageQueue();
        EarbudHost.run();

        // The left (agent) bud keeps the odd gestures, the right (partner) bud the even ones.
        KeyActionRegistry.pendingGestures = new ArrayList<>(Arrays.asList(
                new GestureEntry(0, 4), new GestureEntry(1, 7), new GestureEntry(2, 5)));
        // Traced: gesture 1 goes to the agent and gestures 0 and 2 to the partner, so at three
        // bytes per gesture the agent stores 3 bytes and the partner 6.
        manager.queueStatusStages(true);
        EarbudHost.run();
        assertEquals(3, buds.keyActions.get(buds.agent).length);
        assertEquals(6, buds.keyActions.get(buds.partner).length);

        // The key-action read is queued ahead of query 3, and both run in one pass of the queue.
        manager.stageQueue.offer(new KeyActionCommand(manager));
        manager.stageQueue.offer(new MmiQueryStage(manager, 3));
        manager.startStageQueue();
        EarbudHost.run();

        List<String> pairs = new ArrayList<>();
        for (GestureEntry entry : KeyActionRegistry.currentGestures) {
            pairs.add(entry.gestureId + ":" + entry.actionId);
        }
        // The read-back order is the agent's gesture first, then the partner's two in the order
        // written, not sorted by gesture id.
        assertEquals(List.of("1:7", "0:4", "2:5"), pairs);
        assertTrue(seen.toString(), seen.containsAll(List.of("list of role 0", "list of role 1")));
    }

    /** A stage left unanswered times out, and the queue goes on with the next one. */
    @Test
    public void anUnansweredStageGivesWayToTheNext() throws InterruptedException {
        // A one-element array lets the anonymous subclass count calls to a local.
        int[] asked = new int[1];
        EarbudHost buds = new EarbudHost(RuntimeEnvironment.getApplication()) {
            @Override
            protected void answer(Bud bud, int type, int id, byte[] p, List<byte[]> out) {
                // The first partner query gets no answer.
                if (id != 0x0D00 || asked[0]++ > 0) {
                    // Only the first 0x0D00 is swallowed: its count is 0 so the test fails, later
                    // ones are answered, and other ids always pass through.
                    super.answer(bud, type, id, p, out);
                }
            }
        };
        MmiManager manager = new MmiManager(buds);
        manager.mmiController.listeners.put("test", recorder());
        // Shortened so the sleep below runs well past it.
        manager.responseTimeoutMs = 100;
        manager.stageQueue.offer(new MmiQueryStage(manager, 1));
        manager.stageQueue.offer(new MmiQueryStage(manager, 1));
        manager.startStageQueue();
        // Real time must pass for the timeout, unlike the buds' work that EarbudHost.run() drives.
        Thread.sleep(500);
        EarbudHost.run();

        // Only the timeout is recorded; the second stage was still sent, and the null current
        // stage shows the queue emptied.
        assertEquals(List.of("timeout"), seen);
        assertEquals(List.of(0x0D00, 0x0D00), buds.commands);
        assertNull(manager.currentStage);
    }
}
