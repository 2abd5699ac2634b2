/*
 * A raw DelayQueue; take hands back an element only once its delay has run out.
 */
package cleanup;

import java.util.concurrent.DelayQueue;

class ExpiryQueue extends DelayQueue{
    public ExpiryQueue(){
        super();
    }
}
