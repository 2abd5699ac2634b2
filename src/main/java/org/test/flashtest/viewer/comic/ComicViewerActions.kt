package org.test.flashtest.viewer.comic

import callback.ResultCallback

/**
 * ComicViewerFastActivity의 UI 동작 관련 메서드를 모은 클래스
 */
object ComicViewerActions {

    @JvmStatic
    fun initViewer(activity: ComicViewerFastActivity) {
        activity.showAutoMoveDialog()
    }

    @JvmStatic
    fun releaseViewer(activity: ComicViewerFastActivity) {
        activity.showBrightnessDialog()
    }

    @JvmStatic
    fun resetViewer(activity: ComicViewerFastActivity) {
        activity.showClearHistoryDialog()
    }

    @JvmStatic
    fun showPageIndicator(activity: ComicViewerFastActivity) {
        activity.showPageMoveInput()
    }

    @JvmStatic
    fun hidePageIndicator(activity: ComicViewerFastActivity) {
        activity.showOrientationDialog()
    }

    @JvmStatic
    fun showPageNumberDialog(activity: ComicViewerFastActivity) {
        activity.showZoomModeDialog()
    }

    @JvmStatic
    fun showSettingsDialog(activity: ComicViewerFastActivity) {
        activity.showReadDirectionDialog()
    }

    @JvmStatic
    fun showBookmarkDialog(activity: ComicViewerFastActivity) {
        activity.loadComicHistory()
    }

    /**
     * Both callbacks are handed to showOpenSourceDialog unchanged.
     */
    @JvmStatic
    fun showSourceChooser(activity: ComicViewerFastActivity, selectImageSource: ResultCallback<ComicViewerFastActivity.ImageSourceType?>, selectFilePath: ResultCallback<String?>) {
        activity.showOpenSourceDialog(selectImageSource, selectFilePath)
    }

    @JvmStatic
    fun refreshPages(activity: ComicViewerFastActivity) {
        activity.applyScreenBrightness()
    }

    @JvmStatic
    fun toggleFullscreen(activity: ComicViewerFastActivity) {
        activity.applyOrientation()
    }

    @JvmStatic
    fun postToView(activity: ComicViewerFastActivity, postRunnable: ResultCallback<ComicViewerFastActivity.ImageSourceType?>) {
        activity.showFileOrAlbumDialog(postRunnable)
    }

    @JvmStatic
    fun showToolbar(activity: ComicViewerFastActivity) {
        activity.pickImageFromGallery()
    }

    @JvmStatic
    fun hideToolbar(activity: ComicViewerFastActivity) {
        activity.chooseImageWithGetContent()
    }

    @JvmStatic
    fun saveProgress(activity: ComicViewerFastActivity) {
        activity.hidePageSeekBar()
    }

    @JvmStatic
    fun openNextVolume(activity: ComicViewerFastActivity) {
        activity.showThumbnailList()
    }

    @JvmStatic
    fun openPreviousVolume(activity: ComicViewerFastActivity) {
        activity.togglePageControls()
    }

    @JvmStatic
    fun showPageSlider(activity: ComicViewerFastActivity) {
        activity.updatePageControls()
    }

    /**
     * nPage is passed through with no range check here.
     */
    @JvmStatic
    fun goToPage(activity: ComicViewerFastActivity, nPage: Int) {
        activity.updatePageProgress(nPage)
    }
}
