package app.types;

/**
 * Stand-in for the GAIA client library's multipoint type, with the byte value the earbuds keep.
 */
public enum TouchMode {
    SINGLE_POINT(0),
    MULTI_POINT(1);

    public final int value;

    TouchMode(int value) {
        this.value = value;
    }

    public static TouchMode valueOf(int value) {
        for (TouchMode mode : values())
            if (mode.value == value)
                return mode;
        return null;
    }
}
