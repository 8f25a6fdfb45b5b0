package model;

/**
 * The earbud model a hearing-test calibration belongs to (written for the build: the first commit
 * names it as model.DeviceModel and device.DeviceModel but holds no file of it). It is not
 * EqualizerController.DeviceModel, which lists the Forge colour variants.
 */
public enum DeviceModel {
    AERO_TWS,
    FORGE
}
