package transport;

import api.Encoding;
import api.Event;
import api.Transformer;
import api.Transport;
import api.TransportScheduleCallback;

final class TransportImpl implements Transport {
    private final TransportContext ctx;
    private final String name;
    private final Encoding encoding;
    private final Transformer transformer;
    private final TransportBackend runtime;

    TransportImpl(TransportContext ctx, String name, Encoding encoding, Transformer transformer, TransportBackend runtime) {
        this.ctx = ctx;
        this.name = name;
        this.encoding = encoding;
        this.transformer = transformer;
        this.runtime = runtime;
    }

    @Override
    public void schedule(Event payload, TransportScheduleCallback callback) {
        TransportEvent event = TransportEvent.builder()
                .setTransportContext(this.ctx)
                .setEvent(payload)
                .setTransportName(this.name)
                .setTransformer(this.transformer)
                .setEncoding(this.encoding)
                .build();
        this.runtime.send(event, callback);
    }

    @Override
    public void send(Event payload) {
        schedule(payload, e -> ignoreException(e));
    }

    private static void ignoreException(Exception e) {
    }

    TransportContext getTransportContext() {
        return this.ctx;
    }
}
