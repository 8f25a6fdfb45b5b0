/*
 * Receives audio focus changes for AppUtils' requests and ignores every one.
 */
package app.file;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // empty
    }

}
