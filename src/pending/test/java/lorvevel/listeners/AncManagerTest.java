package lorvevel.listeners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

import sdk.EarbudHost;

/** The ANC manager's jobs against buds that keep their ANC state. */
@RunWith(RobolectricTestRunner.class)
public class AncManagerTest {

    /** Buds that turn ANC on with the filter given (0x0E06 op 10) and echo the op and filter. */
    static final class Buds extends EarbudHost {
        final Map<Bud, byte[]> anc = new HashMap<>();

        Buds() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void answer(Bud bud, int type, int id, byte[] p, List<byte[]> out) {
            if (id == 0x0E06) {
                if (p[1] == 10) {
                    anc.put(bud, Arrays.copyOfRange(p, 2, p.length));
                } else if (p[1] == 11) {
                    anc.remove(bud);
                }
                byte[] args = anc.getOrDefault(bud, new byte[0]);
                byte[] body = new byte[2 + args.length];
                body[1] = p[1];
                System.arraycopy(args, 0, body, 2, args.length);
                out.add(packet(0x5B, id, body));
            } else {
                super.answer(bud, type, id, p, out);
            }
        }
    }

    final List<String> seen = new ArrayList<>();

    AncCallback recorder() {
        return (AncCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AncCallback.class},
                (proxy, method, args) -> {
                    seen.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                });
    }

    @Test
    public void settingTheAncModeTurnsAncOnWithThatFilter() {
        Buds buds = new Buds();
        AncManager manager = new AncManager(buds);
        manager.addListener("test", recorder());

        manager.enqueueSetMode(3);
        EarbudHost.run();

        assertArrayEquals(new byte[]{3, 0, 1}, buds.anc.get(buds.agent));
        assertEquals(List.of("onResponseSuccess", "OnRespSuccess AncStatusStage"), seen);
        assertEquals(null, manager.mCurrentStage);
        assertEquals("LorvevelANC", buds.released.get(buds.released.size() - 1));
    }
}
