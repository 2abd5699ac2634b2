package listener;

import android.content.Context;

import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.TransferEvent;

import net.valroza.ClientConnection;

/**
 * Events of the Wi-Fi transfer server's client connections: the service receives them from each
 * ClientConnection and hands them on to the server screen.
 */
public interface ServerListener {
    void log(String s);

    /** The connection's reader and writer are running; the client has not logged in yet. */
    void onClientReady(ClientConnection client);

    /** The client logged in with the access key. */
    void onClientConnected(ClientConnection client);

    void onClientDisconnected(ClientConnection client);

    void removeClient(ClientConnection client);

    /** A chat line from the client. */
    void onServerMessage(int cmdId, String sender, String message);

    /** A file received from the client: length, bytes received, percentage. */
    void onTransferStatus(TransferEvent event, int fileLength, int received, int percent);

    /** A file of a batch received from the client. */
    void onUploadProgress(TransferEvent event, long fileCount, long fileIndex, long fileSize, long received);

    /** A file sent to the client. */
    void onDownloadProgress(OutgoingPacket request, long fileCount, long fileIndex, long fileSize, long sent);

    Context getContext();

    boolean isFinishing();
}
