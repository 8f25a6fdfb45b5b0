package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import androidx.annotation.NonNull;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Stands in for Flutter's embedding API
 * (io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding): the activity attached to
 * the engine, and the listeners of its results.
 */
public interface ActivityPluginBinding {

    @NonNull
    Activity getActivity();

    void addRequestPermissionsResultListener(@NonNull PluginRegistry.RequestPermissionsResultListener listener);

    void addActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener);
}
