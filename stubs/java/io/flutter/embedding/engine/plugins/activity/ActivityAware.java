package io.flutter.embedding.engine.plugins.activity;

import androidx.annotation.NonNull;

/**
 * Stands in for Flutter's embedding API
 * (io.flutter.embedding.engine.plugins.activity.ActivityAware): a plugin that is told when an
 * activity attaches to or detaches from its engine.
 */
public interface ActivityAware {

    void onAttachedToActivity(@NonNull ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
