/*
 * Exposes ComicViewerFastActivity's UI actions as static entry points: each method passes the
 * given activity, and any arguments, unchanged to the method of the same name on that activity.
 * `@JvmStatic` lets Java code call them as plain static methods rather than through the object
 * instance. The object keeps no state of its own, so any ordering rules or side effects are the
 * activity's.
 */
package org.test.flashtest.viewer.comic

import callback.ResultCallback

/**
 * ComicViewerFastActivity의 UI 동작 관련 메서드를 모은 클래스
 */
object ComicViewerActions {

    @JvmStatic
    fun showAutoMoveDialog(activity: ComicViewerFastActivity) {
        activity.showAutoMoveDialog()
    }

    @JvmStatic
    fun showBrightnessDialog(activity: ComicViewerFastActivity) {
        activity.showBrightnessDialog()
    }

    @JvmStatic
    fun showClearHistoryDialog(activity: ComicViewerFastActivity) {
        activity.showClearHistoryDialog()
    }

    @JvmStatic
    fun showPageMoveInput(activity: ComicViewerFastActivity) {
        activity.showPageMoveInput()
    }

    @JvmStatic
    fun showOrientationDialog(activity: ComicViewerFastActivity) {
        activity.showOrientationDialog()
    }

    @JvmStatic
    fun showZoomModeDialog(activity: ComicViewerFastActivity) {
        activity.showZoomModeDialog()
    }

    @JvmStatic
    fun showReadDirectionDialog(activity: ComicViewerFastActivity) {
        activity.showReadDirectionDialog()
    }

    @JvmStatic
    fun loadComicHistory(activity: ComicViewerFastActivity) {
        activity.loadComicHistory()
    }

    /**
     * Both callbacks reach the activity unchanged; the choice of source type and file path is
     * reported only through them, not through a return value.
     */
    @JvmStatic
    fun showOpenSourceDialog(activity: ComicViewerFastActivity, selectImageSource: ResultCallback<ComicViewerFastActivity.ImageSourceType?>, selectFilePath: ResultCallback<String?>) {
        activity.showOpenSourceDialog(selectImageSource, selectFilePath)
    }

    /**
     * Like `applyOrientation` below, this only forwards; whatever the activity reads or stores to
     * apply the setting stays inside the activity.
     */
    @JvmStatic
    fun applyScreenBrightness(activity: ComicViewerFastActivity) {
        activity.applyScreenBrightness()
    }

    @JvmStatic
    fun applyOrientation(activity: ComicViewerFastActivity) {
        activity.applyOrientation()
    }

    /**
     * `postRunnable` is a ResultCallback, not a Runnable, and is passed as is; the selected
     * ImageSourceType, possibly null, comes back through it.
     */
    @JvmStatic
    fun showFileOrAlbumDialog(activity: ComicViewerFastActivity, postRunnable: ResultCallback<ComicViewerFastActivity.ImageSourceType?>) {
        activity.showFileOrAlbumDialog(postRunnable)
    }

    @JvmStatic
    fun pickImageFromGallery(activity: ComicViewerFastActivity) {
        activity.pickImageFromGallery()
    }

    @JvmStatic
    fun chooseImageWithGetContent(activity: ComicViewerFastActivity) {
        activity.chooseImageWithGetContent()
    }

    @JvmStatic
    fun hidePageSeekBar(activity: ComicViewerFastActivity) {
        activity.hidePageSeekBar()
    }

    @JvmStatic
    fun showThumbnailList(activity: ComicViewerFastActivity) {
        activity.showThumbnailList()
    }

    @JvmStatic
    fun togglePageControls(activity: ComicViewerFastActivity) {
        activity.togglePageControls()
    }

    @JvmStatic
    fun updatePageControls(activity: ComicViewerFastActivity) {
        activity.updatePageControls()
    }

    /**
     * `nPage` is forwarded without any range check, so its bounds are up to the activity.
     */
    @JvmStatic
    fun updatePageProgress(activity: ComicViewerFastActivity, nPage: Int) {
        activity.updatePageProgress(nPage)
    }
}
