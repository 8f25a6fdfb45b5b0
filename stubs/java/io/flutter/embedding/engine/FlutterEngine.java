package io.flutter.embedding.engine;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;

/**
 * Stands in for Flutter's embedding API (io.flutter.embedding.engine.FlutterEngine): an engine
 * with its Dart executor (the messenger of its channels) and its plugin registry. It runs no Dart
 * code and draws nothing.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor;
    private final FlutterEngineConnectionRegistry pluginRegistry;

    /**
     * dartVmArgs and waitForRestorationData concern the Dart VM, which is absent here; there is no
     * generated plugin registrant, so automaticallyRegisterPlugins registers nothing.
     */
    public FlutterEngine(
            @NonNull Context context,
            @Nullable String[] dartVmArgs,
            boolean automaticallyRegisterPlugins,
            boolean waitForRestorationData) {
        dartExecutor = new DartExecutor();
        pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), dartExecutor);
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    @NonNull
    public ActivityControlSurface getActivityControlSurface() {
        return pluginRegistry;
    }
}
