/*
 * A Socket subclass that also implements TrackedSocket, with two factories that connect under a
 * timeout and close the socket when connecting fails. open declares IOException, while openAddress
 * sends every failure through rethrowUnchecked, so callers get the original exception type without
 * a throws clause.
 */
package app.net.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import logging.Logger;

public class PlainSocket
        extends Socket
        implements TrackedSocket {
    private static Logger LOG = Logger.getLogger("PlainSocket");

    /**
     * Not assigned anywhere in this class, so getHostName returns null unless a subclass sets it.
     */
    protected String hostName;

    public static PlainSocket open(String host, int port, int timeout)
            throws IOException {
        PlainSocket socket = new PlainSocket();
        try {
            // InetSocketAddress resolves host by name; as with Socket.connect, a timeout of 0
            // means wait without limit.
            socket.connect(new InetSocketAddress(host, port), timeout);
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ce) {
                // The close failure is attached as suppressed so the connect error stays the one
                // thrown.
                e.addSuppressed(ce);
            }
            throw e;
        }

        return socket;
    }

    public static PlainSocket openAddress(InetAddress addr, int port, int timeout)
    {
        try {
            PlainSocket socket = new PlainSocket();
            try {
                socket.connect(new InetSocketAddress(addr, port), timeout);
            } catch (Throwable t) {
                try {
                    socket.close();
                } catch (IOException ce) {
                    t.addSuppressed(ce);
                }
                throw t;
            }

            return socket;
        }catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing at run time, so the original Throwable leaves
        // unchanged; the RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
