/*
 * Finds a TCP server over Wi-Fi by broadcasting a request over UDP and parsing the reply, then
 * asks the listener to open the TCP connection. run opens a broadcast DatagramSocket on port 2673,
 * starts a UdpSender and a UdpReceiver that share it through send, receive, closeSocket and
 * markDisconnected, and enqueues the request every 7 seconds. The connected flag is shared: either
 * helper clears it on failure, and that ends the loop. startSending launches the thread;
 * stopSending clears running, closes the socket and interrupts.
 */
package udp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.test.flashtest.util.AppLog;

import client.ClientListener;

public class WifiIpSender extends Thread {
    private final String tag = "PribeNo";
    private final int port = 10000;
    private final String requestMessage = "req_ip_addr";
    private DatagramSocket socket;
    private boolean running = false;
    private boolean connected = false;
    private ClientListener listener;
    private String lastMessage ="";
    private UdpSender sender;
    private UdpReceiver receiver;

    public WifiIpSender(ClientListener listener){
        super();
        this.listener = listener;
    }

    public void closeSocket(){
        // socket is null until run creates it, so a call before then throws NullPointerException.
        socket.close();
    }

    public InetAddress getBroadcastAddress() throws UnknownHostException {
        WifiManager wifi = (WifiManager) listener.getContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            AppLog.logDebug(tag,  "Could not get dhcp info");
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    public boolean isConnected() {
        return connected;
    }

    public void markDisconnected() {
        connected = false;
    }

    // Expects a reply of the form "ip=<address>,port=<port>"
    public void handleMessage(String msg){
        lastMessage = msg;
        listener.showMessage(msg);
        int index = msg.indexOf("ip=");
        if(index==-1)return;
        String ip_port = msg.substring(index);
        int index_port = ip_port.indexOf(",port=");
        if(index_port==-1)return;
        String target_ip = ip_port.substring(3, index_port).trim();
        // A non-numeric port throws NumberFormatException, which UdpReceiver catches as a failed
        // packet and then shuts the connection down.
        int target_port = Integer.parseInt(ip_port.substring(index_port+6).trim());
        listener.showMessage("Tcp Server Ip"+target_ip+", Port"+target_port);
        listener.connectTcp(target_ip,target_port);
    }

    public void receive(DatagramPacket packet) throws IOException {
        socket.receive(packet);
    }

    public void send(DatagramPacket packet) throws IOException {
        socket.send(packet);
    }

    public void startSending(){
        running = true;
        start();
    }

    public void stopSending() {
        running = false;
        synchronized (this) {
            try {
                // Closing the socket makes a receive blocked in UdpReceiver fail, so that thread
                // ends.
                socket.close();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            interrupt();
        }
    }

    @Override
    public void run() {
        // Only a thread launched through startSending, which sets running first, opens the socket;
        // any other start just reports disconnection.
        if (running) {
            try {
                listener.showMessage("Udp Connecting..");
                socket = new DatagramSocket(2673);
                socket.setBroadcast(true);
                sender = new UdpSender(this);
                receiver = new UdpReceiver(listener,this);
                sender.startQueueSending();
                // connected is set before the receiver starts, so a receiver failure can clear it
                // and end the loop below.
                connected = true;
                receiver.startReceiving();
                while(running && ! isInterrupted()) {
                    sender.enqueue(requestMessage);
                    try {
                        // The request is resent every 7000 ms; the check after the sleep notices a
                        // dropped connection within one interval.
                        Thread.sleep(1000 * 7);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        break;
                    }
                    if(!connected)break;
                };
            }catch (Exception e){
                AppLog.logThrowable(e);
            }finally{
                // The socket is closed on every exit path, even when a helper has already closed
                // it.
                if(socket!=null)socket.close();
            }
        }
        listener.showMessage("Udp Disconnected !!");
        // Report a lost connection only when it dropped while still running
        boolean notify =!connected;
        // Example: a send failure leaves connected false and running true, so notify is true;
        // stopSending clears running first, so no callback fires.
        if(notify) notify = running;
        connected = false;

        // The helpers are stopped after the socket is closed, which lets their loops end.
        if(sender!=null)sender.stopQueueSending();
        if(receiver!=null)receiver.stopReceiving();

        if(notify){
            listener.onConnectionLost();
        }
    }
}
