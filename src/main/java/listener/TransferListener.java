package listener;

import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.TransferEvent;

/**
 * Progress of the files a Wi-Fi transfer connection sends and receives, as the packets report it
 * while they write to or read from the socket.
 */
public interface TransferListener {
    /** A file being sent: the count of the batch and its index, its length and the bytes sent. */
    void onFileSendProgress(OutgoingPacket packet, long fileCount, long fileIndex, long fileLength, long sent);

    /** A file of a batch being received: count, index, length and bytes received. */
    void onMultiFileReceiveProgress(TransferEvent packet, long fileCount, long fileIndex, long fileLength, long received);

    /** A single file being received: its length, the bytes received and the percentage. */
    void onFileReceiveProgress(TransferEvent packet, int fileLength, int received, int percent);
}
