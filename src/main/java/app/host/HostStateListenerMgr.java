/*
 * Broadcasts host state changes to every registered listener. Each notify method holds this
 * manager's monitor for its whole loop, so two notifications never interleave.
 */
package app.host;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.listeners.AncLogHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostStateListenerMgr {

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public final ConcurrentHashMap<String, HostStateListener> listeners = new ConcurrentHashMap<>();

    /**
     * The code is logged before listeners see it; GeneralHost reports 2002 when starting a
     * connection throws.
     */
    public final void notifyHostError(int errorCode) {
        AncLogHelper.logValue("function = onHostError: ", errorCode, logger, "HostStateListenerMgr");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> it : this.listeners.entrySet()) {
                it.getValue().onHostError(errorCode);
            }
            return;
        }

    }

    public final void notifyHostInitialized() {
        logger.d("HostStateListenerMgr", "function = onHostInitialized()");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> it : this.listeners.entrySet()) {
                it.getValue().onHostInitialized();
            }
            return;
        }
    }
}
