package collections;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Stand-in for the GAIA client library's multimap: lists of values under a key, in arrival
 * order. Callers hold lock while they touch map.
 */
public final class SyncMultiMap<K, V> {
    public final Object lock = new Object();
    public final HashMap<K, LinkedList<V>> map = new HashMap<>();
}
