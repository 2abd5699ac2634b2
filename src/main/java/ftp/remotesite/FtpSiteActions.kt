/*
 * Gives Java static entry points that forward to the delete, download and upload extension
 * functions on FtpRemoteSiteActivity.
 */
package ftp.remotesite

import app.replace.RemoteFile
import org.nornevio.FtpRemoteSiteActivity
import org.nornevio.deleteSelectedFiles
import org.nornevio.downloadSelectedFiles
import org.nornevio.uploadSelectedFiles

object FtpSiteActions {
    @JvmStatic
    fun deleteSelectedFiles(activity: FtpRemoteSiteActivity, remoteFile: RemoteFile?) {
        // remoteFile is passed on unchanged and may be null. The same holds for downloads.
        activity.deleteSelectedFiles(remoteFile)
    }

    @JvmStatic
    fun downloadSelectedFiles(activity: FtpRemoteSiteActivity, remoteFile: RemoteFile?) {
        activity.downloadSelectedFiles(remoteFile)
    }

    @JvmStatic
    fun uploadSelectedFiles(activity: FtpRemoteSiteActivity) {
        // Upload takes no RemoteFile and leaves file choice to the activity's extension.
        activity.uploadSelectedFiles()
    }
}
