/*
 * Base for a worker tied to one vendor and one transport link, which receives status codes and
 * data through abstract callbacks.
 */
package gaia.plugin;

import java.util.concurrent.atomic.AtomicReference;

import transport.TransportBinding;
import transport.TransportLink;

public abstract class Worker {
    public final AtomicReference<PluginState> state = new AtomicReference<>(PluginState.STOPPED);

    public final int vendor;
    public final TransportLink link;

    public Worker(int vendor, TransportBinding link) {
        this.vendor = vendor;
        this.link = link;
    }

    public final void stopOnce() {
        // compareAndSet acts only on STARTED, so onStopped runs at most once for each move into
        // STARTED, and never from ON_HOLD or STOPPED.
        if (state.compareAndSet(PluginState.STARTED, PluginState.STOPPED))
            onStopped();
    }

    public abstract void onStatus(int status);
    public abstract void onData(byte[] data);
    public abstract void onStopped();
}
