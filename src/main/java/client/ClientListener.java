package client;

import app.tcp.TcpConnection;
import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.TransferEvent;

/**
 * Events of the Wi-Fi transfer client's connection to the server: the client service receives
 * them from its TcpConnection and hands them on to the client screen.
 */
public interface ClientListener {
    void onStatus(String status);

    void onChatMessage(int cmdId, String sender, String message);

    /** The server's welcome, naming this client. */
    void onJoinMessage(String sender, String nickname, String message);

    void onDisconnected(TcpConnection connection);

    /** A file of a batch received from the server. */
    void onFileProgress(TransferEvent packet, long fileCount, long fileIndex, long fileSize, long received);

    /** A file sent to the server. */
    void onFileChunkProgress(OutgoingPacket packet, long fileCount, long fileIndex, long fileSize, long sent);

    /** A single file received from the server: length, bytes received, percentage. */
    void onTransferProgress(TransferEvent packet, int fileLength, int received, int percent);
}
