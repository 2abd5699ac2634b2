package http;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import com.renvanix.ServerService;

import org.test.flashtest.util.AppLog;

import util.queue.NetworkUtil;

/**
 * Lets Wi-Fi transfer clients find the server: answers the "req_ip_addr" broadcast a client
 * sends to UDP port 2673 with "ip=<this device's Wi-Fi address>,port=3355", the port the server's
 * ClientAcceptor listens on.
 */
public class HttpServer implements Runnable {
    private static final int DISCOVERY_PORT = 2673;
    private static final int TRANSFER_PORT = 3355;

    private final ServerService service;
    private DatagramSocket socket;
    private Thread thread;

    public HttpServer(ServerService service) {
        this.service = service;
    }

    public void startServer() {
        thread = new Thread(this, "TransferDiscovery");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stopServer() {
        if (socket != null) {
            socket.close();
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                socket = new DatagramSocket(DISCOVERY_PORT);
                if (Thread.currentThread().isInterrupted()) {
                    socket.close();
                }
            }
            byte[] buffer = new byte[256];
            while (!socket.isClosed()) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                String text = new String(buffer, 0, request.getLength(), StandardCharsets.UTF_8).trim();
                InetAddress address = NetworkUtil.getWifiAddress(service);
                if (!text.startsWith("req_ip_addr") || address == null) {
                    continue;
                }
                byte[] reply = ("ip=" + address.getHostAddress() + ",port=" + TRANSFER_PORT).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
        } catch (Exception e) {
            if (socket == null || !socket.isClosed()) {
                AppLog.logThrowable(e);
            }
        }
    }
}
