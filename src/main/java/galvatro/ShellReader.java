/*
 * A thread that reads the shell's stdout in chunks of up to 2048 bytes and passes each chunk to
 * `RootShell.onOutput`. The running flag is checked under this object's monitor before and after
 * each read; `shutdown` clears it and closes the stream. When the loop ends while the flag is
 * still set, because of end of stream or an error, the shell is told through `wakeWaiter`.
 */
package galvatro;

import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.AppLog;

public class ShellReader extends Thread {
	RootShell shell;
	boolean running;
	InputStream stream;
	private final static int BUFFER_SIZE = 2048; 
	
	public ShellReader(String name, RootShell shell, InputStream in) {
		super(name);
		running = true;
		this.shell = shell;
		this.stream = in;
	}
	
	public void shutdown(boolean interrupt) {
		synchronized (this) {
			running = false;
			notify();

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioe) {
					AppLog.logThrowable(ioe);
				}
			}
		}
				
		if(interrupt) {
			try {
				join(3000);
			} catch(InterruptedException ie) {
				AppLog.logThrowable(ie);
			}
		}
	}
	
	@Override
	public void run() {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			while(true) {
				// The read happens outside this lock, so shutdown can close the stream to end a
				// pending read.
				synchronized (ShellReader.this) {
					if (!running)
						break;
				}
					
				int len = stream.read(buffer, 0, buffer.length);

				synchronized (ShellReader.this) {
					// Delivery runs under this lock, so `shutdown` cannot clear running while a
					// chunk is being handed over. A -1 from `read` means end of stream.
					if (!running || len == -1)
						break;
					
					shell.onOutput(buffer, 0, len);
				}
			}
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
			try {
				if (stream != null) {
					stream.close();
					stream = null;
				}
				if (running) {
					running = false;
					shell.wakeWaiter();
				}
			} catch(Exception e2) {
				AppLog.logThrowable(e2);
			}
	}
	

}
