package lorvevel.spp;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The listeners of one SPP link, by key.
 */
public final class SppListenerMgr {
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public final ConcurrentHashMap<String, SppListener> listeners = new ConcurrentHashMap<>();
}
