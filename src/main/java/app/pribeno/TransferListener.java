package app.pribeno;

import app.transfer.ReceivedFile;

/**
 * Follows the files the Wi-Fi transfer client receives; PribeNoFragment hands it each new one.
 */
public interface TransferListener {

	void addTransfer(ReceivedFile file);
}
