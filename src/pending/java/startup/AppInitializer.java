/*
 * Finds Initializer classes named in a Bundle and creates each one once, with its dependencies
 * created first. discoverComponents records the matching classes in discovered and then calls
 * initialize on each of them. initialize follows dependencies() recursively, caches each created
 * object in initialized, and uses a per-run in-progress set to catch cycles. getInstance hands out
 * one lazily created shared instance.
 */
package startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import app.bundle.BoxWidthReader;

import com.dorrotia.controlapp.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import tracing.TraceState;

public final class AppInitializer {
    public static final Object lock = new Object();
    /**
     * Because the field is volatile, the double-checked read in getInstance sees a fully built
     * instance.
     */
    public static volatile AppInitializer instance;
    public final Context appContext;
    public final HashSet discovered;
    public final HashMap initialized;

    public AppInitializer(Context context) {
        // Only the application context is kept, and it comes from whichever caller first reaches
        // getInstance.
        this.appContext = context.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverComponents(Bundle bundle) {
        Class cls;
        String string = this.appContext.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                HashSet initializing = new HashSet();
                for (String key : bundle.keySet()) {
                    // A key is read as a class name only when its value equals the startup string
                    // resource, and classes that do not implement Initializer are skipped.
                    if (string.equals(
                            bundle.getString(key, null))) {
                        cls = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.discovered.add(cls);
                        }
                    }
                }
                // discovered is a field, so classes found in earlier calls come back here, but
                // initialize just returns the cached object for them.
                Iterator it = this.discovered.iterator();
                while (it.hasNext()) {
                    cls = (Class) it.next();
                    initialize(cls, initializing);
                }
            } catch (ClassNotFoundException e) {
                // A listed key that names no loadable class stops discovery with BoxWidthReader.
                throw new BoxWidthReader(e);
            }
        }
    }

    public final Object initialize(Class cls, HashSet set) {
        boolean tracing = TraceState.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(cls.getSimpleName());
            }
            // set holds the classes still being created on the current path, so meeting one of
            // them again means a cycle, as when A needs B and B needs A.
            if (set.contains(cls)) {
                throw new IllegalStateException(
                        String.format("Cannot initialize %s. Cycle detected.", cls.getName()));
            }
            if (!this.initialized.containsKey(cls)) {
                set.add(cls);
                try {
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor().newInstance();
                    List list = initializer.dependencies();
                    if (!list.isEmpty()) {
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            Class dependency = (Class) it.next();
                            if (!this.initialized.containsKey(dependency)) {
                                initialize(dependency, set);
                            }
                        }
                    }
                    Object obj = initializer.create(this.appContext);
                    // The class leaves set and enters the cache only after create returns, so a
                    // failed create leaves nothing cached.
                    set.remove(cls);
                    this.initialized.put(cls, obj);
                } catch (Throwable t) {
                    // A cycle found in a nested call also lands here and is wrapped; only a cycle
                    // on the class passed in escapes as IllegalStateException.
                    throw new BoxWidthReader(t);
                }
            }
            return this.initialized.get(cls);
        } finally {
            Trace.endSection();
        }
    }
}
