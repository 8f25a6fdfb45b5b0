/*
 * Three application modes, each paired with a fixed integer value from 0 to 2 and a display name
 * that matches its constant name.
 */
package appmode;

public enum AppMode {
    Background(0, "Background"),
    Active(1, "Active"),
    Adaptive(2, "Adaptive");

    private int mValue;
    private String mName;

    AppMode(int value, String name) {
        this.mValue = value;
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }
}
