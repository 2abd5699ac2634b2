package transport;

import clock.Clock;
import di.Factory;
import inject.Provider;
import scheduler.Scheduler;
import store.EventStore;
import store.StoreConfig;

public final class TransportRuntimeFactory implements Factory {
    private final Provider wallClockProvider;
    private final Provider monotonicClockProvider;
    private final Provider schedulerProvider;
    private final Provider storeProvider;
    private final Provider configProvider;

    public TransportRuntimeFactory(Provider wallClock, Provider monotonicClock, Provider scheduler, Provider store, Provider config) {
        this.wallClockProvider = wallClock;
        this.monotonicClockProvider = monotonicClock;
        this.schedulerProvider = scheduler;
        this.storeProvider = store;
        this.configProvider = config;
    }

    public static TransportRuntimeFactory create(Provider wallClock, Provider monotonicClock, Provider scheduler, Provider store, Provider config) {
        return new TransportRuntimeFactory(wallClock, monotonicClock, scheduler, store, config);
    }

    public static TransportRuntime newInstance(Clock wallClock, Clock monotonicClock, Scheduler scheduler, EventStore store, StoreConfig config) {
        return new TransportRuntime(wallClock, monotonicClock, scheduler, store, config);
    }

    @Override
    public TransportRuntime get() {
        return newInstance((Clock) this.wallClockProvider.get(), (Clock) this.monotonicClockProvider.get(), (Scheduler) this.schedulerProvider.get(), (EventStore) this.storeProvider.get(), (StoreConfig) this.configProvider.get());
    }
}
