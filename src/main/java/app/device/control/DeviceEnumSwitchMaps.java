package app.device.control;

/**
 * Holds the enum switch lookup tables that the compiler generates for the device control switches.
 */
public final class DeviceEnumSwitchMaps {
}
