/*
 * FIFO queue capped at a fixed size that evicts its oldest item to make room for a new one.
 */
package app.ftp.ops;

import java.util.Iterator;
import java.util.Vector;

public class BoundedObjectQueue extends ObjectQueue {

    int limit;

    public BoundedObjectQueue(int limit) {
        this.limit = limit;
    }

    /** Drops the oldest item when the limit is reached. */
    @Override
    public synchronized void put(Object task) {
        // With limit 3 and items [a,b,c], putting d leaves [b,c,d].
        if (items.size()>=limit) {
            super.take();
            super.put(task);
        } else {
            super.put(task);
        }
    }
    
    public Iterator iterator() {
        // Iterates over a copy, so later put or take calls do not change an iteration already
        // under way.
        return new Vector(items).iterator();
    }
}
