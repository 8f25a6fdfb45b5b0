/*
 * Checks the system, api and data channels of three plugins added by hand to a FlutterEngine built
 * on the test application, each called from the engine's Dart side. Each test gets an
 * AccountServer started with port 0 whose base URL is put in the api.base property; tearDown
 * clears the property and stops the server. The call helper keeps idling the main looper until a
 * reply arrives, because some replies come later than one looper pass. The tests save and read
 * settings, users, equalizer share codes and firmware records, and delete an account.
 */
package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import accountserver.AccountServer;
import app.devices.DeviceStore;
import app.model.DeviceIdRequest;
import app.model.EqShareResponse;
import android.content.Intent;

import com.dorrotia.controlapp.LogInActivity;
import com.dorrotia.controlapp.api.ApiClient;
import app.model.KeyDataResponse;
import app.model.RegisterAccountRequest;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/** The plugins' channels, each called from the Dart side through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPluginsTest {

    private AccountServer server;
    private Application app;
    private FlutterEngine engine;

    /** What the Dart side got back. */
    private static final class Reply implements MethodChannel.Result {
        /**
         * done is set by whichever callback runs; value holds the success result or "code:
         * message" for an error.
         */
        boolean done;
        Object value;
        boolean notImplemented;

        @Override public void success(Object result) { done = true; value = result; }
        @Override public void error(String code, String message, Object details) { done = true; value = code + ": " + message; }
        @Override public void notImplemented() { done = true; notImplemented = true; }
    }

    @Before
    public void setUp() {
        server = AccountServer.start(0);
        // Points api.base at this server's URL for the test; it is cleared after each test.
        System.setProperty("api.base", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        engine = new FlutterEngine(app, null, true, false);
        engine.getPlugins().add(new ControlAppPlugin(app));
        engine.getPlugins().add(new DeviceChannelPlugin(app));
        engine.getPlugins().add(new UserPlugin(app));
    }

    @After
    public void tearDown() {
        System.clearProperty("api.base");
        server.stop();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so posted
     * replies run; fails naming the method if no reply came.
     */
    private Reply call(String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        new MethodChannel(engine.getDartExecutor().getDartSide(), channel).invokeMethod(method, arguments, reply);
        for (int i = 0; i < 500 && !reply.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(method + " answered", reply.done);
        return reply;
    }

    @Test
    public void systemChannel() throws Exception {
        String system = "com.dorrotia.controlapp.system";
        BluetoothAdapter.getDefaultAdapter().setName("Ann's phone");
        assertEquals("Ann's phone", call(system, "getDeviceName", null).value);

        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Both haptic calls answer null and start the vibrator; it is cancelled in between so the
        // second check sees a new vibration.
        assertNull(call(system, "generateSelectionFeedback", null).value);
        assertTrue(shadowOf(vibrator).isVibrating());
        vibrator.cancel();
        assertNull(call(system, "generateNotificationFeedback", null).value);
        assertTrue(shadowOf(vibrator).isVibrating());

        // keepAwake acts only with an activity attached.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        engine.getActivityControlSurface().attachToActivity(activity, activity.getLifecycle());
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The keep-screen-on flag is set and then cleared on the attached activity's window.
        call(system, "keepAwake", true);
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
        call(system, "keepAwake", false);
        assertFalse((activity.getWindow().getAttributes().flags & keepOn) != 0);

        // An unknown method answers notImplemented.
        assertTrue(call(system, "openSettings", null).notImplemented);
    }

    /**
     * Base arguments every api call carries; more adds key and value pairs in turn and may replace
     * a base key, as the loop below does with userDeviceName; an odd count throws on the last key.
     */
    private static Map<String, Object> device(String... more) {
        Map<String, Object> args = new HashMap<>();
        args.put("email", "ann@mail.test");
        args.put("macAddress", "00:11:22:33:44:55");
        args.put("userDeviceName", "Buds");
        for (int i = 0; i < more.length; i += 2) {
            args.put(more[i], more[i + 1]);
        }
        return args;
    }

    @Test
    public void apiChannelSavesSettingsOnTheServer() throws Exception {
        String api = "com.dorrotia.controlapp.api";
        // Pairs of api method and the server endpoint it should save to; the device name is set to
        // the method's own name, so each saved record shows which call wrote it.
        String[][] jobs = {
                {"saveAero2ButtonA2dp", "app_earphone_setting_V1_3"},
                {"saveAero2ButtonHfp", "app_earphone_setting_V1_3"},
                {"saveVocaButtonA2dp", "app_earphone_setting_V1_3"},
                {"saveVocaButtonHfp", "app_earphone_setting_V1_3"},
                {"saveAero2SoundEffect", "app_control_surround_sound"},
                {"saveVocaSoundEffect", "app_control_surround_sound"},
                {"uploadRunInConfig", "app_run_in_tool"},
                {"sendRennorio", "app_tailorID"},
        };
        for (String[] job : jobs) {
            Reply reply = call(api, job[0], device("userDeviceName", job[0]));
            assertNull(job[0], reply.value);
            // Reads back what that endpoint stored for this email and MAC address.
            JsonObject saved = server.savedSettings(job[1], "ann@mail.test", "00:11:22:33:44:55");
            assertEquals(job[0], saved.get("userDeviceName").getAsString());
        }

        // uploadSoundConfig clears the kept config once the server has it; the server can then
        // issue a share code for the equalizer.
        DeviceStore store = new DeviceStore(app);
        store.getPreferences().edit().putString("sound_config", "{}").commit();
        Map<String, Object> band = new HashMap<>();
        band.put("type", 1);
        band.put("frequency", 1000);
        band.put("gain", 3);
        band.put("factor", 0.7);
        Map<String, Object> sound = device("TailorID_left", "0", "TailorID_right", "0", "TailorID_algorithm", "0");
        sound.put("eq", List.of(band));
        assertNull(call(api, "uploadSoundConfig", sound).value);
        assertNull(store.getPreferences().getString("sound_config", null));
        // The share code is then asked for directly through the API client with auth, for the same
        // account and device.
        EqShareResponse code = new ApiClient(store).requestWithAuth(EqShareResponse.class, "app_get_eq_share_code",
                new DeviceIdRequest("ann@mail.test", "Buds", "00:11:22:33:44:55"), true);
        assertNotNull(code.getEqShareCode());

        // An unknown api method answers notImplemented.
        assertTrue(call(api, "unknownJob", null).notImplemented);
    }
    @Test
    public void dataChannelKeepsTheUser() throws Exception {
        String data = "com.dorrotia.controlapp.data";
        DeviceStore store = new DeviceStore(app);
        Map<String, Object> user = new HashMap<>();
        user.put("name", "Ann");
        user.put("email", "ann@mail.test");
        // saveUser answers null, and loadUser returns a map equal to the one saved.
        assertNull(call(data, "saveUser", user).value);
        assertEquals(user, call(data, "loadUser", null).value);

        call(data, "saveCurrentDeviceKey", "00:11:22:33:44:55");
        assertEquals("00:11:22:33:44:55", store.getActiveDeviceAddress());

        // A stored token lets the test check that clearUser removes it along with the user.
        store.getPreferences().edit().putString("user_token", "t").commit();
        call(data, "clearUser", null);
        assertNull(call(data, "loadUser", null).value);
        assertNull(store.getPreferences().getString("user_token", null));

        call(data, "goLogIn", null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), started.getComponent().getClassName());
        // goLogIn starts the log-in screen with the clear-task flag set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void apiChannelSharesEqualizersAndFirmwareAndDeletesTheAccount() throws Exception {
        String api = "com.dorrotia.controlapp.api";
        List<Map<String, Object>> bands = new java.util.ArrayList<>();
        // Ten bands whose gains cycle 0, 1, 2.
        for (int i = 0; i < 10; i++) {
            Map<String, Object> band = new HashMap<>();
            band.put("type", 1);
            band.put("frequency", 100 * (i + 1));
            band.put("gain", i % 3);
            band.put("factor", 0.7);
            bands.add(band);
        }
        Map<String, Object> sound = device("TailorID_left", "0", "TailorID_right", "0", "TailorID_algorithm", "0");
        sound.put("eq", bands);
        call(api, "uploadSoundConfig", sound);

        // A share code is issued for the uploaded equalizer, and scanning it gives the gains back.
        Object shared = call(api, "getEqualizerShareCode", device()).value;
        String code = (String) ((Map<?, ?>) shared).get("shareCode");
        assertNotNull(code);
        Object gains = call(api, "getEqualizer", device("EQShare_code", code)).value;
        // Seven gains come back, matching the first seven uploaded: 0, 1, 2, 0, 1, 2, 0.
        assertArrayEquals(new int[] {0, 1, 2, 0, 1, 2, 0}, (int[]) gains);
        // An unknown code answers with a string instead of gains.
        assertTrue(call(api, "getEqualizer", device("EQShare_code", "NOSUCHCD")).value instanceof String);

        // The firmware record of a known device's model with a newer version is fetched, kept and
        // reported.
        new DeviceStore(app).setDeviceName("00:11:22:33:44:55", "Buds");
        // The server holds 1.2.0 for the model while both sides report 1.0.0, so a newer record
        // exists.
        server.addFirmware("AERO PRO", "1.2.0", new byte[] {1}, new byte[] {2}, "fixes");
        List<Object> reported = new java.util.ArrayList<>();
        // This handler records each method the plugin sends to Dart on the api channel.
        new MethodChannel(engine.getDartExecutor().getDartSide(), api).setMethodCallHandler((c, r) -> reported.add(c.method));
        Map<String, Object> version = device("model", "AERO PRO", "left_version", "1.0.0", "right_version", "1.0.0");
        // retrieveFirmwareRecord answers with the record, reports it once, and keeps its left URL
        // in the device's stored state.
        assertNotNull(call(api, "retrieveFirmwareRecord", version).value);
        assertEquals(List.of("reportFirmwareRecord"), reported);
        assertNotNull(new DeviceStore(app).getDeviceState("00:11:22:33:44:55").getUrlLeft());
        // readFirmwareRecord answers at once and reports the record when it arrives.
        assertNull(call(api, "readFirmwareRecord", version).value);
        // readFirmwareRecord has already replied null, so this waits up to about 5 s for its later
        // report.
        for (int i = 0; i < 500 && reported.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(List.of("reportFirmwareRecord", "reportFirmwareRecord"), reported);

        // The account goes with the right password only.
        new ApiClient(new DeviceStore(app)).requestWithAuth(KeyDataResponse.class, "app_user_register",
                new RegisterAccountRequest("Ann", "ann@mail.test", "1990-01-31", 2, null, "0912345678", "TW", "secret"), false);
        // deleteAccount takes capitalized Email and Password keys; a wrong password gives
        // isSuccessful false and leaves the account, so the right one can delete it next.
        Map<String, Object> wrong = new HashMap<>();
        wrong.put("Email", "ann@mail.test");
        wrong.put("Password", "other");
        assertEquals(false, ((Map<?, ?>) call(api, "deleteAccount", wrong).value).get("isSuccessful"));
        wrong.put("Password", "secret");
        assertEquals(true, ((Map<?, ?>) call(api, "deleteAccount", wrong).value).get("isSuccessful"));
    }
}
