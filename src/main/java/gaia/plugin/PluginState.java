/*
 * Lifecycle states: GaiaPlugin defers holdable sends while ON_HOLD and drops all traffic while
 * STOPPED.
 */
package gaia.plugin;

public enum PluginState {
    STARTED,
    STOPPED,
    ON_HOLD
}
