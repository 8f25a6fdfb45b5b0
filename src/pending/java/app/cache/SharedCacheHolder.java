/*
 * Lazily creates one CacheStore under a lock on INSTANCE, and every later call returns that same
 * store whatever context it is given.
 */
package app.cache;

import android.content.Context;

public final class SharedCacheHolder
{
    public static final SharedCacheHolder INSTANCE = new SharedCacheHolder();
    public CacheStore cache = null;

    public static CacheStore getCache(Context context)
    {
        synchronized (INSTANCE)
        {
            if (INSTANCE.cache == null)
            {
                // The store keeps the application context when one exists, falling back to the
                // context passed in.
                Context appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
                INSTANCE.cache = new CacheStore(appContext);
            }

            return INSTANCE.cache;
        }
    }
}
