package cleanup;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Extends ConcurrentHashMap, so a null key passed to put, get or remove throws
 * NullPointerException.
 */
public class ExpiringMap extends ConcurrentHashMap{

    public ExpiringMap(){
        super();
    }

    public ListDialogHelper checkedGet( Object obj ){
        com.bumptech.glide.b_2.a(super.get(obj));
        return null;
    }

    public Object get( Object obj ){
        checkedGet( obj );
        return null;
    }

    public ListDialogHelper  checkedRemove( Object obj ){
        com.bumptech.glide.b_2.a(super.remove(obj));
        return null;
    }

    public Object remove( Object obj ){
        checkedRemove( obj );
        return null;
    }

}
