/*
 * Socket operations (streams, local address and port, read timeout, buffer sizes, host name and
 * connection state) with the same signatures as java.net.Socket, so a Socket subclass such as
 * PlainSocket gets most of them from its inherited methods.
 */
package app.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

public abstract interface TrackedSocket {
    public abstract void close()
            throws IOException;

    public abstract InputStream getInputStream()
            throws IOException;

    public abstract InetAddress getLocalAddress();

    public abstract int getLocalPort();

    public abstract OutputStream getOutputStream()
            throws IOException;

    public abstract String getHostName();

    public abstract int getSoTimeout()
            throws SocketException;

    public abstract void setSoTimeout(int timeout)
            throws SocketException;

    public abstract void setReceiveBufferSize(int size)
            throws SocketException;

    public abstract void setSendBufferSize(int size)
            throws SocketException;

    public abstract boolean isConnected();

}
