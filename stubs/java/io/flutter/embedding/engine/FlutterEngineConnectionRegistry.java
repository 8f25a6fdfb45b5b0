/*
 * Keeps an engine's plugins by class and passes activity attach, detach and result calls to the
 * ActivityAware ones; unlike Flutter's registry, which also binds ServiceAware,
 * BroadcastReceiverAware and ContentProviderAware plugins and can remove plugins, calling
 * onDetachedFromEngine, this stub treats such plugins as plain ones and never detaches a plugin
 * from the engine.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for Flutter's embedding API (the engine's FlutterEngineConnectionRegistry): the
 * plugins of an engine and the activity attached to it. An added plugin is attached to the engine
 * at once; an ActivityAware plugin is also attached to the activity, now or when one attaches.
 */
class FlutterEngineConnectionRegistry implements PluginRegistry, ActivityControlSurface {
    private static final String TAG = "FlutterEngineCxnRegstry";

    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final Map<Class<? extends FlutterPlugin>, ActivityAware> activityAwarePlugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    @Nullable
    private FlutterEngineActivityPluginBinding activityPluginBinding;
    private boolean isWaitingForActivityReattachment = false;

    FlutterEngineConnectionRegistry(@NonNull Context appContext, @NonNull BinaryMessenger messenger) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(appContext, messenger);
    }

    @Override
    public void add(@NonNull FlutterPlugin plugin) {
        if (has(plugin.getClass())) {
            Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine.");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);

        if (plugin instanceof ActivityAware) {
            ActivityAware activityAware = (ActivityAware) plugin;
            activityAwarePlugins.put(plugin.getClass(), activityAware);
            if (activityPluginBinding != null) {
                activityAware.onAttachedToActivity(activityPluginBinding);
            }
        }
    }

    @Override
    public boolean has(@NonNull Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    @Override
    public FlutterPlugin get(@NonNull Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    /**
     * An activity that takes the place of one detached for a configuration change reattaches the
     * plugins; any other attaches them. An activity attached before is detached first.
     */
    @Override
    public void attachToActivity(@NonNull Activity activity, @NonNull Lifecycle lifecycle) {
        if (activityPluginBinding != null) {
            detachFromActivity();
        }
        // The lifecycle argument is ignored in this stub, unlike Flutter, whose activity binding
        // keeps it so that plugins can read it through getLifecycle().
        activityPluginBinding = new FlutterEngineActivityPluginBinding(activity);
        boolean reattach = isWaitingForActivityReattachment;
        isWaitingForActivityReattachment = false;
        for (ActivityAware activityAware : new ArrayList<>(activityAwarePlugins.values())) {
            if (reattach) {
                activityAware.onReattachedToActivityForConfigChanges(activityPluginBinding);
            } else {
                activityAware.onAttachedToActivity(activityPluginBinding);
            }
        }
    }

    @Override
    public void detachFromActivityForConfigChanges() {
        if (activityPluginBinding == null) {
            Log.e(TAG, "Attempted to detach plugins from an Activity when no Activity was attached.");
            return;
        }
        isWaitingForActivityReattachment = true;
        for (ActivityAware activityAware : new ArrayList<>(activityAwarePlugins.values())) {
            activityAware.onDetachedFromActivityForConfigChanges();
        }
        activityPluginBinding = null;
    }

    @Override
    public void detachFromActivity() {
        if (activityPluginBinding == null) {
            Log.e(TAG, "Attempted to detach plugins from an Activity when no Activity was attached.");
            return;
        }
        for (ActivityAware activityAware : new ArrayList<>(activityAwarePlugins.values())) {
            activityAware.onDetachedFromActivity();
        }
        activityPluginBinding = null;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        if (activityPluginBinding == null) {
            Log.e(TAG, "Attempted to notify ActivityAware plugins of onRequestPermissionsResult, but no Activity was attached.");
            return false;
        }
        return activityPluginBinding.onRequestPermissionsResult(requestCode, permissions, grantResult);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (activityPluginBinding == null) {
            Log.e(TAG, "Attempted to notify ActivityAware plugins of onActivityResult, but no Activity was attached.");
            return false;
        }
        return activityPluginBinding.onActivityResult(requestCode, resultCode, data);
    }

    private static class FlutterEngineActivityPluginBinding implements ActivityPluginBinding {
        private final Activity activity;
        private final Set<io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener>
                onRequestPermissionsResultListeners = new LinkedHashSet<>();
        private final Set<io.flutter.plugin.common.PluginRegistry.ActivityResultListener>
                onActivityResultListeners = new LinkedHashSet<>();

        FlutterEngineActivityPluginBinding(@NonNull Activity activity) {
            this.activity = activity;
        }

        @Override
        @NonNull
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(
                @NonNull io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener listener) {
            onRequestPermissionsResultListeners.add(listener);
        }

        @Override
        public void addActivityResultListener(
                @NonNull io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
            onActivityResultListeners.add(listener);
        }

        /** Every listener hears the result; true when one of them handled it. */
        boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
            boolean didConsumeResult = false;
            for (io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener listener :
                    new ArrayList<>(onRequestPermissionsResultListeners)) {
                didConsumeResult = listener.onRequestPermissionsResult(requestCode, permissions, grantResult)
                        || didConsumeResult;
            }
            return didConsumeResult;
        }

        boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            boolean didConsumeResult = false;
            for (io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener :
                    new ArrayList<>(onActivityResultListeners)) {
                didConsumeResult = listener.onActivityResult(requestCode, resultCode, data) || didConsumeResult;
            }
            return didConsumeResult;
        }
    }
}
