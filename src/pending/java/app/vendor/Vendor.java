package app.vendor;

import gaia.request.CommandRequest;

import gaia.plugin.GaiaPlugin;

/**
 * Contract of a version-specific GAIA worker: selects the plugin handling a
 * command and releases its resources.
 */
public interface Vendor {
    /**
     * This may return null, as V1V2Vendor does for commands it does not route.
     */
    GaiaPlugin selectChannel(CommandRequest command);

    void release();
}
