/*
 * Background thread that drains a SyncQueue of strings and broadcasts each one as a 256-byte UDP
 * packet to port 2673 through the socket of its owning WifiIpSender. run takes messages one at a
 * time until it is stopped or a send fails. On a failure it closes the owner's socket and marks it
 * disconnected, which ends the owner's polling loop.
 */
package udp;

import util.queue.SyncQueue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Arrays;

import org.test.flashtest.util.AppLog;

public class UdpSender extends Thread{
    public boolean running;
    private boolean started;
    private SyncQueue queue = new SyncQueue();
    WifiIpSender owner;

    public UdpSender(WifiIpSender owner){
        this.owner = owner;
        started = false;
        running = false;
    }

    public void closeQueue(){
        if(queue!=null){
            queue.release();
        }
    }

    public void enqueue(String message){
        queue.put(message);
    }

    public void startQueueSending(){
        if(started)return;
        started = true;
        start();
    }

    public void stopQueueSending(){
        // The queue is cleared and signalled, and running is false, so run leaves its loop once
        // the current take returns.
        running = false;
        if(started) {
            if (queue != null) {
                queue.clear();
                queue.signal();
            }
        }
        started = false;
        running = false;
    }

    public void sendPacket(Object req) throws IOException {
        // The UTF-8 bytes go into a zero-filled 256-byte buffer, so every packet has the same
        // length; for example, "req_ip_addr" takes 11 bytes and leaves 245 zeros, while a message
        // over 256 bytes makes arraycopy throw.
        byte[] b = ((String)req).getBytes("UTF-8");
        byte[] data = new byte[256];
        Arrays.fill(data, (byte)0);
        System.arraycopy(b,0,data,0,b.length);
        // The broadcast address is worked out again from the current DHCP info for each packet.
        DatagramPacket packet = new DatagramPacket(data, data.length,owner.getBroadcastAddress(), 2673);
        owner.send(packet);
    }

    @Override
    public void run(){
        // Set only when sending failed, not when stopped on purpose
        boolean notify = false;
        running = true;
        while(!isInterrupted() && running){
            try{
                Object message = queue.take();
                // A null from take is skipped rather than sent.
                if(message!=null)sendPacket(message);
            }catch(Exception e){
                AppLog.logThrowable(e);
                notify = true;
                break;
            }
        }
        running = false;
        closeQueue();
        // The isConnected check skips the close when the receiver or owner has already marked the
        // connection down.
        if(notify && owner.isConnected()){
            try{
                owner.closeSocket();
            }catch(Exception e){
                AppLog.logThrowable(e);
            }
            owner.markDisconnected();
        }
    }
}
