/*
 * Drives each earbud family end to end under Robolectric. A simulated RaceEarbuds pair answers on
 * the RFCOMM socket that the SDK's link opens. The app lists the bonded device on a card, and
 * tapping Connect must start the family's Flutter screen on the cached engine. The test stands in
 * for Dart on that engine's channel: what the app sends lands in heard as "method arguments"
 * strings, and ask and call send Dart's requests, catching each answer in a one-slot array. Every
 * wait runs through await, which advances the main looper and links the buds as soon as a socket
 * appears, so tapConnect or connect must come before any read.
 */
package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

import app.aero2.Aero2Device;
import app.device.control.LorvevelSdkManager;
import app.device.ui.Aero2DeviceRecord;
import app.device.ui2.BatteryPanel;
import app.forge2.LorvevelDeviceSession;
import app.host.AbstractHost;
import app.layout.DeviceStatusPresenter;
import app.plugin.VocaDevice;
import app.trek.TrekDevice;
import animation.EarphoneState;
import com.dorrotia.controlapp.App;
import com.dorrotia.controlapp.PhoneHost;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.SelectBudActivity;
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity;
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
    /**
     * Bonded in tapConnect and looked up again by linkBuds to find the SDK's host, so both places
     * must use the same address.
     */
    private static final String ADDRESS = "00:11:22:33:44:66";

    /**
     * Both buds are present by default: the agent at 80 % and the partner at 70 %, each on
     * firmware "1.2.0", which is where the 80 and 70 in the expected battery maps come from. Tests
     * change its fields, or replace it, before connecting, because linkBuds reads this field when
     * it links.
     */
    private RaceEarbuds buds = new RaceEarbuds("AB1585", 1, 0, 1, 0,
            new RaceEarbuds.Bud(0, 80, "1.2.0", "b120"), new RaceEarbuds.Bud(1, 70, "1.2.0", "b120"));
    /**
     * The socket the buds were last linked to, so each socket is linked once even though await
     * calls linkBuds on every round.
     */
    private BluetoothSocket linked;
    private SelectBudActivity list;
    /** The family's Flutter screen, started as the card asked. */
    private FlutterFragmentActivity screen;
    private App app;
    /**
     * Built on the Dart side of the cached engine's executor. Invoking on it reaches the app's
     * native handler for the family's channel, and the app's own invocations reach the handler set
     * in tapConnect.
     */
    private MethodChannel dart;
    /** What Dart heard, as "method arguments". */
    private final List<String> heard = new ArrayList<>();

    /**
     * Runs the main looper until value gives non-null (up to 20 s), linking the buds to the
     * socket once SppLink opens it.
     */
    private <T> T await(Supplier<T> value) throws InterruptedException {
        // Twenty seconds' worth of rounds; the firmware wait in update passes 120 instead.
        return await(20, value);
    }

    /**
     * Each round advances main-looper time by 10 ms, then sleeps 10 ms of real time so the link's
     * own threads can run, giving seconds × 100 rounds (20 gives 2000). Running out returns null,
     * which callers turn into a failed assertNotNull or a mismatch.
     */
    private <T> T await(int seconds, Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < seconds * 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked on every round because the socket appears whenever the SDK's connection
            // reaches that point, not at a fixed step.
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
        // There is no host for the address until connecting has begun, and the socket stays null
        // until SppLink has opened it.
        AbstractHost host = LorvevelSdkManager.instance.connector.linker.getHost(ADDRESS);
        BluetoothSocket socket = host == null ? null : ((SppLink) host.handler).socket;
        if (socket == null || socket == linked) {
            return;
        }
        // If linking fails, linked stays as it was, so the next round tries the same socket again.
        if (PhoneHost.link(buds, socket)) {
            linked = socket;
        }
    }

    /** Arguments as Dart hears them, byte arrays (also as a map's value) shown by content. */
    private static String describe(Object arguments) {
        // Only a top-level "value" entry holding a byte[] is rewritten, and only in a copy that
        // keeps the source map's order; e.g. {success=true, type=0, value=byte[]{5, 91}} shows as
        // "{success=true, type=0, value=[5, 91]}".
        if (arguments instanceof Map && ((Map<?, ?>) arguments).get("value") instanceof byte[]) {
            Map<Object, Object> shown = new LinkedHashMap<>((Map<?, ?>) arguments);
            shown.put("value", describe(shown.get("value")));
            return shown.toString();
        }
        // A bare byte[] shows by content, e.g. "[5, 91, 5]"; anything else goes through
        // String.valueOf, so null becomes "null".
        return arguments instanceof byte[] ? Arrays.toString((byte[]) arguments) : String.valueOf(arguments);
    }

    /** Waits until Dart has heard method and returns the arguments of its last call. */
    private String heard(String method) throws InterruptedException {
        return await(() -> {
            synchronized (heard) {
                // Searched from the newest entry back so the last call wins, under the same lock
                // that the channel handler and the clearing code take.
                for (int i = heard.size() - 1; i >= 0; i--) {
                    // Matching the method plus a space keeps "reportAnc" from matching a
                    // "reportAncSettings ..." entry.
                    if (heard.get(i).startsWith(method + " ")) {
                        // Everything after that space, i.e. the arguments as describe showed them.
                        return heard.get(i).substring(method.length() + 1);
                    }
                }
            }
            return null;
        });
    }

    /** Plays Dart: calls method on the family's channel; the answer lands in the array. */
    private Object[] ask(String method, Object arguments) {
        // Stays null until an answer arrives, which is what await waits on; invokeMethod itself
        // does not wait for the answer.
        Object[] reply = new Object[1];
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            // A null result is stored as "null" so that await, which waits for non-null, still
            // sees that an answer came.
            @Override public void success(Object result) { reply[0] = result == null ? "null" : result; }
            @Override public void error(String code, String message, Object details) {
                // Errors and missing handlers come back as text, so a failed comparison shows
                // which of the two it was.
                reply[0] = "error " + code + ": " + message;
            }
            @Override public void notImplemented() { reply[0] = "not implemented"; }
        });
        return reply;
    }

    /** Plays Dart: calls method and waits for the answer ("null" for null). */
    private Object call(String method, Object arguments) throws InterruptedException {
        Object[] reply = ask(method, arguments);
        Object answer = await(() -> reply[0]);
        // Fails the test when no answer came within the wait.
        assertNotNull(method + " answered", answer);
        return answer;
    }

    /** Lists the bonded earbuds under name and taps Connect on their card. */
    private void tapConnect(String name, String channel) {
        // The app must be started before the engine is taken from the cache under
        // "flutter_engine", the same id that connect expects on the started screen.
        app = (App) PhoneHost.start();
        // The name bonded here decides which family's card the list shows, and so the card type
        // each test casts to.
        PhoneHost.bond(ADDRESS, name, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        FlutterEngine engine = FlutterEngineCache.getInstance().get("flutter_engine");
        dart = new MethodChannel(engine.getDartExecutor().getDartSide(), channel);
        // Every call the app makes on the channel is recorded and acknowledged with success(null),
        // as Dart would.
        dart.setMethodCallHandler((call, result) -> {
            synchronized (heard) {
                heard.add(call.method + " " + describe(call.arguments));
            }
            result.success(null);
        });
        list = Robolectric.buildActivity(SelectBudActivity.class).setup().get();
        // Exactly one bonded device, so the card tapped below is at position 0.
        assertEquals(1, list.deviceListAdapter.getItemCount());
        RecyclerView view = list.findViewById(R.id.deviceListView);
        // The list has view holders only after a measure and layout pass; without it
        // findViewHolderForAdapterPosition(0) gives null.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        view.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.connectButton).performClick();
    }

    /**
     * Connects from the card and checks that the family's screen opens on the app's engine, once
     * connected (state 2); returns the card's item.
     */
    private Object connect(String name, String channel) throws InterruptedException {
        tapConnect(name, channel);
        // Connecting runs asynchronously, and the next started activity appears only once the card
        // has connected.
        Intent started = await(() -> shadowOf(list).getNextStartedActivity());
        assertNotNull(started);
        assertEquals(FlutterFragmentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("flutter_engine", started.getStringExtra("cached_engine_id"));
        // restartFromHome must arrive with argument true, and by then reportState 2 must also have
        // been heard.
        assertEquals("true", heard("restartFromHome"));
        assertTrue(heard.contains("reportState 2"));
        // Built from the same intent so that its started-for-result activities can be caught by
        // scanEqualizerQR and update.
        screen = Robolectric.buildActivity(FlutterFragmentActivity.class, started).setup().get();
        // The card's item, whose type differs per family; callers cast it.
        return list.deviceListAdapter.getItems().get(0);
    }

    /**
     * The reads every channel has: the battery levels (once the card has the box's level, which a
     * custom read of its own brings), the model, the display name and the key.
     */
    private void batteryAndIdentity(Supplier<Integer> box, String levels, Object model, String name)
            throws InterruptedException {
        // Waits until the card holds a box level, then compares it with the level the test gave
        // the buds.
        assertEquals(buds.boxBatteryLevel, (int) await(box));
        // Keys 1, 2 and 0 carry the left bud, the right bud and the box. With the agent on the
        // left at 80 and the partner at 70, the map reads {1=80, 2=70, 0=box}.
        assertEquals(levels, reply("readBatteryLevels", null, "reportBatteryLevels"));
        assertEquals(model, call("getModel", null));
        assertEquals(name, call("getDisplayName", null));
        assertEquals(ADDRESS, call("getKey", null));
    }

    /** Clears what Dart heard, calls method and waits until Dart hears report; returns its arguments. */
    private String reply(String method, Object arguments, String report) throws InterruptedException {
        // Clearing first keeps a report left over from an earlier step from satisfying
        // heard(report).
        synchronized (heard) {
            heard.clear();
        }
        call(method, arguments);
        return heard(report);
    }

    private static Map<String, Object> map(Object... pairs) {
        // Arguments alternate key and value, and keys must be Strings. Being a HashMap, the order
        // Dart sees comes from hashing, not from the order given.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** scanEqualizerQR starts the scan screen, and Dart gets the share code it reads. */
    private void scanEqualizerQR() throws InterruptedException {
        // Uses ask rather than call, because the answer only comes once the scan screen returns,
        // and this method has to supply that result first.
        Object[] code = ask("scanEqualizerQR", map("bandCount", 2, "minimumGains", new double[]{-6, -6},
                "maximumGains", new double[]{6, 6}));
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(EqualizerQRScanNewActivity.class.getName(), scan.getComponent().getClassName());
        // Plays the scan screen finishing with share code EQ42, which must come back as the answer
        // to Dart's request.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("shareCode", "EQ42"));
        assertEquals("EQ42", await(() -> code[0]));
    }

    /**
     * On the family's screen: picks an image file of size bytes through selectFirmwareFile,
     * starts the update and waits until Dart hears end (method and arguments); returns the image.
     */
    private byte[] update(int size, String end) throws Exception {
        byte[] image = new byte[size];
        // Seeded with the size, so a given size gives the same bytes on every run.
        new Random(size).nextBytes(image);
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), image);
        // Answered only after the picker returns, so it is asked without waiting.
        Object[] picked = ask("selectFirmwareFile", null);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's result points at the temp file, and the answer Dart gets is that file's
        // name.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(file.getName(), await(() -> picked[0]));
        // Cleared so that only reports from this update can match end.
        synchronized (heard) {
            heard.clear();
        }
        call("startFirmwareUpdate", null);
        // Waits up to 120 seconds, and end must equal a whole heard entry, method and arguments
        // alike, e.g. "reportFirmwareUpdateStatus 2".
        assertNotNull(end, await(120, () -> {
            synchronized (heard) {
                return heard.contains(end) ? true : null;
            }
        }));
        return image;
    }

    /**
     * The reads and writes that the Aero Pro, Trek and Voca channels share: environment detection,
     * ANC and the equalizer.
     */
    private void ancEnvironmentAndEqualizer() throws InterruptedException {
        // 2 is the agent's environment level, which each calling test sets before connecting.
        assertEquals("2", reply("readAdaptiveLevel", null, "reportAdaptiveLevel"));
        String onOff = "reportEnvironmentDetectionOnOff";
        assertEquals("false", reply("readEnvironmentDetectionOnOff", null, onOff));
        assertEquals("{filter=0, mode=0, gain=0.0, isRead=true, isPush=false}",
                reply("readAnc", null, "reportAnc"));
        // Writing true reports true back and sets the agent's environment detection to 1.
        assertEquals("true", reply("writeEnvironmentDetectionOnOff", true, onOff));
        assertEquals(1, buds.agent.environmentDetection);
        // Filter 1 reaches the agent as its first ANC argument, and a gain of 0.5 arrives as 50,
        // i.e. scaled by 100.
        reply("writeAnc", map("filter", 1, "mode", 0, "gain", 0.5), "reportAnc");
        assertEquals(1, buds.agent.ancArgs[0]);
        assertEquals(50, buds.agent.ancGain);
        // The written values read back, with isRead still true.
        assertEquals("{filter=1, mode=0, gain=0.5, isRead=true, isPush=false}",
                reply("readAnc", null, "reportAnc"));
        call("writeEqualizer", map("frequencies", new float[]{100f, 1000f}, "factors", new float[]{1f, 1f},
                "gains", new float[]{3f, -2f}));
        // Waits for the partner's coefficients; the agent's are checked only after those have
        // arrived.
        assertNotNull(await(() -> buds.partner.peqCoefficients));
        assertNotNull(buds.agent.peqCoefficients);
    }

    /**
     * A firmware update from the family's screen: an image too large for the buds' partition
     * fails (status 4); a fitting one is written to both buds, with progress on the way, until
     * Dart hears end.
     */
    private void firmwareUpdate(String end) throws Exception {
        // An image of exactly the partition size fails with status 4 and leaves the agent's FOTA
        // state at 0xFFFF.
        update(RaceEarbuds.PARTITION_SIZE, "reportFirmwareUpdateStatus 4");
        assertEquals(0xFFFF, buds.agent.fotaState);
        // 20000 bytes fit, and each bud's flash must then begin with the image byte for byte.
        byte[] image = update(20000, end);
        assertArrayEquals(image, Arrays.copyOf(buds.agent.flash, image.length));
        assertArrayEquals(image, Arrays.copyOf(buds.partner.flash, image.length));
        // update cleared heard before starting, so the progress reports found here come from the
        // second update.
        assertTrue(heard.stream().anyMatch(h -> h.startsWith("reportFirmwareUpdateProgress")));
    }

    @Test
    public void aeroProFromTheCard() throws Exception {
        // Set before connecting; 60 must come back as the box's entry 0 in the battery map and 2
        // as the adaptive level.
        buds.model = 1;
        buds.boxBatteryLevel = 60;
        buds.agent.environmentLevel = 2;
        Aero2DeviceRecord card = (Aero2DeviceRecord) connect(PhoneHost.AERO_PRO,
                "com.dorrotia.controlapp.aero2");
        // The card's device is the same object that the app hands out for the Aero Pro.
        assertSame(card.device, app.getAeroProDevice());
        assertEquals("1.2.0", heard("reportFirmwareVersion"));

        batteryAndIdentity(() -> card.device.getBatteryLevels().get(Aero2Device.ChannelSide.BOX),
                "{1=80, 2=70, 0=60}", 1, "AERO PRO");
        assertEquals("false", reply("readGamingModeOnOff", null, "reportGamingModeOnOff"));
        assertEquals("true", reply("writeGamingModeOnOff", true, "reportGamingModeOnOff"));
        // Turning game mode on must reach the agent as 1.
        assertEquals(1, buds.agent.gameMode);
        ancEnvironmentAndEqualizer();
        // The command's (byte) 0xB2 shows as -78 in the reply, because Java bytes print signed.
        assertEquals("[5, 91, 5, 0, 18, 32, -78, 0, 1]", reply("sendCustomCommand",
                new byte[]{5, 90, 6, 0, 18, 32, (byte) 0xB2, 0, 0, 0}, "reportCustomResponse"));
        scanEqualizerQR();
        firmwareUpdate("reportFirmwareUpdateStatus 2");
    }

    /** Without its partner the earbuds are no pair: the card says so and offers Connect again. */
    @Test
    public void aeroProWithoutItsPartnerIsNotAPair() throws Exception {
        // No partner bud, so only the agent answers on the socket.
        buds = new RaceEarbuds("AB1585", 1, 0, 1, 0, new RaceEarbuds.Bud(0, 80, "1.2.0", "b120"), null);
        tapConnect(PhoneHost.AERO_PRO, "com.dorrotia.controlapp.aero2");
        // The refusal shows as a dialog, whose message must be the not-TWS error.
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(list.getString(R.string.error_message_not_tws), message.getText().toString());
        // Connect is offered again, and no screen has been started.
        assertEquals(View.VISIBLE, list.findViewById(R.id.connectButton).getVisibility());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void trekFromTheCard() throws Exception {
        // 55 must show as the box's entry 0 in the battery map.
        buds.boxBatteryLevel = 55;
        buds.agent.environmentLevel = 2;
        DeviceStatusPresenter card = (DeviceStatusPresenter) connect(PhoneHost.TREK,
                "com.dorrotia.controlapp.trek");
        assertSame(card.getDevice(), app.getTrekDevice());
        assertEquals("1.2.0", heard("reportFirmwareVersion"));

        batteryAndIdentity(() -> card.getDevice().getBatteryLevels().get(TrekDevice.Side.BOX),
                "{1=80, 2=70, 0=55}", 0, "TREK");
        ancEnvironmentAndEqualizer();
        // (byte) 0xD2 prints as -46 for the same signed-byte reason.
        assertEquals("[5, 91, 5, 0, 18, 32, -46, 0, 55]", reply("sendCustomCommand",
                new byte[]{5, 90, 6, 0, 18, 32, (byte) 0xD2, 0, 0, 0}, "reportCustomResponse"));
        scanEqualizerQR();
        firmwareUpdate("reportFirmwareUpdateStatus 2");
    }

    /** With the agent on the right bud, each level is reported on its own side. */
    @Test
    public void trekWithTheAgentOnTheRightReportsEachBudOnItsSide() throws Exception {
        // Agent at 72 and partner at 44, so the two sides cannot be confused.
        buds = new RaceEarbuds("AB1585", 1, 0, 1, 0,
                new RaceEarbuds.Bud(0, 72, "1.2.0", "b120"), new RaceEarbuds.Bud(1, 44, "1.2.0", "b120"));
        // With the agent on the right, its 72 must land under key 2 and the partner's 44 under key
        // 1.
        buds.agent.right = true;
        buds.boxBatteryLevel = 55;
        DeviceStatusPresenter card = (DeviceStatusPresenter) connect(PhoneHost.TREK, "com.dorrotia.controlapp.trek");
        batteryAndIdentity(() -> card.getDevice().getBatteryLevels().get(TrekDevice.Side.BOX),
                "{1=44, 2=72, 0=55}", 0, "TREK");
    }

    @Test
    public void vocaFromTheCard() throws Exception {
        buds.agent.environmentLevel = 2;
        buds.boxBatteryLevel = 45;
        buds.partner.sealing = 3;
        EarphoneState card = (EarphoneState) connect(PhoneHost.VOCA, "com.dorrotia.controlapp.voca");
        assertSame(card.device, app.getVocaDevice());

        batteryAndIdentity(() -> card.device.getBatteryLevels().get(VocaDevice.EarbudSide.BOX),
                "{1=80, 2=70, 0=45}", 0, "VOCA");
        // The version is read on request here; reply clears heard first, so the report must come
        // from this read.
        assertEquals("1.2.0", reply("readFirmwareVersion", null, "reportFirmwareVersion"));
        assertEquals("{leftReady=true, rightReady=false, success=true}",
                reply("readSealingStatus", null, "reportSealingStatus"));
        ancEnvironmentAndEqualizer();
        assertEquals("[5, 91, 5, 0, 18, 32, -46, 0, 45]", reply("sendCustomCommand",
                new byte[]{5, 90, 6, 0, 18, 32, (byte) 0xD2, 0, 0, 0}, "reportCustomResponse"));
        scanEqualizerQR();
        firmwareUpdate("reportFirmwareUpdateStatus 2");
    }

    @Test
    public void forgeProFromTheCard() throws Exception {
        buds.agent.environmentLevel = 2;
        buds.boxBatteryLevel = 35;
        buds.partner.sealing = 4;
        BatteryPanel card = (BatteryPanel) connect(PhoneHost.FORGE_PRO, "com.dorrotia.controlapp.forge2");
        assertSame(card.getDevice(), app.getForgeProDevice());

        // Forge Pro reports {success, type (0 read, 1 write), value}
        LorvevelDeviceSession session = card.getDevice();
        // For Forge Pro, the box level is awaited in the session's response cache.
        batteryAndIdentity(() -> session.getResponseCache().get(LorvevelDeviceSession.DevicePart.BOX),
                "{success=true, type=0, value={1=80, 2=70, 0=35}}", 0, "FORGE PRO");
        assertEquals("1.2.0", reply("readFirmwareVersion", null, "reportFirmwareVersion"));
        assertEquals("{success=true, type=0, value=2}",
                reply("readEnvironmentAdaptiveLevel", null, "reportEnvironmentAdaptiveLevel"));
        assertEquals("{success=true, type=0, value={leftReady=true, rightReady=false}}",
                reply("readSealingStatus", null, "reportSealingStatus"));
        assertEquals("{success=true, type=0, value={onOff=false, level=0}}",
                reply("readSideToneStatus", null, "reportSideToneStatus"));
        // Side tone on at level 3 must be stored on the agent as the two bytes {3, 0} under
        // setting 6.
        assertEquals("{success=true, type=1, value={onOff=true, level=3}}",
                reply("writeSideToneStatus", map("onOff", true, "level", 3), "reportSideToneStatus"));
        assertArrayEquals(new byte[]{3, 0}, buds.agent.settings.get(6));
        assertEquals("{success=true, type=1, value=true}",
                reply("writeEnvironmentDetectionOnOff", true, "reportEnvironmentDetectionOnOff"));
        assertEquals(1, buds.agent.environmentDetection);
        reply("writeAncSettings", map("filter", 1, "mode", 0, "gain", 0.5, "ancGain", 0.5,
                "leakthroughGain", 0.2), "reportAncSettings");
        // Filter 1 reaches the agent as its first ANC argument, as on the other channels.
        assertEquals(1, buds.agent.ancArgs[0]);
        assertEquals("{success=true, type=0, value={filter=1, mode=0, gain=0.5, ancGain=0.5, "
                + "leakthroughGain=0.5}}", reply("readAncSettings", null, "reportAncSettings"));
        // Here writeEqualizer answers true itself, and the partner's coefficients must already be
        // set once it has answered.
        assertEquals(true, call("writeEqualizer", map("types", new int[]{2, 2},
                "frequencies", new float[]{100f, 1000f}, "factors", new float[]{1f, 1f},
                "gains", new float[]{3f, -2f})));
        assertNotNull(buds.partner.peqCoefficients);
        // The custom response arrives wrapped like the other Forge Pro reports, with its bytes
        // shown by describe.
        assertEquals("{success=true, type=0, value=[5, 91, 5, 0, 18, 32, -78, 0, 0]}",
                reply("sendCustomCommand", new byte[]{5, 90, 6, 0, 18, 32, (byte) 0xB2, 0, 0, 0},
                        "reportCustomResponse"));
        scanEqualizerQR();
        firmwareUpdate("reportFirmwareUpdateStatus 2");
        // A firmware file that can't be read is no firmware file.
        assertEquals(false, call("downloadFirmwareFile", Uri.fromFile(new File("/no/such/image.bin")).toString()));
    }
}
