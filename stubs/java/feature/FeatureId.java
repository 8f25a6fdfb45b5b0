package feature;

import event.bus.EventHost;

/**
 * Stand-in for the GAIA client library's feature identifiers, the keys under which the publication
 * manager keeps subscribers (ThreadedListener.getHost). MULTIPOINT_TYPE is the handset-service
 * value that a multipoint request sets and HandsetServiceListener hears. FORGE is the key of the
 * earbuds' own vendor data (deviceinfo.ButtonListener, subscribers.QtilDataListener).
 */
public enum FeatureId implements EventHost {
    CONNECTION,
    DEVICE_INFORMATION,
    AUDIO_CURATION,
    MUSIC_PROCESSING,
    HANDSET_SERVICE,
    UPGRADE,
    MULTIPOINT_TYPE,
    FORGE
}
