package model;

/**
 * Stand-in for the GAIA client library's device information properties that listener.QtilListener
 * hears: the GAIA version found when the link comes up, and the application (firmware) version
 * read from the device.
 */
public enum QtilProperty {
    GAIA_VERSION,
    APPLICATION_VERSION
}
