/*
 * Holds an ordered list of from/to/transcoder entries and answers lookups by class pair. Both
 * lookups first handle the case where toClass is already a supertype of fromClass: they return the
 * identity transcoder, or just toClass. Otherwise they scan the entries in registration order.
 * Every public method is synchronized on the registry, so registration and lookup may come from
 * different threads.
 */
package transcode;

import java.util.ArrayList;
import java.util.List;

public class TranscoderRegistry {
    private final List entries = new ArrayList();

    public synchronized ResourceTranscoder getTranscoder(Class fromClass, Class toClass) {
        // if we don't need to convert the resource type just return the resource
        if (toClass.isAssignableFrom(fromClass)) {
            return IdentityTranscoder.getInstance();
        }
        for (Object o : entries) {
            // The first matching entry wins, so an earlier registration takes precedence over a
            // later one for the same pair.
            if (((Entry) o).matches(fromClass, toClass)) {
                return ((Entry) o).transcoder;
            }
        }
        // An unknown pair throws here, whereas getResourceClasses returns an empty list for the
        // same input.
        throw new IllegalArgumentException("No transcoder registered to transcode from " + fromClass + " to " + toClass);
    }

    public synchronized List getResourceClasses(Class fromClass, Class toClass) {
        List resourceClasses = new ArrayList();
        // if we don't need to convert the resource type just return the resource
        if (toClass.isAssignableFrom(fromClass)) {
            resourceClasses.add(toClass);
            return resourceClasses;
        }
        for (Object o : entries) {
            // A target class is added only once, so the list holds distinct classes in first-seen
            // order.
            if (((Entry) o).matches(fromClass, toClass) && !resourceClasses.contains(((Entry) o).toClass)) {
                resourceClasses.add(((Entry) o).toClass);
            }
        }
        return resourceClasses;
    }

    public synchronized void register(Class fromClass, Class toClass, ResourceTranscoder transcoder) {
        entries.add(new Entry(fromClass, toClass, transcoder));
    }

    private static final class Entry {
        final Class fromClass;
        final Class toClass;
        final ResourceTranscoder transcoder;

        Entry(Class fromClass, Class toClass, ResourceTranscoder transcoder) {
            this.fromClass = fromClass;
            this.toClass = toClass;
            this.transcoder = transcoder;
        }

        public boolean matches(Class fromClass, Class toClass) {
            // The requested source must be the entry's source or a subtype of it, and the entry's
            // target must fit the requested target; e.g. an entry Bitmap→BitmapDrawable satisfies
            // a request Bitmap→Drawable.
            return this.fromClass.isAssignableFrom(fromClass) && toClass.isAssignableFrom(this.toClass);
        }
    }
}
