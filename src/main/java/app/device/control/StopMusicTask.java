/*
 * Shuts down and clears the mediaPlayer field on the given LorvevelDeviceControlImpl2, logging its
 * playing state first; a null field makes the task do nothing.
 */
package app.device.control;

/**
 * Stops and releases the {@link android.media.MediaPlayer} used for
 * sealing-status music playback.
 */
public final class StopMusicTask implements Runnable {

    public final LorvevelDeviceControlImpl2 player;

    public StopMusicTask(LorvevelDeviceControlImpl2 player) {
        this.player = player;
    }

    @Override
    public void run() {
        try {
            if (player.mediaPlayer != null) {
                player.logger.d(player.logTag,
                        "state = Music for sealing status is playing: " + player.mediaPlayer.isPlaying());
                // pause and stop throw IllegalStateException in player states that do not allow
                // them; catching it here still lets release run and the field be set to null
                // afterwards.
                try {
                    player.mediaPlayer.pause();
                    player.mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    player.logger.e(e);
                }
                player.mediaPlayer.release();
                player.mediaPlayer = null;
                player.logger.d(player.logTag, "state = stop music for sealing status");
            }
        } catch (Exception e) {
            player.logger.e(e);
        }
    }
}
