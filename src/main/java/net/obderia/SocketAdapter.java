/*
 * Adapts a TrackedSocket to the SocketAccess interface so that connection code can use it through
 * that interface. No state is kept beyond the wrapped socket.
 */
package net.obderia;

import app.net.socket.TrackedSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Forwards every call unchanged to the wrapped TrackedSocket, with the checked exceptions it
 * throws.
 */
public class SocketAdapter implements SocketAccess {
    /**
     * socket is not checked, so a null one fails on the first forwarded call.
     */
    public SocketAdapter(TrackedSocket socket) {
        this.socket = socket;
    }

    @Override
    public void setSoTimeout(int i) throws SocketException {
        socket.setSoTimeout(i);
    }

    @Override
    public void close() throws IOException {
        this.socket.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Override
    public InetAddress getLocalAddress() {
        return this.socket.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return this.socket.getLocalPort();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    @Override
    public void setReceiveBufferSize(int i) throws SocketException {
        this.socket.setReceiveBufferSize(i);
    }

    @Override
    public void setSendBufferSize(int i) throws SocketException {
        this.socket.setSendBufferSize(i);
    }

    /**
     * Protected, so subclasses can call the wrapped socket directly, including methods that
     * SocketAccess lacks.
     */
    protected TrackedSocket socket;
}
