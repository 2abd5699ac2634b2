package transport;

import android.content.Context;

import api.Encoding;
import api.TransportFactory;
import api.TransportScheduleCallback;
import clock.Clock;
import scheduler.Scheduler;
import store.EventStore;
import store.StoreConfig;

import java.util.Collections;
import java.util.Set;

public class TransportRuntime implements TransportBackend {
    private static volatile TransportRuntimeComponent instance = null;
    private final EventStore store;
    private final Clock wallClock;
    private final Clock monotonicClock;
    private final Scheduler scheduler;

    TransportRuntime(Clock wallClock, Clock monotonicClock, Scheduler scheduler, EventStore store, StoreConfig config) {
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
        this.scheduler = scheduler;
        this.store = store;
        config.apply();
    }

    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (TransportRuntime.class) {
                if (instance == null) {
                    instance = TransportRuntimeComponentImpl.builder().setApplicationContext(context).build();
                }
            }
        }
    }

    public static TransportRuntime getInstance() {
        TransportRuntimeComponent component = instance;
        if (component != null) {
            return component.transportRuntime();
        }
        throw new IllegalStateException("Not initialized!");
    }

    private EventInternal toEventInternal(TransportEvent event) {
        return EventInternal.builder()
                .setEventMillis(this.wallClock.getTime())
                .setUptimeMillis(this.monotonicClock.getTime())
                .setTransportName(event.getTransportName())
                .setEventTimes(new EventTimes(event.getEncoding(), event.getPayload()))
                .setCode(event.getEvent().getCode())
                .build();
    }

    @Override
    public void send(TransportEvent event, TransportScheduleCallback callback) {
        scheduler.schedule(event.getTransportContext().withPriority(event.getEvent().getPriority()), toEventInternal(event), callback);
    }

    public TransportFactory newFactory(TransportTarget dependencies) {
        return new TransportFactoryImpl(getSupportedEncodings(dependencies), TransportContext.builder().setName(dependencies.getName()).setExtras(dependencies.getExtras()).build(), this);
    }

    private static Set<Encoding> getSupportedEncodings(TransportTarget target) {
        if (target instanceof EncodingTransportTarget) {
            return Collections.unmodifiableSet(((EncodingTransportTarget) target).getEncodings());
        }
        return Collections.singleton(Encoding.of("proto"));
    }

    public EventStore getEventStore() {
        return this.store;
    }
}
