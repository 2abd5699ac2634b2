package transport;

import android.content.Context;

import backend.EventBackend;

import java.io.Closeable;
import java.io.IOException;

abstract class TransportRuntimeComponent implements Closeable {

    interface Builder {
        TransportRuntimeComponent build();

        Builder setApplicationContext(Context applicationContext);
    }

    abstract EventBackend backend();

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        backend().close();
    }

    abstract TransportRuntime transportRuntime();
}
