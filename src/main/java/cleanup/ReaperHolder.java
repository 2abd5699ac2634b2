/*
 * Builds a ReaperAdapter for the owner and closes it on shutdown.
 */
package cleanup;

public class ReaperHolder{
    private Reaper reaper;

    public ReaperHolder( ResolverListAdapter owner ){
        reaper = new ReaperAdapter(owner);
    }

    public void shutdown(){
        // Any exception thrown while closing is discarded, so shutdown itself never throws an
        // Exception.
        try{
            reaper.close();
        }catch( Exception exception ){
        }
    }
}
