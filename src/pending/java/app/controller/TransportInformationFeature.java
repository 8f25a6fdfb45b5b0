/*
 * Event broadcaster for TransportListener subscribers under the FeatureId.TRANSPORT_INFORMATION
 * host. queueInfo turns a StateImageLeftReader constant into a typed parameter object, then
 * dispatches it with a fixed number.
 */
package app.controller;

import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.TransportListener;
import transport.StateImageLeftReader;
import ui.callback.DispatchingCallback;
import model.ButtonAction;
import model.FlowControlParam;
import model.PacketSizeParam;

public final class TransportInformationFeature extends EventBroadcaster<TransportListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.TRANSPORT_INFORMATION;
    }

    /**
     * A null param throws NullPointerException at the enum switch, before anything is dispatched.
     */
    public void queueInfo(final StateImageLeftReader param, final ButtonAction value) {
        // This fresh placeholder stays in place only for constants that no case below matches.
        Object object = new Object();
        switch (param) {
            case PROTOCOL_VERSION:
                // PROTOCOL_VERSION sends null as the parameter object.
                object = null;
                break;

            case TX_FLOW_CONTROL:
            case RX_FLOW_CONTROL:
                // Both flow-control constants map through FlowControlParam.valueOf, which takes
                // the constant itself.
                object = FlowControlParam.valueOf(param);
                break;

            case MAX_TX_PACKET_SIZE:
            case OPTIMUM_TX_PACKET_SIZE:
            case MAX_RX_PACKET_SIZE:
            case OPTIMUM_RX_PACKET_SIZE:
                object = PacketSizeParam.valueOf(param);
                break;

            default:
                break;
        }
        // Each path ends here, so every call dispatches exactly one action, carrying the fixed
        // number 12.
        dispatch(new DispatchingCallback(object, 12, value));
    }
}
