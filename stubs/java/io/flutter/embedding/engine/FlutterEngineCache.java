package io.flutter.embedding.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Flutter's embedding API (io.flutter.embedding.engine.FlutterEngineCache): the
 * engines of the process by id, so that an activity can attach to one that already runs.
 */
public class FlutterEngineCache {
    private static volatile FlutterEngineCache instance;

    @NonNull
    public static FlutterEngineCache getInstance() {
        if (instance == null) {
            synchronized (FlutterEngineCache.class) {
                if (instance == null) {
                    instance = new FlutterEngineCache();
                }
            }
        }
        return instance;
    }

    private final Map<String, FlutterEngine> cachedEngines = new HashMap<>();

    FlutterEngineCache() {}

    /** Keeps the engine under the id, replacing an engine kept there; a null engine removes it. */
    public void put(@NonNull String engineId, @Nullable FlutterEngine engine) {
        if (engine != null) {
            cachedEngines.put(engineId, engine);
        } else {
            cachedEngines.remove(engineId);
        }
    }

    @Nullable
    public FlutterEngine get(@NonNull String engineId) {
        return cachedEngines.get(engineId);
    }
}
