package transport;

import api.Encoding;
import api.Transformer;
import api.Transport;
import api.TransportFactory;

import java.util.Set;

final class TransportFactoryImpl implements TransportFactory {
    private final Set<Encoding> supportedEncodings;
    private final TransportContext transportContext;
    private final TransportBackend transportBackend;

    TransportFactoryImpl(Set<Encoding> set, TransportContext ctx, TransportBackend runtime) {
        this.supportedEncodings = set;
        this.transportContext = ctx;
        this.transportBackend = runtime;
    }

    @Override
    public Transport getTransport(String name, Class type, Encoding encoding, Transformer transformer) {
        if (supportedEncodings.contains(encoding)) {
            return new TransportImpl(transportContext, name, encoding, transformer, transportBackend);
        }
        throw new IllegalArgumentException(String.format("%s is not supported byt this factory. Supported encodings are: %s.", encoding, supportedEncodings));
    }
}
