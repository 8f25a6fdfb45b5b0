/*
 * Drives the audio channel as Dart would. Setup builds a Flutter activity on the cached engine,
 * opens a Dart-side channel on that engine's executor, and keeps every call the plugin sends back
 * to Dart in heard. The call helper invokes a method and idles the main looper so any posted reply
 * lands before it returns. The tests cover recording, metering and tones; volume, focus, SCO
 * routing and asset playback; and the run-in service's countdown, whose reports valueOf reads back
 * from heard.
 */
package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.dorrotia.controlapp.LogInActivity;
import com.dorrotia.controlapp.PhoneHost;
import com.dorrotia.controlapp.audio.RunInService;
import com.dorrotia.controlapp.audio.TonePlayer;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The audio channel of App's engine, played from Dart as a Flutter screen calls it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneHost.Audio.class)
public class AudioChannelTest {

    private Application app;
    private AudioManager audio;
    /**
     * Dart side of the audio channel: calls made on it reach the plugin as if a Flutter screen
     * made them, and its handler catches the calls the plugin makes back.
     */
    private MethodChannel dart;
    /** What the plugin sent to Dart. */
    private final List<MethodCall> heard = new ArrayList<>();

    @Before
    public void openFlutterScreen() {
        app = PhoneHost.start();
        audio = app.getSystemService(AudioManager.class);
        // Gives every media source a duration of 60000 ms and no preparation delay, so an asset
        // player can prepare at once and report that it is playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Robolectric.buildActivity(FlutterFragmentActivity.class,
                FlutterFragmentActivity.withCachedEngine("flutter_engine").build(app)).setup();
        // Opened on the same cached engine the activity was built on, so both sides share one
        // messenger.
        dart = new MethodChannel(FlutterEngineCache.getInstance().get("flutter_engine").getDartExecutor().getDartSide(),
                "com.dorrotia.controlapp.audio");
        // Calls from the plugin are only recorded in order, never answered.
        dart.setMethodCallHandler((call, result) -> heard.add(call));
    }

    /**
     * Returns what the Dart side got: the success value, the error code, "not implemented", or "no
     * answer" if nothing replied by the time the looper was idled.
     */
    private Object call(String method, Object arguments) {
        Object[] answer = {"no answer"};
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = result; }
            @Override public void error(String code, String message, Object details) { answer[0] = code; }
            @Override public void notImplemented() { answer[0] = "not implemented"; }
        });
        // Replies the plugin posts to the main looper run here; a reply that waits on a later
        // event, as SCO does below, still leaves "no answer".
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void recordsAndPlaysBackATakeAtThePhonesRateMeasuresAndPlaysTones() throws InterruptedException {
        call("setDefaultStreamValues", null);
        call("createRecorder", new int[] {0, 0, 100, 100});
        call("setRecorderSaving", true);
        call("startRecorderRecord", null);
        // The recorder state reads 1 while recording, 0 after stop, 2 while playing and null once
        // the recorder is destroyed, as the asserts check.
        assertEquals(1, call("getRecorderState", null));
        // The sleeps give the recorder and player time to move, so the positions read afterwards
        // are above zero.
        Thread.sleep(50);
        call("stopRecorderRecord", false);
        assertEquals(0, call("getRecorderState", null));
        int recorded = (Integer) call("getRecorderRecordPosition", null);
        assertTrue(recorded > 0);

        call("setRecorderBufferIndex", 0);
        float[] info = (float[]) call("getRecorderInfo", null);
        // info[0] is the rate; the rest is 4 leading values plus at most info[2] samples: with
        // 30000 recorded and info[2] at 24000, the length is 24004.
        assertEquals(48000f, info[0], 0);
        assertEquals(Math.min(recorded, (int) info[2]), info.length - 4);

        call("setRecorderPlayPosition", 0);
        call("startRecorderPlay", null);
        assertEquals(2, call("getRecorderState", null));
        Thread.sleep(20);
        assertTrue((Integer) call("getRecorderPlayPosition", null) > 0);
        call("stopRecorderPlay", null);
        call("destroyRecorder", null);
        assertNull(call("getRecorderState", null));

        // The microphone hears silence, which the meter gives as its floor.
        call("createMeter", null);
        Thread.sleep(20);
        float silence = ((Number) call("getMeterVolume", null)).floatValue();
        assertTrue(silence < -60);
        call("destroyMeter", null);

        call("createPlayer", null);
        call("setPlayerFrequency", 1000.0);
        call("setPlayerAmplitude", 0.5);
        call("setPlayerEar", 1);
        // The handle is nonzero while a tone player exists and returns to 0 after destroyPlayer.
        assertTrue(TonePlayer.handle != 0);
        call("destroyPlayer", null);
        assertEquals(0, TonePlayer.handle);
    }

    @Test
    public void setsTheVolumeHoldsFocusRoutesScoAndPlaysAssets() {
        call("setSystemVolume", 5);
        // The volume set on the music stream reads back, and the reported maximum matches that
        // stream's maximum.
        assertEquals(5, call("getSystemVolume", null));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), call("getSystemMaximumVolume", null));

        call("requestAudioFocus", null);
        // Focus is requested as transient exclusive gain; its release shows up as an abandoned
        // focus listener.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        call("releaseAudioFocus", null);
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusListener() != null);

        // SCO is answered once the headset reports it connected.
        Object[] answer = {"no answer"};
        dart.invokeMethod("setBluetoothScoOnOff", true, new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = result; }
            @Override public void error(String code, String message, Object details) { }
            @Override public void notImplemented() { }
        });
        // While SCO is still connecting, the call has no answer.
        assertEquals("no answer", answer[0]);
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the connected broadcast is processed, the pending call is answered with null, SCO
        // is on and the speakerphone off.
        assertNull(answer[0]);
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());

        // The asset player is reached through this object; stopAssetAudio drops it, so getPlayer
        // is null afterwards.
        RunInPlugin plugin = ((com.dorrotia.controlapp.App) app).getDeviceEventHub();
        call("playAssetAudio", 1);
        assertTrue(plugin.getPlayer().isPlaying());
        call("pauseAssetAudio", null);
        assertFalse(plugin.getPlayer().isPlaying());
        call("resumeAssetAudio", null);
        assertTrue(plugin.getPlayer().isPlaying());
        call("stopAssetAudio", null);
        assertNull(plugin.getPlayer());
    }

    @Test
    public void theRunInCountsDownWhileStartedAndIsPausedAndReset() throws Exception {
        call("startRunIn", null);
        // Robolectric only records the start, so the service is built and started by hand from the
        // recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RunInService.class.getName(), started.getComponent().getClassName());
        // Android starts the service.
        RunInService service = Robolectric.buildService(RunInService.class, started).create().startCommand(0, 1).get();
        // A tap on its notification opens the app's launch screen.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        assertEquals(LogInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After 3 simulated seconds the count is 3 and the stored progress is 3597, which is the
        // 3600 seen after reset minus those 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("play", valueOf("reportRunInConfig"));
        assertEquals(3, ((Map<?, ?>) valueOf("reportRunInStatus")).get("countValue"));
        assertEquals(3597, app.getSharedPreferences("data", 0).getInt("run_in_progress", 0));

        call("pauseRunIn", null);
        // Pausing stops the service; onDestroy is called by hand, and the idle after it shows
        // running false with the count held at 3.
        assertEquals(RunInService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("pause", valueOf("reportRunInConfig"));
        assertEquals(false, ((Map<?, ?>) valueOf("reportRunInStatus")).get("running"));
        assertEquals(3, ((Map<?, ?>) valueOf("reportRunInStatus")).get("countValue"));

        call("resetRunIn", null);
        // Reset brings the count back to 0 and the stored progress to 3600.
        assertEquals("reset", valueOf("reportRunInConfig"));
        assertEquals(0, ((Map<?, ?>) valueOf("reportRunInStatus")).get("countValue"));
        assertEquals(3600, app.getSharedPreferences("data", 0).getInt("run_in_progress", 0));
    }

    /** The arguments of the last call of the method that Dart heard. */
    private Object valueOf(String method) {
        // Scans from the end so the latest call wins; null when Dart never heard the method.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).method.equals(method)) {
                return heard.get(i).arguments;
            }
        }
        return null;
    }
}
