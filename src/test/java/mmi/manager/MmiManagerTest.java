/*
 * Runs the AB158x MmiManager's LE Audio BIS stages against EarbudHost buds that answer 0x2208 with
 * status 0 and value 2, and 0x2204 and 0x2203 with status 0 alone. Each test queues stages, starts
 * polling and idles the main looper with run before comparing listener calls and the ids that
 * reached the buds. One test reaches the partner through EarbudHost's relay, and another sends an
 * unprompted notice with no stage queued.
 */
package mmi.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.mmi.stage.MmiStageLeAudioBisCommand;
import app.mmi.stage.MmiStageLeAudioBisRelayCommand;
import sdk.EarbudHost;

/** The AB158x MMI manager against buds that answer its LE Audio broadcast commands. */
@RunWith(RobolectricTestRunner.class)
public class MmiManagerTest {

    /** Buds with two broadcast receive states that reset and stop their BIS on request. */
    private static EarbudHost buds() {
        return new EarbudHost(RuntimeEnvironment.getApplication()) {
            @Override
            protected void answer(Bud bud, int type, int id, byte[] p, List<byte[]> out) {
                if (id == 0x2208) {
                    // Status 0, then 2; the listener sees this 2 as the last onDeviceConfig
                    // argument.
                    out.add(packet(0x5B, id, 0, 2));
                } else if (id == 0x2204 || id == 0x2203) {
                    out.add(packet(0x5B, id, 0));
                } else {
                    // Other ids go to EarbudHost, whose 0x0D00 and 0x0D01 handling gives the
                    // partner test its relay.
                    super.answer(bud, type, id, p, out);
                }
            }
        };
    }

    /** Registers a listener that records each call but the stage-success ones. */
    private static List<String> listen(MmiManager manager) {
        List<String> seen = new ArrayList<>();
        // Puts the proxy straight into listenerMgr.listeners; OnRespSuccess calls are left out, so
        // only result callbacks are compared.
        manager.listenerMgr.listeners.put("test", Proxy.newProxyInstance(MmiManagerTest.class.getClassLoader(),
                new Class<?>[]{MmiListener.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("OnRespSuccess")) {
                        seen.add(method.getName() + " " + Arrays.toString(args));
                    }
                    return null;
                }));
        return seen;
    }

    @Test
    public void bisStateResetAndStopReachTheListenerMethodsTheControlHandlesThemBy() {
        EarbudHost buds = buds();
        MmiManager manager = new MmiManager(buds);
        List<String> seen = listen(manager);

        manager.stageQueue.offer(new MmiStageLeAudioBisCommand(manager, 0));
        manager.stageQueue.offer(new MmiStageLeAudioBisCommand(manager, 1));
        // Arguments 0, 1 and 2 are expected to send 0x2208, 0x2204 and 0x2203, in queue order.
        manager.stageQueue.offer(new MmiStageLeAudioBisCommand(manager, 2));
        manager.startPollStageQueue();
        EarbudHost.run();

        assertEquals(List.of("onDeviceConfig [AGENT, 0, 2]", "onRoleState [AGENT, 0]", "onDeviceState [AGENT, 0]"), seen);
        // commands logs every id that respond sees, so any extra query would break this list.
        assertEquals(List.of(0x2208, 0x2204, 0x2203), buds.commands);
    }

    @Test
    public void thePartnersBisStateComesThroughTheAgentsRelay() {
        EarbudHost buds = buds();
        MmiManager manager = new MmiManager(buds);
        List<String> seen = listen(manager);

        // The agent names its partner (type 5, id 1) before the relayed query.
        buds.notifyApp(EarbudHost.packet(0x5B, 0x0D00, EarbudHost.PARTNER_TYPE, buds.partner.id));
        // Idles the looper so the notice is handled before the relay stage is queued.
        EarbudHost.run();
        // EarbudHost acknowledges the 0x0D01 with status 0, then wraps the partner's 0x2208 answer
        // in a 0x5D packet that starts with type 5 and id 1.
        manager.stageQueue.offer(new MmiStageLeAudioBisRelayCommand(manager, 0));
        manager.startPollStageQueue();
        EarbudHost.run();

        // Only the relayed answer reaches the listener, tagged PARTNER; the relay acknowledgement
        // adds no recorded call.
        assertEquals(List.of("onDeviceConfig [PARTNER, 0, 2]"), seen);
    }

    @Test
    public void aShareModeNoticeFromTheBudsReachesOnMicMode() {
        EarbudHost buds = buds();
        MmiManager manager = new MmiManager(buds);
        List<String> seen = listen(manager);

        // Sub-id 12 with status 0; state 1.
        buds.notifyApp(EarbudHost.packet(0x5A, 0x0901, 12, 0, 0, 1));
        EarbudHost.run();

        // The notice arrives with no stage queued, yet still reaches onMicMode with its state
        // byte.
        assertEquals(List.of("onMicMode [1]"), seen);
    }
}
