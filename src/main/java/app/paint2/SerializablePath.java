/*
 * A Path that Java serialization can save, carrying an items list that readObject checks after
 * restoring fields. The move and line overrides only call through to Path.
 */
package app.paint2;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class SerializablePath extends Path implements Serializable {
    private ArrayList items = new ArrayList();

    private void validateItems() {
        Iterator iterator = items.iterator();
        // A stored item makes deserialization fail.
        if (iterator.hasNext()) {
            com.bumptech.glide.b_2.a(iterator.next());
            throw null;
        }
    }

    /**
     * Path itself is not Serializable, so its no-argument constructor runs on read and the
     * restored path starts empty.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        validateItems();
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
    }
}
