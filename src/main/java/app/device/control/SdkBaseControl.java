/*
 * Base for device controls: it keeps a list of global listeners and passes every request result to
 * them, either as a read or as a change. Subclasses carry out requests through executeRequest and
 * call the two notify methods when results arrive; registration and notification share the list's
 * monitor.
 */
package app.device.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.LinkedList;

abstract public class SdkBaseControl implements LorvevelBaseControl {
    public final String tag = "SDKBaseControl";
    public final LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * LinkedList is not thread-safe, so every access below holds its monitor. Because that lock is
     * reentrant, a listener may register or unregister inside a callback on the same thread;
     * notifications iterate over a copy, so such changes apply from the next delivered result.
     */
    public final LinkedList<LorvevelDeviceListener> globalListeners = new LinkedList<>();

    /**
     * Each concrete control carries out a queued request here; what the returned flag means is up
     * to the implementation.
     */
    public abstract boolean executeRequest(final DeviceRequest reader);

    public final void notifyGlobalChanged(LorvevelStatusCode code, LorvevelBaseMsg message) {
        logger.d(tag, "function = onGlobalChanged");
        synchronized (globalListeners) {
            // code must not be null, because its description is always logged; a null message is
            // allowed and only skips the message log lines.
            logger.d(tag, "variable = code: " + code.getDescription());
            if (message != null) {
                logger.d(tag, "variable = msg: " + message.getMsgID().getCmdName());
                logger.d(tag, "variable = isPush: " + message.isPush());
            }
            for (final LorvevelDeviceListener _listener : new LinkedList<>(globalListeners)) {
                // Listeners run on the notifying thread while the monitor is held, so a listener
                // that blocks also delays registration from other threads.
                _listener.onChanged(code, message);
            }
        }
    }

    public final void notifyGlobalRead(LorvevelStatusCode code, LorvevelBaseMsg message) {
        logger.d(tag, "function = onGlobalRead");
        synchronized (globalListeners) {
            logger.d(tag, "variable = code: " + code.getDescription());
            if (message != null) {
                logger.d(tag, "variable = msg: " + message.getMsgID().getCmdName());
            }
            for (final LorvevelDeviceListener _listener : new LinkedList<>(globalListeners)) {
                _listener.onRead(code, message);
            }
        }
    }

    @Override
    public final void registerGlobalListener(LorvevelDeviceListener globalListener) {
        logger.d(tag, "function = registerGlobalListener");
        synchronized (globalListeners) {
            // Registering a listener that is already present is ignored, so each listener gets
            // each result once.
            if (!globalListeners.contains(globalListener)) {
                logger.d(tag, "state = gDeviceListenerList.add()");
                globalListeners.add(globalListener);
                logger.d(tag, "variable = gDeviceListenerList size: " + globalListeners.size());
            }
        }
    }

    @Override
    public final void unregisterGlobalListener(LorvevelDeviceListener globalListener) {
        logger.d(tag, "function = unregisterGlobalListener");
        synchronized (globalListeners) {
            // Unregistering a listener that is not in the list only logs the call.
            if (globalListeners.contains(globalListener)) {
                logger.d(tag, "state = gDeviceListenerList.remove()");
                globalListeners.remove(globalListener);
                logger.d(tag, "variable = gDeviceListenerList size: " + globalListeners.size());
            }
        }
    }
}
