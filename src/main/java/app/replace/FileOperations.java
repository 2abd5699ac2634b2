/*
 * Callback contract for tagged file transfers: upload and download start with a size, bytes moved,
 * completion, and commands sent and replies received.
 */
package app.replace;

public interface FileOperations {

	void uploadCompleted(String tag, String fileName);

	void downloadCompleted(String tag, String fileName);

	void uploadStarted(String tag, String fileName, long size);

	void commandSent(String tag, String command);

	void replyReceived(String tag, String reply);

	void downloadStarted(String tag, String fileName, long size);

	void bytesTransferred(String tag, String fileName, long bytes);

}
