/*
 * Groups the plugins for feature id 257, starting and stopping all of them together. The
 * constructor adds one ChannelEventHandler built on the group's own featureId. Idle notifications
 * are ignored.
 */
package app.channel.events;

import feature.FeatureHandlerGroup;

import gaia.plugin.GaiaPlugin;

import transport.TransportBinding;

public final class ChannelHandlerGroup extends FeatureHandlerGroup<GaiaPlugin> {
    @Override
    public final void onIdle() {
    }


    @Override
    public final void startAll() {
        for (GaiaPlugin plugin : plugins.values()) {
            plugin.start();
        }
    }

    @Override
    public final void stopAll() {
        for (GaiaPlugin plugin : plugins.values()) {
            plugin.stop();
        }
    }

    public ChannelHandlerGroup(TransportBinding binding) {
        super(257, binding);
        // featureId is read only after the superclass constructor has run, so the handler gets the
        // id the group was built with.
        final int channel = featureId;
        addPlugin(new ChannelEventHandler(channel, binding));
    }
}
