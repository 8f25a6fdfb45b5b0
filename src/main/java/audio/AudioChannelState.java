package audio;

/**
 * The agent earbud's audio channel as last read from the device: true for the right channel.
 */
public final class AudioChannelState {

    private static volatile boolean rightChannel;

    private AudioChannelState() {
    }

    public static void setChannelFlag(boolean right) {
        rightChannel = right;
    }

    public static boolean isRightChannel() {
        return rightChannel;
    }
}
