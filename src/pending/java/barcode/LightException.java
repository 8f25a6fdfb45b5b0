package barcode;

/**
 * Exception which does not fill in its stack trace.
 */
public abstract class LightException extends Exception {

    /** True when running under the Surefire test runner. */
    public static final boolean isSurefireTest = System.getProperty("surefire.test.class.path") != null;
    public static final StackTraceElement[] EMPTY_TRACE = new StackTraceElement[0];

    /**
     * Final, so no subclass can bring back the stack walk at construction.
     */
    @Override
    public final synchronized Throwable fillInStackTrace() {
        return null;
    }
}
