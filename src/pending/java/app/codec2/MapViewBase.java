/*
 * Multimap base that creates two views over the AbstractLongMultimap's map on first request and
 * caches them: an asMap view and a key-set view. Equality, hashing and printing are defined
 * entirely through the asMap view. Each view method casts this to AbstractLongMultimap, so a
 * subclass of any other type fails there.
 */
package app.codec2;

import java.util.Map;
import java.util.Set;

public abstract class MapViewBase implements Multimap {
    /**
     * Being transient, these caches are left out of serialization and are rebuilt on first use
     * afterwards.
     */
    public transient EarphoneTopWriterRight asMapCache;
    public transient ControlContext keySetCache;

    @Override // app.codec2.Multimap
    public final Map asMap() {
        EarphoneTopWriterRight map = this.asMapCache;
        if (map != null) {
            return map;
        }
        AbstractLongMultimap abstractLongMultimap = (AbstractLongMultimap) this;
        EarphoneTopWriterRight earphoneTopWriterRight = new EarphoneTopWriterRight(abstractLongMultimap, abstractLongMultimap.map);
        this.asMapCache = earphoneTopWriterRight;
        return earphoneTopWriterRight;
    }

    @Override // app.codec2.Multimap
    public final Set keySet() {
        ControlContext set = this.keySetCache;
        if (set != null) {
            return set;
        }
        AbstractLongMultimap abstractLongMultimap = (AbstractLongMultimap) this;
        ControlContext controlContext = new ControlContext(abstractLongMultimap, abstractLongMultimap.map);
        this.keySetCache = controlContext;
        return controlContext;
    }

    @Override // app.codec2.Multimap
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Multimap) {
            // Only the mappings are compared, so multimaps of different classes with equal asMap
            // views are equal, and hashCode below stays consistent with this.
            return asMap().equals(((Multimap) obj).asMap());
        }
        return false;
    }

    @Override // app.codec2.Multimap
    public final int hashCode() {
        return asMap().hashCode();
    }

    @Override // app.codec2.Multimap
    public final String toString() {
        return asMap().toString();
    }
}
