package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

/**
 * Stands in for Flutter's embedding API
 * (io.flutter.embedding.engine.plugins.activity.ActivityControlSurface): what an activity that
 * shows the engine uses to attach to it and to hand its results to the plugins.
 */
public interface ActivityControlSurface {

    void attachToActivity(@NonNull Activity activity, @NonNull Lifecycle lifecycle);

    void detachFromActivityForConfigChanges();

    void detachFromActivity();

    boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult);

    boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
}
