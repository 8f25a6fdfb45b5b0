/*
 * Checks the AB1568/AB155x MmiManager against an EarbudHost whose buds hold NV keys, driving it
 * only through its enqueue methods and static EarbudHost.run(), then asserting on what the buds
 * received or what a listener heard. The first test reads names through a reflective MmiListener
 * proxy; the second replaces the buds' answers to see whether queued commands go out.
 */
package app.mmi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import device.DeviceRole2;
import sdk.EarbudHost;

/** The AB1568/AB155x MMI manager against buds that keep their names in NV keys. */
@RunWith(RobolectricTestRunner.class)
public class MmiManagerTest {

    @Test
    public void resettingARoleReadsItsDefaultAndUserNames() {
        EarbudHost buds = new EarbudHost(RuntimeEnvironment.getApplication());
        // The agent holds both name keys but the partner only 0xF202, so the partner's second name
        // callback shows how a missing key comes back.
        buds.agent.nvKeys.put(0xF202, "Buds".getBytes(StandardCharsets.UTF_8));
        buds.agent.nvKeys.put(0xF203, "Mine".getBytes(StandardCharsets.UTF_8));
        buds.partner.nvKeys.put(0xF202, "Buds R".getBytes(StandardCharsets.UTF_8));
        MmiManager manager = new MmiManager(buds);
        List<String> seen = new ArrayList<>();
        // The proxy records only onNamed calls as "role flag name" and returns null for every
        // method it is handed.
        manager.addListener("test", (MmiListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MmiListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onNamed")) {
                        seen.add(args[0] + " " + args[1] + " " + args[2]);
                    }
                    return null;
                }));

        // The partner is known once the buds have listed their relay destinations.
        manager.enqueueReset();
        // Running the reset to completion before queueing the role resets lets the partner be
        // known when its reset is built.
        EarbudHost.run();
        manager.enqueueRoleReset(DeviceRole2.AGENT);
        manager.enqueueRoleReset(DeviceRole2.PARTNER);
        EarbudHost.run();

        // Traced from the keys set above: 0xF202 pairs with true and 0xF203 with false; the
        // partner lacks 0xF203 and still gets its callback, with an empty name.
        assertEquals(List.of("0 true Buds", "0 false Mine", "1 true Buds R", "1 false "), seen);
    }

    @Test
    public void aGainTakenWithABareAnswerDoesNotHoldUpTheNextCommand() {
        EarbudHost buds = new EarbudHost(RuntimeEnvironment.getApplication()) {
            @Override
            protected void answer(Bud bud, int type, int id, byte[] p, List<byte[]> out) {
                // Every command, whatever its id, is answered by this single 0x5B packet carrying
                // 0 and nothing after it.
                out.add(packet(0x5B, id, 0));
            }
        };
        MmiManager manager = new MmiManager(buds);

        manager.enqueueTimedCommand((short) 50, (byte) 0, false);
        manager.enqueueTimedCommand((short) 80, (byte) 0, false);
        EarbudHost.run();

        // Both timed commands appear in the order sent, so the bare answer to the first did not
        // keep the second from going out.
        assertEquals(List.of(0x0E06, 0x0E06), buds.commands);
    }
}
