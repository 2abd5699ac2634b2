package net.obderia;

import app.net.socket.TrackedSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Forwards every call unchanged to the wrapped TrackedSocket. The overrides drop the interface's
 * checked exceptions, which Java allows for overriding methods.
 */
public class SocketAdapter implements SocketAccess {
    public SocketAdapter(TrackedSocket socket) {
        this.socket = socket;
    }

    @Override
    public void setSoTimeout(int i) {
        socket.setSoTimeout(i);
    }

    @Override
    public void close() {
        this.socket.close();
    }

    @Override
    public InputStream getInputStream() {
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
    public OutputStream getOutputStream() {
        return this.socket.getOutputStream();
    }

    @Override
    public void setReceiveBufferSize(int i) {
        this.socket.setReceiveBufferSize(i);
    }

    @Override
    public void setSendBufferSize(int i) {
        this.socket.setSendBufferSize(i);
    }

    /**
     * Protected so subclasses can reach the socket directly.
     */
    protected TrackedSocket socket;
}
