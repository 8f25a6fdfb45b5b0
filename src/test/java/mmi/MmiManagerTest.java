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

import app.mmi4.MmiStageGetAudioStatus;
import app.mmi4.MmiStageGetDeviceStatus;
import sdk.EarbudHost;

/** The AB1568 MMI manager against buds that keep an auto power-off setting. */
@RunWith(RobolectricTestRunner.class)
public class MmiManagerTest {

    /** Records what the manager reports to its listeners: method and arguments. */
    private List<String> listen(MmiManager manager) {
        List<String> seen = new ArrayList<>();
        manager.addListener("test", (MmiListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MmiListener.class}, (proxy, method, args) -> {
                    seen.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
        return seen;
    }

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
        List<String> seen = listen(manager);

        manager.stageQueue.offer(new MmiStageGetDeviceStatus(manager, 0));
        manager.startNextStage();
        EarbudHost.run();

        assertEquals(List.of("onCountChanged [30]", "OnRespSuccess [MmiStageGetAutoPowerOffStatus]"), seen);
    }

    /**
     * A mix-ratio answer without its value and a side-tone answer one byte short are no answers;
     * the mix-ratio and game mic volume reads name their sub-codes, and the buds answer them.
     */
    @Test
    public void shortStatusAnswersFailAndTheReadsNameTheirSubCodes() {
        int[] mixRatioReads = new int[1];
        EarbudHost buds = new EarbudHost(RuntimeEnvironment.getApplication()) {
            @Override
            protected void answer(Bud bud, int type, int id, byte[] p, List<byte[]> out) {
                if (id == 0x2C83 && p.length == 2) {
                    // Mix ratio (11) first with no value, then 40; side tone (6) with one of its
                    // two bytes; mic volume (12) 9.
                    out.add(p[0] == 11 && mixRatioReads[0]++ == 0 ? packet(0x5B, id, 0, 11, 0)
                            : p[0] == 6 ? packet(0x5B, id, 0, 6, 0, 5) : packet(0x5B, id, 0, p[0], 0, p[0] == 11 ? 40 : 9));
                } else {
                    super.answer(bud, type, id, p, out);
                }
            }
        };
        MmiManager manager = new MmiManager(buds);
        List<String> seen = listen(manager);

        manager.stageQueue.offer(new MmiStageGetAudioStatus(manager, 1));
        manager.stageQueue.offer(new MmiStageGetAudioStatus(manager, 1));
        manager.stageQueue.offer(new MmiStageGetAudioStatus(manager, 3));
        manager.stageQueue.offer(new MmiStageGetDeviceStatus(manager, 1));
        manager.startNextStage();
        EarbudHost.run();

        assertEquals(List.of("onJobChanged [40]", "OnRespSuccess [MmiStageGetGameChatMixRatio]",
                "onUpdate [9]", "OnRespSuccess [MmiStageGetGameMicVolume]"), seen);
    }
}
