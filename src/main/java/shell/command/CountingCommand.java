package shell.command;

/**
 * A shell command that counts how many bytes were received.
 */
public abstract class CountingCommand extends ShellCommand {
	
	
	public CountingCommand(int m, String... commands) {
		super(m, commands);

	}
	
	/**
	 * This only records activity and byte count. The command ends through complete or the
	 * inactivity timeout.
	 */
	public void onData(byte[] data, int offset, int count, boolean isMarker) {
		lastActivity = System.currentTimeMillis();
		bytesRead += count;
	}
	
}
