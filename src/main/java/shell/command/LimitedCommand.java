package shell.command;

/**
 * A shell command that finishes once the given amount of bytes has been received.
 */
public abstract class LimitedCommand extends ShellCommand {
	/** The byte limit */
	private long limit;

	
	/**
	 * Constructor of LimitedCommand.
	 * @param limit The limit in bytes to process
	 * @param commands The shell commands to execute
	 */
	public LimitedCommand(int m, long limit, String... commands) {
		super(m, commands);
		this.limit = limit;
	}
	
	public void onData(byte[] data, int offset, int count, boolean isMarker) {
		lastActivity = System.currentTimeMillis();
		// count is added, not offset. With limit 100, chunks of 60 and 40 finish the command
		// on the second call, with exit code 1.
		bytesRead += count;
		if (bytesRead >= limit) {
			finish(true);
		}
	}
	
}
