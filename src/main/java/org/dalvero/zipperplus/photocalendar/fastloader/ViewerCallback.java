package org.dalvero.zipperplus.photocalendar.fastloader;

/**
 * The photo pager screen as its pages see it: it lends them loader threads in turn and hears of
 * rotation and (as the pages' context) zoom changes.
 */
public interface ViewerCallback extends TouchImageView.ZoomListener {

    ImageLoaderThread nextLoader();

    void onRotationChanged(int rotation, int position);
}
