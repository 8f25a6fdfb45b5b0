package feature;

import transport.TransportBinding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GAIA client library's group of feature handlers that share one transport
 * binding: the handlers (plugins) by their feature, started and stopped together by the GAIA manager
 * (GaiaManager.attach) when the link comes up and goes down. The requests of the earbuds' vendor
 * feature name the group as their connection.
 */
public abstract class FeatureHandlerGroup<P> {
    public final int featureId;
    public final TransportBinding binding;
    public final Map<Integer, P> plugins = new ConcurrentHashMap<>();

    public FeatureHandlerGroup(int featureId, TransportBinding binding) {
        this.featureId = featureId;
        this.binding = binding;
    }

    public void addPlugin(P plugin) {
        plugins.put(plugins.size(), plugin);
    }

    public abstract void onIdle();

    public abstract void startAll();

    public abstract void stopAll();
}
