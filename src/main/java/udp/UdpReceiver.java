/*
 * Background thread that reads UDP datagrams through the socket of a WifiIpSender and passes each
 * text message from another host to sender.handleMessage, echoing it to the listener. On each pass
 * it first looks up this device's Wi-Fi address; packets from that address are skipped. If no
 * Wi-Fi address is found or handling a packet throws, it closes the shared socket if the sender is
 * still connected, marks it disconnected and ends. startReceiving launches the thread;
 * stopReceiving interrupts it and clears both flags.
 */
package udp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.test.flashtest.util.AppLog;

import client.ClientListener;
import util.queue.NetworkUtil;

public class UdpReceiver extends Thread{
    private ClientListener listener;
    private WifiIpSender sender;
    public boolean receiving;
    private boolean started;

    public UdpReceiver(ClientListener listener,WifiIpSender sender){
        this.listener = listener;
        this.sender = sender;
        started = false;
        receiving = false;
    }

    public void startReceiving(){
        // Guards against starting the same thread twice while started is set.
        if(started)return;
        started = true;
        start();
    }

    public void stopReceiving(){
        if(started) {
            // Only a thread that was launched is interrupted; both flags are cleared in every
            // case.
            interrupt();
        }
        started = false;
        receiving = false;
    }

    @Override
    public void run(){
        // 256 bytes matches the fixed packet size UdpSender sends; a longer datagram is cut down
        // to this buffer.
        byte[] lmessage = new byte[256];
        DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);

        receiving = true;
        try{
            while(!isInterrupted() && receiving) {
                InetAddress networkAdress = NetworkUtil.getWifiAddress(listener.getContext());
                if(networkAdress!=null) {
                    sender.receive(packet);
                    // Only the packet.getLength received bytes are decoded, using the platform
                    // default charset.
                    String str = new String(lmessage, 0, packet.getLength());
                    try{
                        InetSocketAddress socketAddress = (InetSocketAddress) packet.getSocketAddress();
                        String sock_address = socketAddress.getAddress().getHostAddress();
                        // Skip the broadcasts sent by this device
                        if(networkAdress.getHostAddress().equals(sock_address))continue;
                        sender.handleMessage(str);
                        listener.showMessage("R: Receiving... : " + str);
                        listener.showMessage("R: Received address ... : " + ((InetSocketAddress) packet.getSocketAddress()).getAddress());
                        // continue skips the shutdown code below, which runs only on the failure
                        // paths.
                        continue;
                    }catch (Exception e){
                        AppLog.logThrowable(e);
                    }
                }
                // No Wi-Fi address or an unreadable packet: shut the connection down
                if(sender.isConnected()){
                    try{
                        sender.closeSocket();
                    }catch(Exception e){
                        AppLog.logThrowable(e);
                    }
                    sender.markDisconnected();
                }
                // The thread ends after the first failure and does not retry.
                return;
            }
        }catch(Exception e){
            // Errors from receive land here, for example when WifiIpSender.stopSending closes the
            // socket, and they only clear the connected flag.
            AppLog.logThrowable(e);
            sender.markDisconnected();
        }
    }
}
