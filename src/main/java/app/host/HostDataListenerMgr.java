/*
 * Routes each incoming packet to data listeners registered by name, stopping at the first one that
 * reports it handled, with the listener keyed LorvevelMmiMgr kept for last.
 */
package app.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostDataListenerMgr {

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public final ConcurrentHashMap<String, HostDataListener> listeners = new ConcurrentHashMap<>();

    public final void dispatchPacket(byte[] packet) {
        ConcurrentHashMap<String, HostDataListener> listeners = this.listeners;
        try {
            for (Map.Entry<String, HostDataListener> entry : listeners.entrySet()) {
                // The MMI key is matched ignoring case. Other listeners are tried in the map's
                // iteration order, which need not match registration order.
                if (!entry.getKey().equalsIgnoreCase("LorvevelMmiMgr") && entry.getValue().onHostPacketReceived(packet)) {
                    return;
                }
            }
            // The MMI manager only gets the packet when no other listener handled it
            if (listeners.containsKey("LorvevelMmiMgr")) {
                listeners.get("LorvevelMmiMgr").onHostPacketReceived(packet);
            }
        } catch (Exception e) {
            // A listener that throws ends delivery of this packet once the error is logged.
            this.logger.e(e);
        }
    }

}
