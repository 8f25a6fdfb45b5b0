package transport;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the GAIA client library's options of one send (GaiaPlugin.send/sendOrQueue).
 * requiresAck: the frame waits among the sending thread's awaiting packets until the link has
 * taken it. expectsResponse: once sent, the packet is kept in the PacketStore until its response
 * or its timeout (ms). holdable: the send waits while the plugin is ON_HOLD.
 */
public final class SendOptions {
    public boolean requiresAck = false;
    public boolean expectsResponse = true;
    public long timeout = 0L;
    public boolean holdable = false;
    public final AtomicReference<SuspendListener> suspendListener = new AtomicReference<>();
}
