/*
 * Runs a background thread that takes shell commands off a first-in-first-out queue and writes
 * each one to the shell's stdin writer, flushing after each. For counting commands it also writes
 * an echo of a marker string, the command text and the exit status `$?`, which the reading side
 * uses to detect completion. `enqueue` and `shutdown` share the queue and the running flag with
 * the loop under this object's monitor. Once the loop ends, the writer is closed and set to null.
 */
package galvatro;

import java.io.OutputStreamWriter;
import java.util.LinkedList;

import org.test.flashtest.util.AppLog;
import shell.command.CountingCommand;
import shell.command.ShellCommand;

public class CommandWriter extends Thread {
	RootShell shell;
	boolean running;
	OutputStreamWriter writer;
	LinkedList queue;
	
	public CommandWriter(String name, RootShell shell, OutputStreamWriter writer) {
		super(name);
		queue = new LinkedList();
		running = true;
		this.shell = shell;
		this.writer = writer;
	}
	
	public void shutdown(boolean interrupt) {
		synchronized (this) {
			running = false;
			queue.clear();
			notify();
		}
		
		if(interrupt) {
			try {
				join(3000);
			} catch(InterruptedException ie) {
				AppLog.logThrowable(ie);
			}
		}
	}
	
	public boolean enqueue(ShellCommand command) {
		synchronized (this) {
			if (running) {
				queue.add(command);
				notify();
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				ShellCommand command;
				synchronized (this) {
					if (!running)
						break;
					
					try {
						if(queue.isEmpty()) {
							wait();
						}
					} catch (InterruptedException ie ) {
						
					}
					
					if (!running) {
						break;
					}
					
					// Reached when the wait ends with nothing queued, for example after an
					// interrupt, whose exception is swallowed above. Leaving the loop then closes
					// the writer.
					if(queue.isEmpty()) {
						break;
					}
					
					command = (ShellCommand)queue.removeFirst();
				}
				command.writeTo(writer);
				
				if(command instanceof CountingCommand) {
					String ecmd = "\necho F*D^W@#FGF " + command + " $?\n"; 
					writer.write(ecmd);
				}
				writer.flush();
			}
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
		try {
			queue.clear();
			running = false;
			writer.close();
			writer = null;
		} catch(Exception e2) {
			AppLog.logThrowable(e2);
		}
	}

}
