/*
 * Provider subtype that adds no methods; ScopedProvider takes it as its delegate.
 */
package app.di.scoped;

import di.Provider;

public interface ProviderSource<T> extends Provider<T> {
}
