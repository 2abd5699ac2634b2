/*
 * Declares the socket operations that connection code needs (timeouts, buffer sizes, streams,
 * local address and port, and close), so that code can depend on this interface rather than on a
 * concrete socket class.
 */
package net.obderia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * ソケットアクセス用IF
 */
public interface SocketAccess {
    void setSoTimeout(int i) throws SocketException;

    void close() throws IOException;

    InputStream getInputStream() throws IOException;

    InetAddress getLocalAddress();

    int getLocalPort();

    OutputStream getOutputStream() throws IOException;

    void setReceiveBufferSize(int i) throws SocketException;

    void setSendBufferSize(int i) throws SocketException;
}
