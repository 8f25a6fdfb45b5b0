/*
 * Base class for a vendor-specific plugin that frames outgoing packets for a Bluetooth link and
 * matches replies to what it sent. send and sendOrQueue either hold a packet in
 * sendQueues.deferred or pass it to transmit. transmit frames the packet, queues it on the
 * connection's sending thread with a PendingSend callback, and records its sequence in
 * sendQueues.inFlight. PendingSend removes that sequence when the send is acknowledged or
 * cancelled. An acknowledged packet that expects a response is kept in packetStore with a
 * scheduled timeout, and onReceivePacket looks it up by id. The atomic state gates all of this,
 * and stop empties the queues and the store.
 */
package gaia.plugin;

import android.util.Log;

import bytes.ByteUtil;

import link.BluetoothConnection;
import bluetooth.Connection;
import bluetooth.SendCallback;

import gaia.GaiaClient;

import collections.SyncMultiMap;

import communicator.CommunicatorThread;

import config.TailorConfig;

import framing.PacketHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import app.util.functional.Pair2;

import queues.SendQueues;

import model.ButtonAction;

import sending.QueuedPacket;
import sending.SendingQueues;
import sending.SendingThread;
import sending.SequenceCounter;

import device.ConnectionState;

import transport.DeferredSend;
import transport.PacketStore;
import transport.SendOptions;
import transport.SuspendListener;
import transport.TransportBinding;
import transport.TransportLink;

public abstract class GaiaPlugin {

    private static final String TAG = "Plugin";

    /**
     * sendQueues.inFlight holds the sequence numbers of frames handed to the sending thread that
     * are not yet acknowledged or cancelled. sendQueues.deferred holds the DeferredSend entries
     * kept back by sendOrQueue. Every use here casts both to ConcurrentLinkedQueue.
     */
    public final SendQueues sendQueues = new SendQueues(6);

    /** Vendor ID this plugin will manage. */
    public final int vendor;

    /** Link this plugin relies on for sending packets. */
    public final TransportLink link;

    /**
     * Starts as STOPPED. start and stop swap it with getAndSet, sendOrQueue reads it to drop or
     * defer a send, and onAcknowledged checks it again under the store's lock.
     */
    public final AtomicReference<PluginState> state = new AtomicReference<>(PluginState.STOPPED);

    public final PacketStore packetStore;

    public GaiaPlugin(int vendor, TransportLink link) {
        this.vendor = vendor;
        this.link = link;

        // When a stored packet's timeout expires, the store calls back here and the subclass gets
        // onSendResult with TIMED_OUT.
        packetStore = new PacketStore(packet -> onSendResult(packet, ButtonAction.TIMED_OUT));
    }

    public final void start() {
        // getAndSet makes the check and the change one atomic step, so of two racing start calls
        // only one sees a value other than STARTED and runs onStart. Starting from ON_HOLD also
        // runs onStart.
        PluginState previousState = state.getAndSet(PluginState.STARTED);
        if(previousState != PluginState.STARTED)
            onStart();
    }

    public abstract void onStart();

    public final void stop() {
        // As in start, only the caller that actually moves the state from STARTED or ON_HOLD does
        // the cleanup and runs onStop.
        PluginState previousState = state.getAndSet(PluginState.STOPPED);
        if(previousState != PluginState.STOPPED) {
            // Clear in-flight and deferred sends.
            clearQueues();

            // Cancel the timeouts of packets awaiting a response and forget them.
            final SyncMultiMap packets = packetStore.packets;
            final TailorConfig tailorConfig = GaiaClient.getTailorConfig();
            // The lock is taken after state is already STOPPED, which pairs with the check in
            // onAcknowledged. An acknowledgement either lands before this clear and has its
            // timeout cancelled here, or it sees STOPPED and adds nothing.
            synchronized (packets.lock) {
                for (Object entry : packets.map.entrySet()) {
                    for (Object pending : (LinkedList) ((Map.Entry) entry).getValue())
                        tailorConfig.cancel((PacketStore.ExpiringPacket) pending);
                }
                packets.map.clear();
            }

            // onStop runs only after the queues and the pending responses have been emptied.
            onStop();
        }
    }

    public abstract void onStop();

    public void clearQueues() {
        // Copies the in-flight sequence numbers so they can be matched against each
        // QueuedPacket.id while the sending thread's queues are walked.
        final Collection<Long> inFlightIds = new ArrayList<>((ConcurrentLinkedQueue<Long>) sendQueues.inFlight);

        // Drop the in-flight packets still waiting in the sending thread's queues.
        final Connection connection = ((TransportBinding) link).connection;
        // If the connection, its communicator or its sending thread is null, nothing is removed
        // from the sending thread, and only the local queues below are cleared.
        if (connection != null) {
            final CommunicatorThread communicatorThread = ((BluetoothConnection) connection).communicator;
            if (communicatorThread != null) {
                final SendingThread sendingThread = (SendingThread) communicatorThread.sendingThread;
                if (sendingThread != null) {
                    final SendingQueues queues = sendingThread.queues;
                    final Iterator<QueuedPacket> awaiting = queues.awaiting.iterator();
                    while (awaiting.hasNext()) {
                        if (inFlightIds.contains(awaiting.next().id))
                            awaiting.remove();
                    }
                    final Iterator<QueuedPacket> outgoing = queues.outgoing.iterator();
                    while (outgoing.hasNext()) {
                        if (inFlightIds.contains(outgoing.next().id))
                            outgoing.remove();
                    }
                }
            }
        }

        ((ConcurrentLinkedQueue) sendQueues.inFlight).clear();
        ((ConcurrentLinkedQueue) sendQueues.deferred).clear();
    }

    public final void onReceivePacket(Packet packet) {
        // Only STOPPED drops incoming packets; while ON_HOLD they are still delivered.
        if(state.get() == PluginState.STOPPED) {
            Log.w(TAG, "[onReceiveGaiaPacket] ignored: plugin is not running.");
            return;
        }

        // Find the matching sent packet in the store.
        final int id = packet.getId();
        // The lookup runs before the vendor check, so it also happens for a packet that is then
        // dropped.
        final Packet sentPacket = packetStore.find(id);

        if (vendor != packet.vendor) {
            Log.w(TAG, String.format("[onReceiveGaiaPacket] Unexpected vendor(%1$s) for plugin with vendor=%2$s", ByteUtil.describe(packet.vendor), ByteUtil.describe(vendor)));
            return;
        }
        // The subclass gets the received packet together with whatever the store returned for its
        // id.
        onPacketReceived(packet, sentPacket);
    }
    public abstract void onPacketReceived(Packet packet, Packet linkedPacket);

    public final void onSendFailed(Packet packet, boolean find) {
        if(find)
            packetStore.find(packet.getId());

        // SENDING_FAILED is reported only while the link's connection is CONNECTED. With no
        // connection, or in any other state, the failure produces no callback.
        if (isConnected(((TransportBinding) link).connection))
            onSendResult(packet, ButtonAction.SENDING_FAILED);
    }
    public abstract void onSendResult(Packet packet, ButtonAction action);

    public final void transmit(final Packet packet, final SendOptions options) {
        // The PendingSend is the SendCallback queued with the frame; it later handles suspend,
        // acknowledgement and cancellation for this send.
        final PendingSend action = new PendingSend(packet, options);

        final byte[] content = concatenateVendorCommandAndPayload(packet);
        final boolean requiresAck = options.requiresAck;
        final TransportBinding binding = (TransportBinding) link;

        // -1 means "not queued". It stays -1 when the link is not connected, or has no
        // communicator or no sending thread, and then leads to onSendFailed below.
        long sequence = -1L;
        if (isConnected(binding.connection)) {
            final Connection connection = binding.connection;
            final long version = binding.version;

            final Pair2<Integer, Boolean> lengthInfo = getPayloadLength(content.length, version);
            final int length = lengthInfo.getFirst();
            final boolean extended = lengthInfo.getSecond();

            // Frame header, then vendor, command and payload.
            final byte[] frame = new byte[length + 8 + (extended ? 1 : 0)];
            frame[0] = -1;
            frame[1] = (byte) version;
            ByteUtil.writeByte(PacketHeader.buildValue(false, extended), 2, frame);
            if (extended)
                ByteUtil.writeShort(length, 3, frame);
            else
                ByteUtil.writeByte(length, 3, frame);
            // Copies length+4 bytes, so when getPayloadLength clamps the length, payload bytes
            // past that length are not sent.
            System.arraycopy(content, 0, frame, extended ? 5 : 4, length + 4);

            final CommunicatorThread communicatorThread = ((BluetoothConnection) connection).communicator;
            if (communicatorThread != null) {
                final SendingThread sendingThread;
                // sendingThread is read while holding the communicator's monitor; the offer to its
                // queue happens outside that monitor.
                synchronized (communicatorThread) {
                    sendingThread = (SendingThread) communicatorThread.sendingThread;
                    if (sendingThread == null)
                        Log.w("Communicator", "[sendData] No sending thread running");
                }
                if (sendingThread != null) {
                    final SendingQueues queues = sendingThread.queues;
                    // The sequence comes from a shared counter. It is stored on the PendingSend
                    // and added to inFlight before the frame is offered, so the sending thread
                    // cannot acknowledge or cancel a sequence that inFlight has not recorded yet.
                    sequence = SequenceCounter.value.incrementAndGet();
                    action.sequence = sequence;
                    ((ConcurrentLinkedQueue) sendQueues.inFlight).offer(sequence);
                    queues.outgoing.offer(new QueuedPacket(sequence, frame, requiresAck, action));
                }
            }
        }

        if (sequence == -1L) {
            // find is set from expectsResponse, the same way onCancelled calls it.
            onSendFailed(packet, options.expectsResponse);
        } else {
            // Event has been successfully queued.
        }
    }

    public final void send(final Packet packet) {
        // Apply timestamp
        final SendOptions options = new SendOptions();
        // Only the timeout is set; every other option keeps its SendOptions default.
        options.timeout = getTimestamp();

        sendOrQueue(packet, options);
    }
    public abstract long getTimestamp();

    public final void sendOrQueue(final Packet packet, final SendOptions options) {
        final PluginState state = this.state.get();
        // A STOPPED plugin drops the packet with a log line and calls no onSendResult.
        if(state == PluginState.STOPPED) {
            Log.w(TAG, "[send] ignored: plugin is not running.");
            return;
        }

        // Get options.
        final boolean bypass = options.holdable;

        // A holdable send while ON_HOLD is deferred. A non-holdable send while STARTED is deferred
        // only when something is already deferred, which keeps it behind that backlog. A holdable
        // send while STARTED and a non-holdable send while ON_HOLD both go straight to transmit.
        if((bypass && state == PluginState.ON_HOLD) || (!bypass && state == PluginState.STARTED && !((ConcurrentLinkedQueue) sendQueues.deferred).isEmpty())) {
            // Defer while on hold, or behind sends that are already deferred.
            ((ConcurrentLinkedQueue) sendQueues.deferred).offer(new DeferredSend(packet, options));
            return;
        }

        // Send new command.
        transmit(packet, options);
    }

    private static boolean isConnected(Connection connection) {
        if (connection == null)
            return false;

        final BluetoothConnection bluetoothConnection = (BluetoothConnection) connection;
        final ConnectionState connectionState;
        // The state is read while holding the connection's monitor, and only CONNECTED counts as
        // connected.
        synchronized (bluetoothConnection) {
            connectionState = bluetoothConnection.state;
        }
        return connectionState == ConnectionState.CONNECTED;
    }

    private static Pair2<Integer, Boolean> getPayloadLength(int contentLength, long version) {
        // contentLength includes the 4 vendor and command bytes, which the header length leaves
        // out. The result is the length to write plus whether it needs the two-byte extended form.
        if (contentLength < 4) {
            Log.w("Format", String.format("[getPayloadLength] content length (%1$d) is smaller than required (%2$d).", contentLength, 4));
            return new Pair2<>(0, Boolean.FALSE);
        }

        final int payloadLength = contentLength - 4;
        // Up to 254 fits one byte as is; for example, a payload of 200 gives (200, false).
        if (payloadLength <= 254)
            return new Pair2<>(payloadLength, Boolean.FALSE);

        // A larger payload on version 3 or lower is clamped; for example, 300 gives (254, false).
        if (version <= 3L) {
            Log.w("Format", String.format("[getPayloadLength] version (%1$d) does not support length extension", version));
            return new Pair2<>(254, Boolean.FALSE);
        }

        // From version 4, 255 still fits one byte and stays unextended, while 300 gives (300,
        // true).
        if (payloadLength == 255)
            return new Pair2<>(payloadLength, Boolean.FALSE);

        // Extended lengths top out at 65535, so a payload of 70000 gives (65535, true).
        if (payloadLength > 65535) {
            Log.w("Format", String.format("[getPayloadLength] payload length (%1$d) is bigger than maximum length (%2$d)", payloadLength, 65535));
            return new Pair2<>(65535, Boolean.TRUE);
        }

        return new Pair2<>(payloadLength, Boolean.TRUE);
    }

    /**
     * Concatenates given vendor ID, command ID and payload into an aggregate byte array.
     * @param packet Packet to process.
     * @return Packet concatenated to a byte array.
     */
    private static byte[] concatenateVendorCommandAndPayload(Packet packet) {
        // Bytes 0-1 hold the vendor, bytes 2-3 the command, and the payload follows, so a 3-byte
        // payload gives a 7-byte array.
        final byte payload[] = packet.getPayload();

        final int len = payload.length + 4;
        final byte buffer[] = new byte[len];

        // Write vendor & command.
        ByteUtil.writeShort(packet.vendor, 0, buffer);
        ByteUtil.writeShort(packet.getCommand(), 2, buffer);

        // Write packet payload.
        System.arraycopy(packet.getPayload(), 0, buffer, 4, payload.length);

        return buffer;
    }

    /**
     * Per-send callback. sequence stays -1 until transmit queues the frame, and the in-flight
     * removal in onAcknowledged and onCancelled uses that value.
     */
    public final class PendingSend implements SendCallback {
        public final Packet packet;
        public final SendOptions options;

        public long sequence = -1L;

        public PendingSend(Packet packet, SendOptions options) {
            this.packet = packet;
            this.options = options;
        }

        @Override
        public final void onSuspend() {
            // suspendListener is read through its reference when the callback runs; when it holds
            // null, nothing happens.
            final SuspendListener onSuspend = options.suspendListener.get();

            if (null != onSuspend)
                    onSuspend.onSuspend();
        }

        @Override
        public final void onAcknowledged() {
            // Remove action from the in-flight ones.
            ((ConcurrentLinkedQueue) sendQueues.inFlight).remove(Long.valueOf(sequence));

            // Without expectsResponse, the acknowledgement ends the send and no result callback is
            // made.
            if (options.expectsResponse) {
                // Keep the packet until its response arrives or its timeout expires.
                final long timeout = options.timeout;
                // The entry carries the timeout from the options. It is appended to a list per id,
                // so several sends with the same id can wait at the same time.
                final PacketStore.ExpiringPacket expiring = packetStore.new ExpiringPacket(packet, timeout);
                final SyncMultiMap packets = packetStore.packets;
                final Integer id = packet.getId();
                synchronized (packets.lock) {
                    // Checked again inside the lock so that no entry is added after stop has
                    // cleared the map.
                    if (state.get() == PluginState.STOPPED)
                        return;
                    LinkedList list = (LinkedList) packets.map.getOrDefault(id, null);
                    if (list == null) {
                        list = new LinkedList<>();
                        packets.map.put(id, list);
                    }
                    list.add(expiring);
                    // The timeout is scheduled while the lock is still held, together with the
                    // insertion, so stop's cancel pass sees both or neither.
                    GaiaClient.getTailorConfig().schedule(expiring, timeout);
                }
            }
        }

        @Override
        public final void onCancelled() {
            // Remove action from the in-flight ones.
            ((ConcurrentLinkedQueue) sendQueues.inFlight).remove(Long.valueOf(sequence));

            // Cancellation is reported through onSendFailed, which calls onSendResult only while
            // the link is still connected.
            onSendFailed(packet, options.expectsResponse);
        }
    }
}
