/*
 * A worker that, while the closed flag is false, keeps taking elements from its ExpiryQueue. It
 * then looks at the queue once more after the loop ends. The constructor calls startWorker, so the
 * worker is set up as soon as the object exists, and close stops it.
 */
package cleanup;

import java.util.Iterator;

class ReaperThread extends worker.ThreadBase{
    /**
     * Volatile so that a write by close on another thread is seen by the run loop's next check.
     */
    private volatile boolean closed;
    private ExpiryQueue queue = new ExpiryQueue();
    private ResolverListAdapter owner;

    public ReaperThread( ResolverListAdapter owner ){
        super();
        this.owner = owner;
        startWorker();
    }

    private void awaitExpired() throws InterruptedException{
        // take blocks until some element's delay has expired.
        com.bumptech.glide.b_2.a(queue.take());
        throw null;
    }

    private void drainQueue(){
        Iterator it = queue.iterator();
        if( it.hasNext() ){
            com.bumptech.glide.b_2.a(it.next());
            throw null;
        }
    }

    public void close(){
        // The flag is set before stopWorker, so the loop condition fails on its next check.
        closed = true;
        stopWorker();
    }

    public void run(){
        while( !closed )
        {
            // Every Throwable, interrupts included, is swallowed, so the loop ends only through
            // the closed flag.
            try{
                awaitExpired();
            }catch( Throwable t ){
            }
        }
        drainQueue();
        return;
    }
}
