package deviceinfo;

/**
 * Stand-in for the earbuds' vendor data that commands read and deviceinfo.ButtonListener hears.
 * id is the command id of each value in the earbuds' vendor feature (see commands.ForgeCommand).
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
}
