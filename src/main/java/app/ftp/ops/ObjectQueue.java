/*
 * Base FIFO queue over a Vector, with each operation synchronized on the queue instance.
 */
package app.ftp.ops;

import java.util.Vector;

/** Thread-safe FIFO storage of objects. */
public abstract class ObjectQueue {

    Vector items = new Vector();
    
    public synchronized void clear() { 
        items.clear(); 
    }

    public synchronized Object take() {
        // Throws NoSuchElementException when the queue is empty.
        Object item = items.firstElement();
        items.remove(item);
        return item;
    }

    public synchronized void put(Object task) {
        items.add(task);
    }
}
