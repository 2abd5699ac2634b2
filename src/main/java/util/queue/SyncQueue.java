package util.queue;

import java.util.LinkedList;

import org.test.flashtest.util.AppLog;

/**
 * FIFO guarded by one lock. After release, clear and signal do nothing and take returns null.
 */
public class SyncQueue {

	private LinkedList items = new LinkedList();
	private Object lock = new Object(); //Mutex

	public void clear() {
		if(lock == null)
			return;
		synchronized(lock) {
			items.clear();
		}
	}
	
	public void signal() {
		if(lock == null)
			return;
		synchronized(lock) {
			lock.notify();
		}
	}
	
	/**
	 * Takes the item from the queue
	 * If the item isn't available, then it will block
	 * during which time the queue will be unlocked
	 */
	public Object take() {
		// Waits for at most one wakeup. It returns null if woken by signal, interrupted, or woken
		// spuriously while the queue is still empty, so callers must handle null.
		if(lock == null)
			return null;
		synchronized(lock) {
			//See if we can take the item without waiting
			if (true == items.isEmpty()) {

				try {
					lock.wait();
				} catch (InterruptedException e) {
					AppLog.logThrowable(e);
				}
			}
			if (!items.isEmpty()) {
				return items.removeFirst();
			}
		}
		return null;
	}
	
	public void put(Object item) {
		synchronized(lock) {
			items.addLast(item);
			lock.notify();
		}
	}

	public void release() {
		clear();
		items = null;
		lock = null;
	}

}
