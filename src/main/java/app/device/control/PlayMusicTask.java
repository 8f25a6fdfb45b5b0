/*
 * Replaces the media player held in the mediaPlayer field of the given LorvevelDeviceControlImpl2,
 * the same field StopMusicTask clears, by tearing down any current instance and then loading and
 * starting url on a new one.
 */
package app.device.control;

import android.media.MediaPlayer;

/**
 * Stops a playing {@link MediaPlayer}, releases any earlier one, then plays the given
 * data source with a new one.
 */
public final class PlayMusicTask implements Runnable {

    public final LorvevelDeviceControlImpl2 player;
    public final String url;

    public PlayMusicTask(LorvevelDeviceControlImpl2 player, String url) {
        this.player = player;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            if (player.mediaPlayer != null) {
                if (player.mediaPlayer.isPlaying()) {
                    player.mediaPlayer.pause();
                    player.mediaPlayer.stop();
                }
                player.mediaPlayer.release();
                player.mediaPlayer = null;
            }
            player.mediaPlayer = new MediaPlayer();
            player.mediaPlayer.setDataSource(url);
            // prepare() loads synchronously, so the thread running this task waits until the
            // source is ready before start() is reached.
            player.mediaPlayer.prepare();
            player.mediaPlayer.start();
        } catch (Exception e) {
            player.logger.e(e);
        }
    }
}
