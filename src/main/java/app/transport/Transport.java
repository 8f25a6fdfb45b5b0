package app.transport;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;

/**
 * Base for byte framers. fragment() fills fragmentQueue, and parseInput() keeps partial input in
 * buffer and fills parsedQueue.
 */
public abstract class Transport {

    /**
     * Static, so one value is shared by every subclass; creating an H4Transport sets it for all of
     * them.
     */
    public static String tag = "AbstractTransport";

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public final ArrayList<byte[]> fragmentQueue = new ArrayList<>(500);

    public final ArrayList<byte[]> parsedQueue = new ArrayList<>(500);

    /**
     * Carries unconsumed bytes from one parseInput call to the next.
     */
    public final ArrayList<Byte> buffer = new ArrayList<>();

    /**
     * Parse raw data to parsed data
     *
     * @param input raw data input
     * @return true if a parsed packet was added
     */
    public abstract boolean parseInput(byte[] input);

    /**
     * Split raw data into fragments
     *
     * @param size max length of one fragment
     * @param raw  the entire raw data
     */
    public abstract boolean fragment(int size, byte[] raw);

    /**
     * Locks on the queue itself; an exception from add is logged and the packet is not queued.
     */
    public final void addParsed(byte[] parsed) {
        synchronized (parsedQueue) {
            try {
                parsedQueue.add(parsed);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    public final void addFragment(byte[] fragment) {
        synchronized (fragmentQueue) {
            try {
                fragmentQueue.add(fragment);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    /**
     * Removes the head under the same lock; any exception is logged, not rethrown.
     */
    public final void removeFirstParsed() {
        synchronized (parsedQueue) {
            try {
                parsedQueue.remove(0);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    public enum Protocol {
        Bypass,
        H4,
        H5,
        Ascii,
        Nmea,
    }
}
