package rootstream;

import java.io.IOException;
import java.io.InputStream;

import shell.command.ShellCommand;

/**
 * Reads a file the app itself may not open: a root shell runs cat on it, and its output is the
 * stream.
 */
public class ShellStreamReader {
	private final String path;
	private Process process;

	public ShellStreamReader(String path) {
		this.path = path;
	}

	public void start() throws IOException {
		process = new ProcessBuilder("su", "-c", "cat " + ShellCommand.quote(path)).start();
		process.getOutputStream().close();
	}

	/** The file's bytes, or null when the shell did not start. */
	public InputStream getStream() {
		return process != null ? process.getInputStream() : null;
	}

	public void close() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}
}
