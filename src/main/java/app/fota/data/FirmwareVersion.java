/*
 * Holds a firmware version as two mutable bytes, major and minor.
 */
package app.fota.data;

public final class FirmwareVersion {
    public byte majorVersion;

    public byte minorVersion;
}
