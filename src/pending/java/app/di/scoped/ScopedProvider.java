/*
 * Wraps a delegate Provider and caches the first result get obtains from it, returning that same
 * object on later calls.
 */
package app.di.scoped;

import di.Provider;

public final class ScopedProvider<T> implements Provider<T> {
    /**
     * A private sentinel, so a null result from the delegate is cached like any other value.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile Object instance = UNINITIALIZED;
    public volatile Provider<T> provider;

    public ScopedProvider(ProviderSource provider) {
        this.provider = provider;
    }

    public static Provider of(ProviderSource delegate) {
        // An existing ScopedProvider is returned as is rather than wrapped again.
        return (Object) delegate instanceof ScopedProvider ? delegate : new ScopedProvider(delegate);
    }

    // Creates the instance once, using double-checked locking.
    @Override
    public T get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.provider.get();
                    Object currentInstance = this.instance;
                    // A recursive get on the same thread can store a value during provider.get. If
                    // X was stored inside and Y is returned outside, this throws; equal results
                    // are accepted.
                    if (currentInstance != UNINITIALIZED && currentInstance != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + result + ". This is likely due to a circular dependency.");
                    }
                    this.instance = result;
                    // The delegate is released here and never read again, because instance no
                    // longer holds the sentinel.
                    this.provider = null;
                }
            }
        }
        return (T) result;
    }
}
