package ftp.remotesite

import app.replace.RemoteFile
import org.nornevio.FtpRemoteSiteActivity
import org.nornevio.deleteSelectedFiles
import org.nornevio.downloadSelectedFiles
import org.nornevio.uploadSelectedFiles

object FtpSiteActions {
    @JvmStatic
    fun openSession(activity: FtpRemoteSiteActivity, remoteFile: RemoteFile?) {
        activity.deleteSelectedFiles(remoteFile)
    }

    @JvmStatic
    fun closeSession(activity: FtpRemoteSiteActivity, remoteFile: RemoteFile?) {
        activity.downloadSelectedFiles(remoteFile)
    }

    @JvmStatic
    fun resetSession(activity: FtpRemoteSiteActivity) {
        activity.uploadSelectedFiles()
    }
}
