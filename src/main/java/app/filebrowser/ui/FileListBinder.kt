package app.filebrowser.ui

/**
 * Wires the path view's breadcrumb and drive-button clicks to this file list.
 */
object FileListBinder {
    /**
     * Sets up the interaction between the drive list navigation view (breadcrumbs)
     * and the file list's navigation logic.
     * @param fileListView The file list view instance to bind the listener to.
     */
    @JvmStatic
    fun bindDriveNavigation(fileListView: FileListView) {
        fileListView.bindDriveListListener()
    }
}
