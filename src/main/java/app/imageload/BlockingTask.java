/*
 * Lets one thread block in get, under the task's own monitor, until another thread calls complete.
 * A wait that ends without a result becomes a result of -1.
 */
package app.imageload;

public abstract class BlockingTask {
	protected int result;
	public boolean cancelled = false;
	protected boolean done = false;
	protected int timeoutMillis = 5000; // Default timeout value
	
	private void waitForResult(int timeoutMillis) throws InterruptedException {
		synchronized (this) {
			if (!done) {
				// A timeoutMillis of zero waits with no limit, as Object.wait defines.
				this.wait(timeoutMillis); // Wait for completion with timeout
				if (!done) {
					complete(-1);
				}
			}
		}
	}
	
	public void complete(int result) {
		synchronized (this) {
			this.result = result;
			done = true;
			this.notifyAll();
		}
	}


	public int get() throws InterruptedException {
		synchronized (this) {
			waitForResult(timeoutMillis);
		}
		return result;
	}
}
