/*
 * Connects the path view's drive listener to the FileListView. A clicked path segment opens that
 * directory, and the drive button opens the storage list.
 */
package app.filebrowser.ui

import java.io.File
import org.test.flashtest.sdcardstatus.ui.custom.DrivePathNavigationView

fun FileListView.bindDriveListListener() {
    pathView.setOnDriveListClickListener(object : DrivePathNavigationView.OnDrivePathListener {

        override fun onSegmentClicked(path: String, index: Int) {
            navigateToPath(path)
        }

        override fun onDriveButtonClicked() {
            showStorageList()
        }
    })
}

// -------------------------------------------------------------------------
// Navigation Logic Extension
// -------------------------------------------------------------------------

fun FileListView.navigateToPath(clickedPath: String) {
    historyStack.clear()
    val trimmedPath = clickedPath.trimEnd(File.separatorChar)
    // With '/' as separator, trailing separators are trimmed and a leading slash is added if
    // missing, so "storage/0/" becomes "/storage/0", and "/" becomes "" and then "/".
    val finalPath = if (!trimmedPath.startsWith("/")) "/$trimmedPath" else trimmedPath
    val targetDir = File(finalPath)
    historyStack.clear()
    showDirectory(targetDir, currentDir)
}
