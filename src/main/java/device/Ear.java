package device;

/**
 * The ear a test tone is meant for. The value is what TonePlayer hands to the native tone player
 * (its output channel) and what the Flutter side sends.
 */
public enum Ear {
    LEFT(0),
    RIGHT(1);

    private final int value;

    Ear(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Ear fromValue(int value) {
        for (Ear ear : values()) {
            if (ear.value == value) {
                return ear;
            }
        }
        throw new IllegalArgumentException("No ear with value " + value);
    }
}
