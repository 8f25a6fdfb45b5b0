package barcode;

/**
 * Shared exception instance that can be thrown again and again. Its stack trace is set to an empty array.
 */
public final class SilentException extends LightException {

    public static final SilentException INSTANCE;

    static {
        INSTANCE = new SilentException();
        // INSTANCE is shared by every thrower, so its trace never names a caller.
        INSTANCE.setStackTrace(EMPTY_TRACE);
    }
}
