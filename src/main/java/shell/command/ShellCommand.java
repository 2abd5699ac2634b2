package shell.command;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;

/**
 * A shell command that gets executed and where the output is processed.
 */
public abstract class ShellCommand {
	/** The commands to execute */
	protected final String[] commands;
	/** Indicates that the command is finished */
	protected boolean finished = false;
	/** The timeout for the command */
	protected int timeoutMs = 7000;
	/** If the command execution failed */
	protected boolean failed = false;
	/** The exit code of the process */
	protected int exitCode;
	/** A buffer for the data */
	protected byte[] buffer = new byte[4096];
	/** The amount of data stored in the buffer */
	protected int bufferCount = 0;
	/** The last time any activity was observed */
	protected long lastActivity = 0;
	/** The number of bytes read */
	protected long bytesRead;
	/** The mode given to the constructor */
	protected int mode;
	
	/**
	 * Constructor of ShellCommand.
	 * @param commands The commands to execute
	 */
	public ShellCommand(int m, String... commands) {
		this.commands = commands;
		mode = m;
	}

	/**
	 * Quotes a string for usage as a shell parameter.
	 * <p>
	 * All special characters get escaped and the string is surrounded with single quotes.
	 * </p>
	 * @param parameter The parameter to quoted
	 * @return The string with all dangerous characters escaped
	 */
	public static String quote(String parameter) {
		// Each ' becomes '\'' (close the quote, add an escaped quote, reopen it), so it's gives
		// 'it'\''s'. quoteReplacement keeps replaceAll from treating the backslash as an escape. A
		// null parameter throws.
		return "'" + parameter.replaceAll("'", Matcher.quoteReplacement("'\\''")) + "'";
	}

	/**
	 * Builds the shell command.
	 * For internal use only.
	 * @return The shell command to execute
	 */
	public String buildCommand() {
		StringBuilder ret = new StringBuilder();
		// Every command gets its own trailing newline, so the shell runs them in order. An empty
		// array gives an empty string.
		for (int i = 0; i < commands.length; i++) {
			ret.append(commands[i]);
			ret.append('\n');
		}
		return ret.toString();
	}
	
	/**
	 * Did the command finish?
	 * For internal use only.
	 * @return True if the command finished
	 */
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Did the command fail?
	 * For internal use only.
	 * @return True if the command failed.
	 */
	public boolean isFailed() {
		return failed;
	}

	/**
	 * Marks the command as complete with the given exit code.
	 * For internal use only.
	 * @param code The exit code of the process running the command
	 */
	public void complete(int code) {
		// The code and the flag are set under the lock before notifyAll wakes the threads in
		// waitForTimeout.
		synchronized (this) {
			exitCode = code;
			finished = true;
			notifyAll();
		}
	}

	public void finish(boolean finish) {
		finished = finish;
		// complete always sets finished to true with exit code 1, so the argument is overwritten.
		complete(1);
	}

	/**
	 * Called when data is received.
	 * For internal use only.
	 */
	public abstract void onData(byte[] data, int offset, int count, boolean isMarker);

	/**
	 * Called when the timeout for the process call is triggered.
	 * For internal use only.
	 */
	public abstract void onTimedOut();
	
	/**
	 * Sets the timeout for this command in milliseconds.
	 * For internal use only.
	 * @param ms The timeout in ms
	 */
	public void setTimeoutMs(int ms) {
		timeoutMs = ms;
	}

	/**
	 * Waits for the command to be finished by the shell process.
	 * For internal use only.
	 * @throws InterruptedException
	 */
	public void waitFor() throws InterruptedException {
		// The configured timeoutMs (7000 by default) is the interval between activity checks, not
		// a total limit.
		synchronized (this) {
			waitForTimeout(timeoutMs);
		}
	}
	
	/**
	 * Waits for a timeout to occur while executing this process.
	 * A timeout is defined as no data being emitted for 2000 milliseconds.
	 * For internal use only.
	 * @param timeoutMs The wait interval in milliseconds.
	 * @throws InterruptedException
	 */
	public void waitForTimeout(int timeoutMs) throws InterruptedException {
		synchronized (this) {
			while(! finished) {
				wait(timeoutMs);
				// lastActivity starts at 0. If no data ever arrived, the first wakeup without
				// completion is treated as a timeout.
				if (!finished && System.currentTimeMillis() - lastActivity >= 2000) {
					finished = true;
					// A LimitedCommand that got any bytes ends with code 1 and no onTimedOut call.
					// Every other case reports the timeout and ends with -1.
					if (this instanceof LimitedCommand) {
						if (bytesRead > 0) {
							complete(1);
						}
						else {
							onTimedOut();
							complete(-1);
						}
					}
					else {
						onTimedOut();
						complete(-1);
					}


				}
			}
		}
	}
	
	/**
	 * Writes the command to the given shell stdin stream.
	 * For internal use only.
	 * @param out The open stdin stream of the shell process
	 */
	public void writeTo(OutputStreamWriter out) throws IOException {
		out.write(buildCommand());
	}
	
}
