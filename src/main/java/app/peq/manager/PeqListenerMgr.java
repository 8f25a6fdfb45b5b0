/*
 * Passes PeqManager's command outcomes, timeouts and loaded data on to every PeqListener in the
 * map, one after another on the caller's thread. With no listeners an event is dropped. The three
 * outcome methods log before notifying, but the data methods do not.
 */
package app.peq.manager;

import app.peq.data.PeqUiData;
import app.peq.data.PeqUiExtData;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands PeqManager's events to every registered PeqListener, by tag.
 */
public final class PeqListenerMgr {
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Putting a second listener under an existing tag replaces the first. A listener added or
     * removed while a notify is running may or may not be called.
     */
    public final ConcurrentHashMap<String, PeqListener> listeners = new ConcurrentHashMap<>();

    public void notifySuccess(PeqManager.PeqCommand command) {
        logger.d("LorvevelPeqListenerMgr", "notifySuccess: " + command);
        for (PeqListener listener : listeners.values()) {
            listener.onActionCompleted(command);
        }
    }

    public void notifyFailure(PeqManager.PeqCommand command) {
        logger.d("LorvevelPeqListenerMgr", "notifyFailure: " + command);
        for (PeqListener listener : listeners.values()) {
            listener.onActionError(command);
        }
    }

    public void notifyTimeout(String stageName) {
        logger.d("LorvevelPeqListenerMgr", "notifyTimeout: " + stageName);
        for (PeqListener listener : listeners.values()) {
            listener.onResponseTimeout(stageName);
        }
    }

    /**
     * data can be null when the UI data could not be read, and it is passed on as it is.
     */
    public void onUiData(PeqUiData data) {
        for (PeqListener listener : listeners.values()) {
            listener.onLoadPeqUiData(data);
        }
    }

    public void onUiExtData(PeqUiExtData data) {
        for (PeqListener listener : listeners.values()) {
            listener.onLoadPeqUiExtData(data);
        }
    }
}
