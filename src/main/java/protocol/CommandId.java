package protocol;

/**
 * Sub-commands of the Aero OTA's image command (written for the build: sytevo.FirmwareUpdater asks
 * the buds for an image's version with CommandId.Image_version but the first commit holds no file
 * of it). The value is this project's own.
 */
public enum CommandId {
    Image_version(1);

    private final int value;

    CommandId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
