package io.flutter.plugin.common;

import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stands in for Flutter's embedding API (io.flutter.plugin.common.PluginRegistry): the listener
 * types through which a plugin hears the attached activity's results.
 */
public interface PluginRegistry {

    interface RequestPermissionsResultListener {
        /** Returns true when the listener handled the result. */
        boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    interface ActivityResultListener {
        /** Returns true when the listener handled the result. */
        boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }
}
