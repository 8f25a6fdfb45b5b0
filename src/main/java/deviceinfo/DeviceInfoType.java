package deviceinfo;

/**
 * The earbuds' vendor data (written for the build) that commands.ForgeCommand reads and writes and
 * deviceinfo.ButtonListener hears. id is the type byte that leads each value in the vendor
 * feature's commands and answers (the build's own numbers).
 */
public enum DeviceInfoType {
    BUTTON_CONFIG(1),
    MODEL(2),
    TIMER_STATUS(3),
    BATTERY_LEVELS(4),
    EAR_DETECTION_ON_OFF(5),
    SIDE_TONE_ON_OFF(6);

    public final int id;

    DeviceInfoType(int id) {
        this.id = id;
    }

    /** The type with this id, or null. */
    public static DeviceInfoType of(int id) {
        for (DeviceInfoType type : values())
            if (type.id == id)
                return type;
        return null;
    }
}
