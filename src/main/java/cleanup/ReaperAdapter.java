/*
 * Creates one ReaperThread for the owner when it is built and forwards close to it under this
 * adapter's lock.
 */
package cleanup;

class ReaperAdapter implements Reaper{
    private ReaperThread reaper;

    public ReaperAdapter( ResolverListAdapter owner ){
        super(  );
        reaper = new ReaperThread( owner );
    }

    public synchronized void close(){
        reaper.close();
    }
}
