package ftp.remotesite

import app.replace.RemoteFile
import org.nornevio.FtpRemoteSiteActivity
import org.nornevio.RemoteFileActions

object FtpSiteActions {
    @JvmStatic
    fun openSession(activity: FtpRemoteSiteActivity, remoteFile: RemoteFile?) {
        RemoteFileActions.deleteSelectedFiles(activity, remoteFile)
    }

    @JvmStatic
    fun closeSession(activity: FtpRemoteSiteActivity, remoteFile: RemoteFile?) {
        RemoteFileActions.downloadSelectedFiles(activity, remoteFile)
    }

    @JvmStatic
    fun resetSession(activity: FtpRemoteSiteActivity) {
        RemoteFileActions.uploadSelectedFiles(activity)
    }
}
