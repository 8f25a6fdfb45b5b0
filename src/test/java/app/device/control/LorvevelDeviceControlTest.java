/*
 * Checks a battery read through the SDK's device control when only one bud answers. A new
 * connector on the manager's shared instance connects a device over SPP. Once its link has opened
 * a socket, a partner-less RaceEarbuds is linked to it, and the test waits for the chip to
 * initialise and for the connector's own flows to finish before reading. The lone bud's 80 % must
 * come back as the master level and -1 as the slave's.
 */
package app.device.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import com.dorrotia.controlapp.PhoneHost;
import lorvevel.spp.RaceEarbuds;
import lorvevel.spp.SppLink;

/** The device control the app gets from the SDK manager, over SPP to a bud without partner. */
@RunWith(RobolectricTestRunner.class)
public class LorvevelDeviceControlTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    /** Runs the main looper until value gives non-null, for up to 20 seconds (unanswered reads time out after 2). */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void batteryReadOfASingleBudReportsItsLevelAndNoPartnerLevel() throws Exception {
        RaceEarbuds buds = new RaceEarbuds("AB1585", 1, 0, 1, 0,
                new RaceEarbuds.Bud(0, 80, "v1", "b1"), null);
        LorvevelSdkManager sdk = LorvevelSdkManager.instance;
        // A fresh connector, so the linker asked below belongs to this connection.
        sdk.connector = new LorvevelConnector(sdk, RuntimeEnvironment.getApplication());
        LorvevelDevice device = new LorvevelDevice();
        device.setTargetAddr(ADDRESS);
        device.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP);
        sdk.connector.connect(device);

        // Waits until the SPP link has opened its socket, since the buds can only answer on it
        // after that.
        BluetoothSocket socket = await(() -> ((SppLink) sdk.connector.linker.getHost(ADDRESS).handler).socket);
        PhoneHost.link(buds, socket);
        // Device control is taken only once the manager marks the chip as initialised.
        LorvevelDeviceControl control = await(() -> sdk.isChipInitialized ? sdk.getDeviceControl() : null);
        assertNotNull(control);
        // On connecting, the connector's own reads end with the TWS state (on the link's thread);
        // the battery is read once they are done.
        await(() -> sdk.runningFlow != null && sdk.runningFlow.command == LorvevelSdkManager.FlowCommand.GET_TWS_CONNECT_STATUS ? true : null);
        // Both waits are needed, because runningFlow is null before the flows start as well as
        // after they end.
        await(() -> sdk.runningFlow == null ? true : null);

        AtomicReference<LorvevelBatteryInfo> battery = new AtomicReference<>();
        control.getBatteryInfo(new LorvevelDeviceListener() {
            @Override
            public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
                // Only a successful read is kept; a failure leaves battery null, so the wait runs
                // out and assertNotNull fails.
                if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                    battery.set((LorvevelBatteryInfo) msg.getMsgContent());
                }
            }

            @Override
            public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            }
        });
        LorvevelBatteryInfo info = await(battery::get);

        assertNotNull(info);
        assertEquals(80, info.getMasterLevel());
        // A bud without a partner gives -1 as the slave level.
        assertEquals(-1, info.getSlaveLevel());
    }
}
