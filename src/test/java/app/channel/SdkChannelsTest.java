package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.aero2.Aero2Device;
import app.device.control.LorvevelSdkManager;
import app.device.ui.Aero2DeviceRecord;
import app.device.ui2.BatteryPanel;
import app.host.AbstractHost;
import app.layout.DeviceStatusPresenter;
import animation.EarphoneState;
import com.dorrotia.controlapp.App;
import com.dorrotia.controlapp.PhoneHost;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.SelectBudActivity;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;
import lorvevel.spp.RaceEarbuds;
import lorvevel.spp.SppLink;

/**
 * The earbuds behind the vendor SDK (an AB158x agent with its partner, RaceEarbuds on the RFCOMM
 * socket that SppLink opens), from the device list card through their Flutter channels.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkChannelsTest {
    private static final String ADDRESS = "00:11:22:33:44:66";

    private final RaceEarbuds buds = new RaceEarbuds("AB1585", 1, 0, 1, 0,
            new RaceEarbuds.Bud(0, 80, "1.2.0", "b120"), new RaceEarbuds.Bud(1, 70, "1.2.0", "b120"));
    private boolean linked;
    private SelectBudActivity list;
    private App app;
    private MethodChannel dart;
    /** What Dart heard, as "method arguments". */
    private final List<String> heard = new ArrayList<>();

    /**
     * Runs the main looper until value gives non-null (up to 20 s), linking the buds to the
     * socket once SppLink opens it.
     */
    private <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            linkBuds();
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private void linkBuds() {
        AbstractHost host = linked ? null : LorvevelSdkManager.instance.connector.linker.getHost(ADDRESS);
        BluetoothSocket socket = host == null ? null : ((SppLink) host.handler).socket;
        if (socket == null) {
            return;
        }
        // The buds read what the app writes 50 ms late, as over the air.
        InputStream fromApp = new FilterInputStream(shadowOf(socket).getOutputStreamSink()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int count = super.read(b, off, len);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return count;
            }
        };
        linked = buds.attach(fromApp, shadowOf(socket).getInputStreamFeeder());
    }

    /** Waits until Dart has heard method and returns the arguments of its last call. */
    private String heard(String method) throws InterruptedException {
        return await(() -> {
            synchronized (heard) {
                for (int i = heard.size() - 1; i >= 0; i--) {
                    if (heard.get(i).startsWith(method + " ")) {
                        return heard.get(i).substring(method.length() + 1);
                    }
                }
            }
            return null;
        });
    }

    /**
     * Lists the bonded earbuds under name, taps Connect on the card and checks that the family's
     * screen opens on the app's engine; returns the card's item.
     */
    private Object connect(String name, String channel) throws InterruptedException {
        app = (App) PhoneHost.start();
        PhoneHost.bond(ADDRESS, name, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        FlutterEngine engine = FlutterEngineCache.getInstance().get("flutter_engine");
        dart = new MethodChannel(engine.getDartExecutor().getDartSide(), channel);
        dart.setMethodCallHandler((call, result) -> {
            synchronized (heard) {
                heard.add(call.method + " " + call.arguments);
            }
            result.success(null);
        });
        list = Robolectric.buildActivity(SelectBudActivity.class).setup().get();
        assertEquals(1, list.deviceListAdapter.getItemCount());
        RecyclerView view = list.findViewById(R.id.deviceListView);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        view.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.connectButton).performClick();

        Intent screen = await(() -> shadowOf(list).getNextStartedActivity());
        assertNotNull(screen);
        assertEquals(FlutterFragmentActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("flutter_engine", screen.getStringExtra("cached_engine_id"));
        assertEquals("true", heard("restartFromHome"));
        return list.deviceListAdapter.getItems().get(0);
    }

    @Test
    public void aeroPro() throws Exception {
        Aero2DeviceRecord card = (Aero2DeviceRecord) connect(PhoneHost.AERO_PRO, "com.dorrotia.controlapp.aero2");
        assertSame(card.device, app.getAeroProDevice());
        assertEquals("1.2.0", heard("reportFirmwareVersion"));
    }

    @Test
    public void trek() throws Exception {
        DeviceStatusPresenter card = (DeviceStatusPresenter) connect(PhoneHost.TREK, "com.dorrotia.controlapp.trek");
        assertSame(card.getDevice(), app.getTrekDevice());
        assertEquals("1.2.0", heard("reportFirmwareVersion"));
    }

    @Test
    public void voca() throws Exception {
        EarphoneState card = (EarphoneState) connect(PhoneHost.VOCA, "com.dorrotia.controlapp.voca");
        assertSame(card.device, app.getVocaDevice());
    }

    @Test
    public void forgePro() throws Exception {
        BatteryPanel card = (BatteryPanel) connect(PhoneHost.FORGE_PRO, "com.dorrotia.controlapp.forge2");
        assertSame(card.getDevice(), app.getForgeProDevice());
    }
}
