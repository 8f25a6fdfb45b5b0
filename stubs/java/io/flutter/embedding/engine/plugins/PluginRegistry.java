package io.flutter.embedding.engine.plugins;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stands in for Flutter's embedding API (io.flutter.embedding.engine.plugins.PluginRegistry): the
 * plugins of one engine, one per plugin class.
 */
public interface PluginRegistry {

    /** Attaches the plugin to the engine (and to its activity, if one is attached). */
    void add(@NonNull FlutterPlugin plugin);

    boolean has(@NonNull Class<? extends FlutterPlugin> pluginClass);

    @Nullable
    FlutterPlugin get(@NonNull Class<? extends FlutterPlugin> pluginClass);
}
