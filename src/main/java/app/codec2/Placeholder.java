/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package app.codec2;

public final class Placeholder {
}
