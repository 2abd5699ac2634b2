package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

/**
 * The photo calendar's pager: the image viewer's pager (onPageSelected also for the first page),
 * holding the screen it shows the pages for.
 */
public class GalleryViewPager extends org.test.flashtest.viewer.imgfastloader.GalleryViewPager {

    private WeakReference<ViewerCallback> container;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainer(ViewerCallback callback) {
        container = new WeakReference<ViewerCallback>(callback);
    }
}
