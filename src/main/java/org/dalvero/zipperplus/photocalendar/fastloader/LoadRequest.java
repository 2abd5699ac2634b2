package org.dalvero.zipperplus.photocalendar.fastloader;

import java.lang.ref.WeakReference;

/**
 * One picture to decode into a page's view. position is the angle it is shown at; -1 lets the
 * loader read it from the file's EXIF orientation. A cancelled request is dropped.
 */
public class LoadRequest {
    public final WeakReference reference;
    public final String path;
    public int position;
    public volatile boolean cancelled;

    public LoadRequest(TouchImageView view, String path, int position) {
        this.reference = new WeakReference(view);
        this.path = path;
        this.position = position;
    }
}
