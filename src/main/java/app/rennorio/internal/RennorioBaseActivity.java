/*
 * Base for the test screens. It loads the native library once when the class is initialised, holds
 * the list of test frequencies, and gets a controller from the App in onCreate. While the screen
 * is in the foreground and volumeControlEnabled is set, it holds the media volume at half its
 * maximum and restores the earlier value on pause.
 */
package app.rennorio.internal;

import android.media.AudioManager;
import android.os.Bundle;

import app.tasks.BaseActivity;

import com.dorrotia.controlapp.App;

public abstract class RennorioBaseActivity extends BaseActivity {
    public static final float[] FREQUENCIES;

    static {
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found, which
        // fails class initialisation.
        System.loadLibrary("native-lib");
        // Six values in ascending order.
        FREQUENCIES = new float[]{311.0F, 500.0F, 800.0F, 1200.0F, 3000.0F, 7500.0F};
    }

    /**
     * When this is false, both onResume and onPause leave the volume alone, so it should not
     * change between the two calls.
     */
    public boolean volumeControlEnabled = true;
    public int savedVolume;
    public Presenter session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = ((App) getApplication()).createActivityController(this);
        // finish() only schedules the close, so a subclass's onCreate keeps running after super
        // returns and must cope with a null session.
        if (session == null) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (volumeControlEnabled) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                // Stream 3 is AudioManager.STREAM_MUSIC, and flag 0 shows no volume UI.
                // savedVolume was set in the preceding onResume unless the AudioManager was null
                // then.
                audioManager.setStreamVolume(3, savedVolume, 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (volumeControlEnabled) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                // Remember the media volume, then set it to half of the maximum.
                savedVolume = audioManager.getStreamVolume(3);

                int volume = audioManager.getStreamMaxVolume(3);
                // Adding one before halving rounds up; a maximum of 15 gives 8.
                audioManager.setStreamVolume(3, (volume + 1) / 2, 0);
            }
        }
    }
}
