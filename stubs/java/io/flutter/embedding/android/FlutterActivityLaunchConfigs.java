package io.flutter.embedding.android;

/**
 * Stands in for Flutter's embedding API (io.flutter.embedding.android.FlutterActivityLaunchConfigs):
 * the intent extras with which a Flutter activity is started.
 */
public class FlutterActivityLaunchConfigs {
    static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";
    static final String EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity";
    static final String EXTRA_BACKGROUND_MODE = "background_mode";
    static final String DEFAULT_BACKGROUND_MODE = BackgroundMode.opaque.name();

    /** The background of the activity's window. */
    public enum BackgroundMode {
        opaque
    }

    private FlutterActivityLaunchConfigs() {}
}
