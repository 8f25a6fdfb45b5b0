package transport;

import collections.SyncMultiMap;
import gaia.GaiaClient;
import gaia.plugin.Packet;

import java.util.LinkedList;

/**
 * Stand-in for the GAIA client library's store of sent packets that wait for a response.
 * GaiaPlugin adds an ExpiringPacket under the packet's id once the link has taken it and
 * schedules it on GaiaClient's TailorConfig; a response takes the oldest one out (find), an
 * expiry takes itself out and goes to the listener.
 */
public final class PacketStore {

    public interface Listener {
        void onTimeout(Packet packet);
    }

    public final SyncMultiMap<Integer, ExpiringPacket> packets = new SyncMultiMap<>();
    private final Listener listener;

    public PacketStore(Listener listener) {
        this.listener = listener;
    }

    /**
     * Removes and returns the oldest stored packet with this id, cancelling its timeout; null if
     * none is stored.
     */
    public Packet find(int id) {
        final ExpiringPacket found;
        synchronized (packets.lock) {
            LinkedList<ExpiringPacket> list = packets.map.get(id);
            if (list == null || list.isEmpty())
                return null;
            found = list.removeFirst();
            if (list.isEmpty())
                packets.map.remove(id);
        }
        GaiaClient.getTailorConfig().cancel(found);
        return found.packet;
    }

    public final class ExpiringPacket implements Runnable {
        public final Packet packet;
        public final long timeout;

        public ExpiringPacket(Packet packet, long timeout) {
            this.packet = packet;
            this.timeout = timeout;
        }

        /** Runs when the timeout expires: a packet still stored is dropped and reported. */
        @Override
        public void run() {
            final boolean stored;
            synchronized (packets.lock) {
                LinkedList<ExpiringPacket> list = packets.map.get(packet.getId());
                stored = list != null && list.remove(this);
                if (list != null && list.isEmpty())
                    packets.map.remove(packet.getId());
            }
            if (stored)
                listener.onTimeout(packet);
        }
    }
}
