/*
 * Turns traffic on one feature channel into events on a single dispatcher. Commands and
 * action-request results become FeatureCommand events of type 1, and data packets are routed by
 * their channel code to data or status events that carry the raw payload. onStart registers the
 * dispatcher with the GaiaClient singleton and onStop unregisters it. Events are dispatched the
 * same way whether or not the dispatcher is registered at that moment.
 */
package app.channel.events;

import packets.AckPacket;
import packets.ActionRequest;
import packets.CommandPacket;
import packets.DataPacket;
import packets.PacketSource;

import events.FeatureDataEvent;
import events.FeatureEventDispatcher;
import events.FeatureStatusEvent;

import event.bus.EventBroadcaster;

import app.controller.FeatureCommand;

import model.ButtonAction;

import gaia.plugin.Packet;

import gaia.GaiaClient;

import feature.FeatureHandler;

import transport.TransportBinding;

public final class ChannelEventHandler extends FeatureHandler {
    /**
     * Every callback dispatches through this one instance, and the same instance is registered and
     * unregistered, so both lifecycle calls act on the same object.
     */
    public final FeatureEventDispatcher dispatcher = new FeatureEventDispatcher();

    @Override
    public final void onCommandReceived(CommandPacket command, PacketSource source) {
        // Enum.valueOf throws IllegalArgumentException when actionName matches no ButtonAction
        // constant, and NullPointerException when it is null, so such a command ends here with
        // nothing dispatched.
        ButtonAction action = ButtonAction.valueOf(command.actionName);
        EventBroadcaster dispatcher = this.dispatcher;
        dispatcher.dispatch(new FeatureCommand(1, action));
    }

    @Override
    public final void onRequestResult(Packet packet, ButtonAction buttonAction) {
        // A result for any other packet type is dropped without an event.
        boolean flag = packet instanceof ActionRequest;
        if (flag) {
            final EventBroadcaster dispatcher = this.dispatcher;
            dispatcher.dispatch(new FeatureCommand(1, buttonAction));
        }
    }

    /**
     * Acks are ignored and produce no event.
     */
    @Override
    public final void onAckReceived(AckPacket ack) {
    }

    @Override
    public final void onDataReceived(DataPacket data, PacketSource source) {
        final int MANAGE_CHANNEL = 0;
        final int START_SOUND = 2;
        final int START_ACTIVE_MASK = 7;
        final int STOP_ACTIVE_MASK = 11;
        final int SHARED_DATA_ACK = 14;
        final int BATTERY_INFO = 16;
        // Each listed code maps to one event; for example, code 7 becomes FeatureStatusEvent(2,
        // payload). Codes that are not listed, such as 1 or 3, dispatch nothing.
        int code = data.channel.code;

        EventBroadcaster dispatcher = this.dispatcher;
        byte[] payload = data.payload;

        if (code == MANAGE_CHANNEL) {
            dispatcher.dispatch(new FeatureDataEvent(1, payload));
        } else if (code == START_SOUND) {
            dispatcher.dispatch(new FeatureDataEvent(2, payload));
        } else if (code == START_ACTIVE_MASK) {
            dispatcher.dispatch(new FeatureStatusEvent(2, payload));
        } else if (code == STOP_ACTIVE_MASK) {
            dispatcher.dispatch(new FeatureDataEvent(0, payload));
        } else if (code == SHARED_DATA_ACK) {
            dispatcher.dispatch(new FeatureStatusEvent(1, payload));
        } else if (code == BATTERY_INFO) {
            dispatcher.dispatch(new FeatureStatusEvent(0, payload));
        }
    }

    @Override
    public final void onStart() {
        FeatureEventDispatcher dispatcher = this.dispatcher;
        GaiaClient.getInstance().register(dispatcher);
    }

    @Override
    public final void onStop() {
        FeatureEventDispatcher dispatcher = this.dispatcher;
        GaiaClient.getInstance().unregister(dispatcher);
    }

    /**
     * The fixed 1 is passed with the caller's channel and binding to the superclass.
     */
    public ChannelEventHandler(int channel, TransportBinding binding) {
        super(channel, 1, binding);
    }

}
