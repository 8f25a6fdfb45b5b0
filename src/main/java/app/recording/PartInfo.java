package app.recording;

import com.dorrotia.controlapp.audio.TonePlayer;

/**
 * The object that Recorder.create hands to the native recorder, which keeps it as its callback.
 * Nothing is called on it.
 */
public class PartInfo implements TonePlayer.Callback {
}
