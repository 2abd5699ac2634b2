/*
 * A thread that owns one shell process, started from the given command line, and passes commands
 * to it. `run` loops: `startProcess` launches the process, checks that it echoes "Started", and
 * spawns a `ShellReader` on stdout and a `CommandWriter` on stdin. The thread then waits on its
 * monitor until `cancel`, `wakeWaiter` or `stopThreads` notifies it, and it starts a new process
 * while running stays true. `execute` hands each command to the writer and blocks on it.
 * `onOutput`, fed by the reader, scans for the end marker that the writer's echo produces and
 * finishes the current command.
 */
package galvatro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;
import shell.command.LimitedCommand;
import shell.command.ShellCommand;

public class RootShell extends Thread {
	private Process process;
	private OutputStreamWriter stdinWriter;
	private InputStream stdout;
	private String command = "";
	/**
	 * `running` keeps `run`'s restart loop going; `cancelled` stops any further start or restart.
	 */
	private boolean running = true;
	private boolean cancelled = false;
	private ShellReader inputThread;
	private CommandWriter outputThread;
	private ShellCommand currentCommand;
	/**
	 * True only while `run` is parked in `wait()`; `wakeWaiter` and `stopThreads` return
	 * immediately otherwise.
	 */
	private AtomicBoolean waiting = new AtomicBoolean(false);
	/**
	 * Counts failed handshakes; with the `< 4` check below, the process is launched at most four
	 * times.
	 */
	private int startAttempts = 0;

	public RootShell(String command) {
		this.command = command;
	}

	/**
	 * Discards whatever output is already buffered, such as text after "Started", so it is not
	 * handed to the first command.
	 */
	private void drainStdout() throws IOException {
		int available = stdout.available();
		byte[] buffer = new byte[1024];
		while(available > 0) {
			int read = Math.min(available, buffer.length);
			stdout.read(buffer, 0, read);
			available = stdout.available();
		}
	}
	
	private synchronized void closeStreams() {
		if (stdout != null) {
			try { stdout.close(); } catch (Exception e) { AppLog.logThrowable(e); }
			stdout = null;
		}
			
		if (stdinWriter != null) {
			try { stdinWriter.close(); } catch (Exception e) { AppLog.logThrowable(e); }
			stdinWriter = null;
		}
		stopProcess();
	}
	
	/**
	 * Number of marker characters matched so far. It persists across `onOutput` calls, so a marker
	 * split between two reads is still found.
	 */
	int matchIndex = 0;
	/**
	 * True once the full marker has been seen and the newline ending the echo line is still
	 * awaited.
	 */
	boolean inMarker = false;
	
	// Polls the process for its exit; destroys it after 300 polls.
	private void stopProcess() {
		try {
			if(process != null) {
				boolean destroyed = false;
				int retry = 0;
				while(!destroyed) {
					if(retry++ >= 300) {
						try {
							process.destroy();
						} catch(Exception e2) {
							AppLog.logThrowable(e2);
						}
						destroyed = true;
					}
					
					// `exitValue` throws `IllegalThreadStateException` while the process is alive.
					// Each failed poll sleeps 10 ms, so destruction comes after roughly 3 seconds.
					try {
						process.exitValue();
						destroyed = true;
					} catch(IllegalThreadStateException e3) {
						try {Thread.sleep(10); } catch(InterruptedException e) {}
					}
				}
			}
			process = null;
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
	/**
	 * Consumes only bytes already available and never blocks. It stops at a newline (which is not
	 * stored), end of stream, or a full buffer. It returns -1 when nothing was read, so an empty
	 * line and no data look alike.
	 */
	private int readLine(byte[] buffer, int offset, int length) throws IOException {
		if(length <= 0) return 0;
		int bytesRead = 0;
		while(stdout.available() > 0) {
			int b = stdout.read();
			if(b == -1 || b == '\n') break;
			buffer[offset++] = (byte) b; bytesRead++;
			if(bytesRead == length) break;
		}
		return bytesRead > 0 ? bytesRead : -1;
	}
	
	private void startProcess() {
		if(cancelled) {
			running = false;
			return;
		}
		
		boolean started = false;
		try {
			// Merges stderr into stdout, so error text also reaches the reader and the marker
			// scan.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			stdout = process.getInputStream();
			stdinWriter = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
			// The handshake sleeps one second, then polls up to 30 times at 100 ms intervals.
			// Lines other than "Started" are skipped without using up a retry.
			stdinWriter.write("echo Started\n");
			stdinWriter.flush();
			try { Thread.sleep(1000); } catch(Exception e) {AppLog.logThrowable(e);}
			int retry = 30;
			byte[] buffer = new byte[1024];
			while(!cancelled) {
				int bytesRead = readLine(buffer, 0, buffer.length);
				String line = "";
				if(bytesRead > 0) {
					line = new String(buffer, 0, bytesRead);
				}
				if("".equals(line)) {
					if(--retry > 0) {
						try { Thread.sleep(100); } catch(Exception e) {AppLog.logThrowable(e);}
					} else {
						break;
					}
				} else if("Started".equals(line)) {
					started = true;
					break;
				} else {
					continue;
				}
			}
			if(cancelled) {
				running = false;
				closeStreams();
				return;
			}
			drainStdout();
		} catch(Exception e) {
			AppLog.logThrowable(e);
			running = false;
			closeStreams();
			return;
		}
		
		// If the handshake failed, it retries by recursion while running. After the fourth
		// attempt, running becomes false, which ends `run`'s loop.
		if(!started) {
			if(running) {
				if(++startAttempts < 4) {
					closeStreams();
					startProcess();
					return;
				}
			} else {
				running = false;
				closeStreams();
				return;
			}
			running = false;
			closeStreams();
			return;
		}
		
		inputThread = new ShellReader("Shell Input", this, stdout);
		inputThread.start();
		outputThread = new CommandWriter("Shell Output", this, stdinWriter);
		outputThread.start();

		// Loops without sleeping while either helper thread is not yet alive, up to 300 passes,
		// then notifies listeners either way.
		int retry = 0;
		while(true) {
			try {
				if(cancelled) {
					running = false;
					closeStreams();
					return;
				}
				if(((retry++ ) < 300) && (!(inputThread.isAlive() && outputThread.isAlive()))) {
					continue;
				}
			} catch(IllegalThreadStateException e) {
				try { Thread.sleep(10); } catch(InterruptedException e2) {}
				continue;
			}
			GalvaTroManager.getInstance().notifyListeners();
			return;
		}
	}
	
	/**
	 * Sets both flags before notifying, so `run` leaves its loop instead of restarting. It then
	 * closes the streams and stops the process.
	 */
	public synchronized void cancel() {
		running = false;
		cancelled = true;
		notify();
		closeStreams();
	}
	
	/**
	 * Called when the reader's stream ends while it is still running. Only when `run` is waiting,
	 * it shuts the writer, stops the process and wakes `run`, which then starts a new process.
	 */
	public void wakeWaiter() {
		synchronized (this) {
			if (!waiting.get()) return;
			if (running){
				if(outputThread != null) {
					outputThread.shutdown(true);
					outputThread = null;
				}
				stopProcess();
				synchronized (this) {
					notify();
				}
			}
		}
	}
	
	// Output up to the newline after the end marker completes the current command.
	public void onOutput(byte[] data, int offset, int count) {
		if(!running || currentCommand == null) return;
		try {
			if(currentCommand.isFinished() || currentCommand.isFailed()) {
				inMarker = false;
				matchIndex = 0;
				return;
			}
			
			// Limited commands get raw output without marker scanning; this method never finishes
			// them.
			if(currentCommand instanceof LimitedCommand) {
				currentCommand.onData(data, offset, count, false);
				return;
			}
			
			// The marker was completed in an earlier chunk. Bytes up to and including the first
			// newline are the final data, passed with `isMarker` true. For example, a chunk " 5
			// 0\n" is delivered as marker data, and the command is finished with `true`.
			if(inMarker) {
				for(int j = offset, i = 0; i < count; i++, j++) {
					if(data[j] == '\n') {
						currentCommand.onData(data, offset, i + 1, true);
						currentCommand.finish(true);
						inMarker = false;
						matchIndex = 0;
						return;
					}
				}
				currentCommand.onData(data, offset, count, false);
				matchIndex = 0;
				return;
			}
			
			// Each byte that equals the next marker character advances `matchIndex`. A mismatch
			// resets it to 0 without rechecking that byte against the first character. After 10
			// matches, the rest of the chunk is searched for the newline, and everything from
			// `offset` through that newline goes out as marker data.
			for(int j = offset, i = 0; i < count; i++, j++) {
				if(inMarker) {
					if(data[j] == '\n') {
						currentCommand.onData(data, offset, i + 1, true);
						currentCommand.finish(true);
						inMarker = false;
						return;
					}
				} else if("F*D^W@#FGF".charAt(matchIndex) == (char) data[j]) {
					matchIndex++;
					if(matchIndex == 10) {
						matchIndex = 0;
						inMarker = true;
					}
				} else {
					matchIndex = 0;
				}
			}
			
			currentCommand.onData(data, offset, count, false);
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
	/**
	 * Does nothing unless `run` is waiting. Otherwise it shuts both helper threads and wakes `run`
	 * so a new process is started.
	 */
	public void stopThreads() {
		if (!waiting.get()) return;
		if(inputThread != null) {
			inputThread.shutdown(true);
			inputThread = null;
		}
		
		if(outputThread != null) {
			outputThread.shutdown(true);
			outputThread = null;
		}
		
		synchronized (this) {
			notify();
		}
	}
	
	/**
	 * Sets `currentCommand` before enqueueing so that `onOutput` routes the command's output to
	 * it. It holds this object's monitor until `command.waitFor()` returns.
	 */
	public boolean execute(ShellCommand command) {
		synchronized (this) {
			boolean success = true;
			if (running) {
				currentCommand = command;
				if (outputThread != null) {
					success = outputThread.enqueue(command);
					if (success) {
						try {
							command.waitFor();
						} catch (InterruptedException e) {
							success = false;
							AppLog.logThrowable(e);
							currentCommand = null;
						}
					}
				} else {
					// With no writer, for example after `wakeWaiter` dropped it, the command fails
					// and a restart is requested through `stopThreads`.
					success = false;
					stopThreads();
				}
			} else {
				success = false;
			}
			return success;
		}
	}

	@Override
	public void run() {
		startAttempts = 0;
		while(running) {
			startProcess();
			if (!running) break;
			synchronized (this) {
				waiting.set(true);
				try {
					wait();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				waiting.set(false);
			}
			// After waking, a cancel ends the loop; otherwise the next pass starts a new process.
			if (cancelled) {
				running = false;
			}
		}
	}
	
}
