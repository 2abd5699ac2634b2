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
	
	public void onData(byte[] line1, int myamount, int totalOut, boolean hasFailed) {
		lastActivity = System.currentTimeMillis();
		// totalOut is added, not myamount. With limit 100, chunks of 60 and 40 finish the command
		// on the second call, with exit code 1.
		bytesRead += totalOut;
		if (bytesRead >= limit) {
			finish(true);
		}
	}
	
}
