package app.transfer.packet;

/**
 * A packet received from the peer of a Wi-Fi transfer (join, chat, login answer, file, file ack),
 * as handed to the listeners that show its progress.
 */
public interface TransferEvent {
}
