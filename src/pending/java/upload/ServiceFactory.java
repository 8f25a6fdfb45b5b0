/*
 * Assembles an Uploader for dependency injection. Each get call asks every injected provider for
 * its value and passes them, with a Clock, to a new Uploader. The clock provider is not a
 * constructor argument; it is always ClockFactory.Holder.INSTANCE.
 */
package upload;

import android.content.Context;

import app.di.Provider;
import app.di.scoped.ProviderSource;

import clock.Clock;
import clock.ClockFactory;

import config.UploadConfig;

import java.util.concurrent.Executor;

import scheduling.UploadListenerProvider;

import store.EventStore;

import sync.TaskHandler;

public final class ServiceFactory implements ProviderSource {
    public final Provider<Context> contextProvider;
    public final Provider<UploadConfig> configProvider;
    public final Provider<EventStore> storeProvider;
    public final Provider<UploadListener> listenerProvider;
    public final Provider<Executor> executorProvider;
    public final Provider<TaskHandler> handlerProvider;
    public final Provider<Clock> clockProvider;

    /**
     * listenerProvider is stored as a Provider of UploadListener, so UploadListenerProvider must
     * supply that type.
     */
    public ServiceFactory(Provider<Context> contextProvider, Provider<UploadConfig> configProvider, Provider<EventStore> storeProvider, UploadListenerProvider listenerProvider, Provider<Executor> executorProvider, Provider<TaskHandler> handlerProvider) {
        ClockFactory clockProvider = ClockFactory.Holder.INSTANCE;
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.storeProvider = storeProvider;
        this.listenerProvider = listenerProvider;
        this.executorProvider = executorProvider;
        this.handlerProvider = handlerProvider;
        this.clockProvider = clockProvider;
    }

    @Override
    public final Object get() {
        Context context = contextProvider.get();
        UploadConfig config = configProvider.get();
        EventStore store = storeProvider.get();
        UploadListener listener = listenerProvider.get();
        Executor executor = executorProvider.get();
        TaskHandler handler = handlerProvider.get();
        Clock clock = clockProvider.get();
        return new Uploader(context, config, store, listener, executor, handler, clock);
    }
}
