/*
 * A ConcurrentHashMap subclass whose get and remove hand each found or removed value to b_2.a and
 * then return it unchanged. Because these methods override the map's own methods, every lookup or
 * removal through the Map interface also goes through b_2.a.
 */
package cleanup;

import java.util.concurrent.ConcurrentHashMap;

public class ExpiringMap extends ConcurrentHashMap{

    public ExpiringMap(){
        super();
    }

    public ListDialogHelper checkedGet( Object obj ){
        com.bumptech.glide.b_2.a(super.get(obj));
        return null;
    }

    public Object get( Object obj ){
        Object value = super.get( obj );
        com.bumptech.glide.b_2.a( value );
        return value;
    }

    public ListDialogHelper  checkedRemove( Object obj ){
        com.bumptech.glide.b_2.a(super.remove(obj));
        return null;
    }

    public Object remove( Object obj ){
        Object value = super.remove( obj );
        com.bumptech.glide.b_2.a( value );
        return value;
    }

}
