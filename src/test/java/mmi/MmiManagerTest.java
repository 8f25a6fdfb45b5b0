package mmi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.mmi4.MmiStageGetDeviceStatus;
import sdk.EarbudHost;

/** The AB1568 MMI manager against buds that keep an auto power-off setting. */
@RunWith(RobolectricTestRunner.class)
public class MmiManagerTest {

    @Test
    public void readingTheAutoPowerOffStatusReportsItsTime() {
        EarbudHost buds = new EarbudHost(RuntimeEnvironment.getApplication()) {
            @Override
            protected void answer(Bud bud, int type, int id, byte[] p, List<byte[]> out) {
                if (id == 0x2C83 && p.length == 2 && p[0] == 1) {
                    // Auto power-off on, after 30 minutes.
                    out.add(packet(0x5B, id, 0, 1, 0, 1, 0, 30, 0));
                } else {
                    super.answer(bud, type, id, p, out);
                }
            }
        };
        MmiManager manager = new MmiManager(buds);
        List<String> seen = new ArrayList<>();
        manager.addListener("test", (MmiListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MmiListener.class}, (proxy, method, args) -> {
                    seen.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                }));

        manager.stageQueue.offer(new MmiStageGetDeviceStatus(manager, 0));
        manager.startNextStage();
        EarbudHost.run();

        assertEquals(List.of("onCountChanged [30]", "OnRespSuccess [MmiStageGetAutoPowerOffStatus]"), seen);
    }
}
