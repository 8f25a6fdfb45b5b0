package io.flutter.embedding.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;

/**
 * Stands in for Flutter's embedding API (io.flutter.embedding.android.FlutterFragmentActivity):
 * an activity that attaches to a cached engine by the id in its intent, so that the engine's
 * ActivityAware plugins get it, and hands its activity and permission results to them. It cannot
 * draw the Dart UI (there is none): its window holds an empty container.
 */
public class FlutterFragmentActivity extends FragmentActivity {

    /** The id of the view that holds the Flutter UI. */
    public static final int FRAGMENT_CONTAINER_ID = View.generateViewId();

    @NonNull
    public static CachedEngineIntentBuilder withCachedEngine(@NonNull String cachedEngineId) {
        return new CachedEngineIntentBuilder(FlutterFragmentActivity.class, cachedEngineId);
    }

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cachedEngineId = getIntent().getStringExtra(FlutterActivityLaunchConfigs.EXTRA_CACHED_ENGINE_ID);
        flutterEngine = cachedEngineId == null ? null : FlutterEngineCache.getInstance().get(cachedEngineId);
        if (flutterEngine == null) {
            throw new IllegalStateException(
                    "The requested cached FlutterEngine did not exist in the FlutterEngineCache: '"
                            + cachedEngineId + "'");
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(FRAGMENT_CONTAINER_ID);
        setContentView(container);
        flutterEngine.getActivityControlSurface().attachToActivity(this, getLifecycle());
    }

    @Override
    protected void onDestroy() {
        // A cached engine outlives the activity: it is only detached.
        ActivityControlSurface surface = flutterEngine.getActivityControlSurface();
        if (isChangingConfigurations()) {
            surface.detachFromActivityForConfigChanges();
        } else {
            surface.detachFromActivity();
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Builds the intent that starts a FlutterFragmentActivity on a cached engine. */
    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterFragmentActivity> activityClass;
        private final String cachedEngineId;

        public CachedEngineIntentBuilder(
                @NonNull Class<? extends FlutterFragmentActivity> activityClass, @NonNull String engineId) {
            this.activityClass = activityClass;
            this.cachedEngineId = engineId;
        }

        /** The engine is kept when the activity is destroyed, and the window is opaque. */
        @NonNull
        public Intent build(@NonNull Context context) {
            return new Intent(context, activityClass)
                    .putExtra(FlutterActivityLaunchConfigs.EXTRA_CACHED_ENGINE_ID, cachedEngineId)
                    .putExtra(FlutterActivityLaunchConfigs.EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, false)
                    .putExtra(FlutterActivityLaunchConfigs.EXTRA_BACKGROUND_MODE,
                            FlutterActivityLaunchConfigs.DEFAULT_BACKGROUND_MODE);
        }
    }
}
