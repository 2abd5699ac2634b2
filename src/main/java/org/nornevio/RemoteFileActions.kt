/*
 * Extension functions on FtpRemoteSiteActivity build confirmation dialogs for deleting,
 * downloading and uploading entries, and enqueue commands on the activity's ftpClient once the
 * user agrees. Delete and download collect the selected RemoteFile rows from folderAdapter, while
 * upload collects entries picked in a local file browser. Each flow lists at most
 * MAX_LISTED_FILE_COUNT names and draws that list at 17dp. Download keeps the tapped entry in
 * activity.pendingFolder, so that after a new folder is picked FolderPickCallback can call
 * downloadSelectedFiles again with it. The chosen folders persist in AppPrefs under
 * DOWNLOAD_DIR_KEY and UPLOAD_DIR_KEY.
 */
package org.nornevio

import android.os.Environment
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.Toast
import callback.BiCallback
import callback.ResultCallback
import app.ftp.command.DeleteFileArrayCommand
import app.ftp.command.DownloadFileArrayCommand
import app.ftp.command.FtpEntry
import app.ftp.command.UploadFileArrayCommand
import app.dialog.DialogHelper
import java.io.File
import org.dalvero.zipperplus.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.browser.dialog.CmdBrowserDialog
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog
import org.test.flashtest.util.ColorUtil
import org.test.flashtest.util.DensityUtil
import org.test.flashtest.util.FileUtils
import org.test.flashtest.util.Toasts
import app.replace.RemoteFile
import app.settings.AppPrefs

// ===================== DELETE =====================

fun FtpRemoteSiteActivity.deleteSelectedFiles(fsFile: RemoteFile?) {
    val activity = this
    // Returns without a dialog or toast while disconnected; download and upload do the same.
    if (!activity.ftpClient.isConnected()) return
    activity.saveScrollPosition()
    val fileArr = ArrayList<FtpEntry>()
    val title: String = activity.getString(R.string.explorer_confirm_delete)
    val sbufInfo = SpannableStringBuilder(
        activity.getString(R.string.explorer_confirm_delete_msg) + "\n")
    // Everything appended after this offset, which is the bullet list and any "...more..." marker,
    // later gets the larger font span; the header stays at its normal size.
    val sbufOff = sbufInfo.length
    val adapter = activity.folderAdapter
    if (adapter != null) {
        for (i in 0..<adapter.getCount()) {
            val fs = adapter.getItem(i) as RemoteFile
            if (fs.selected) {
                val file = fs.name
                // "." and ".." are skipped even when selected, so they never reach the command.
                if ("." == file || ".." == file) continue
                // Folders map to 4 (FtpEntry's folder bit) and files to 2. Anything that is neither gets 0 and is left out
                // of the command.
                val type = if (fs.isDirectory()) 4 else if (fs.isFile()) 2 else 0
                if (type > 0) {
                    fileArr.add(FtpEntry(file, type))
                    // The check runs after the add, so only the first MAX_LISTED_FILE_COUNT names are
                    // listed. With a cap of 10 and 12 selected entries, 10 names appear and
                    // "...more..." is added.
                    if (fileArr.size <= activity.MAX_LISTED_FILE_COUNT) {
                        sbufInfo.append("\u00B7 " + file)
                        sbufInfo.append("\n")
                    }
                }
            }
        }
    }
    run {
        // fsFile is added only if no selected entry has exactly the same name, compared
        // case-sensitively here and case-insensitively in download.
        if (fsFile != null) {
            val name = fsFile.name
            val idx = fileArr.indexOfFirst { it.name == name }
            if (idx != -1) {
                // ignore
            } else {
                sbufInfo.append("\u00B7 " + name)
                sbufInfo.append("\n")
                val type = if (fsFile.isDirectory()) 4 else if (fsFile.isFile()) 2 else 0
                if (type > 0) {
                    fileArr.add(FtpEntry(name, type))
                }
            }
        }
    }
    // Empty after both passes means a toast and no dialog. Above the cap, a trailing marker shows
    // the list is cut short.
    if (fileArr.size == 0) {
        Toasts.showToastDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
        return
    } else if (fileArr.size > activity.MAX_LISTED_FILE_COUNT) {
        sbufInfo.append("...more...\n")
    }
    // With the header alone the length equals sbufOff, so the size span is set only when the list
    // added text.
    if (sbufInfo.length > sbufOff) {
        sbufInfo.setSpan(
            AbsoluteSizeSpan(DensityUtil.dpToPx(17f).toInt()), sbufOff,
            sbufInfo.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // yes no
    DialogHelper.showYesNoDialog(activity, title, sbufInfo, object : ResultCallback<Boolean?>() {
        override fun run(b: Boolean?) {
            if (b == true) {
                // The adapter is checked again when the user answers, so the delete command is
                // enqueued only if the activity still has an adapter.
                if (activity.folderAdapter != null) {
                    activity.ftpClient.enqueue(DeleteFileArrayCommand(fileArr));
                }
            }
        }
    })
}

// ===================== DOWNLOAD =====================

fun FtpRemoteSiteActivity.downloadSelectedFiles(fsFile: RemoteFile?) {
    val activity = this
    if (!activity.ftpClient.isConnected()) return
    // Stored before the dialog opens so the "change" path can reopen this dialog with the same
    // entry after a folder is picked.
    activity.pendingFolder = fsFile
    val fileArr = ArrayList<FtpEntry>()
    val title: String = activity.getString(R.string.download)
    val sbufOff: Int
    val bufInfo: StringBuilder
    val prefsPath: String? = AppPrefs.getStringPref(activity, activity.DOWNLOAD_DIR_KEY)
    // Without a saved preference, or with an empty one, downloads go to a Temp folder under
    // external storage.
    val tempPath = if (prefsPath == null || prefsPath.isEmpty()) Environment.getExternalStorageDirectory()
        .toString() + "/Temp"
    else prefsPath
    val tempDir = File(tempPath)
    // If creation fails here there is only a toast and the dialog still opens; startDownload tries
    // to create the folder again.
    if (!tempDir.exists() || !tempDir.isDirectory) {
        if (!FileUtils.createDirectory(ImageViewerApp.instance, tempDir.getParentFile(),
                tempDir.name)
        ) {
            Toasts.showResToastDuration(activity, R.string.failed_to_create_download_folder,
                Toast.LENGTH_SHORT)
        }
    }
    run {
        val info = String.format(activity.getString(R.string.ftp_download_confirm_msg) + "\n",
            tempDir.getAbsolutePath())
        bufInfo = StringBuilder(info)
    }
    sbufOff = bufInfo.length
    val adapter = activity.folderAdapter
    if (adapter != null) {
        for (i in 0..<adapter.getCount()) {
            val fs = adapter.getItem(i) as RemoteFile
            if (fs.selected) {
                val name = fs.name
                if ("." == name || ".." == name) continue
                val type = if (fs.isDirectory()) 4 else if (fs.isFile()) 2 else 0
                if (type > 0) {
                    fileArr.add(FtpEntry(name, type, fs.size))
                    if (fileArr.size <= activity.MAX_LISTED_FILE_COUNT) {
                        bufInfo.append("\u00B7 " + name)
                        bufInfo.append("\n")
                    }
                }
            }
        }
    }
    run {
        if (fsFile != null) {
            val name = fsFile.name
            var matchedName: String? = null
            for (entry in fileArr) {
                matchedName = entry.name
                // matchedName is reset after each miss, so it is non-null after the loop only on a
                // match. "Readme.txt" matches a selected "README.TXT", and so it is not added
                // twice.
                if (name.equals(matchedName, ignoreCase = true)) break
                matchedName = null
            }
            if (matchedName != null) {
                // ignore;
            } else {
                bufInfo.append("\u00B7 " + name)
                bufInfo.append("\n")
                val type = if (fsFile.isDirectory()) 4 else if (fsFile.isFile()) 2 else 0
                if (type > 0) {
                    fileArr.add(FtpEntry(name, type, fsFile.size))
                }
            }
        }
    }
    if (fileArr.size == 0) {
        Toasts.showToastDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
        return
    } else if (fileArr.size > activity.MAX_LISTED_FILE_COUNT) {
        bufInfo.append("...more...\n")
    }
    // The first occurrence of the path in the message is coloured. The check offset > 0 means a
    // path at index 0 gets no colour. If the path starts at 8 and is 12 characters long, the span
    // covers 8 to 20.
    val offset = bufInfo.indexOf(tempDir.getAbsolutePath())
    val pathEnd: Int
    if (offset > 0) {
        pathEnd = offset + tempDir.getAbsolutePath().length
    } else {
        pathEnd = 0
    }

    // All text is appended before this copy, so offsets measured on bufInfo apply unchanged to the
    // spannable.
    val sbufInfo = SpannableStringBuilder(bufInfo.toString())
    if (offset > 0 && pathEnd > offset) {
        val color = ColorUtil.getAccentColor(activity)
        sbufInfo.setSpan(
            ForegroundColorSpan(color), offset, pathEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (sbufInfo.length > sbufOff) {
        sbufInfo.setSpan(
            AbsoluteSizeSpan(DensityUtil.dpToPx(17f).toInt()), sbufOff,
            sbufInfo.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // yes no
    run {
        // OK enqueues the download, Cancel clears pendingFolder, and Change opens the folder
        // picker, which leads back to this function through FolderPickCallback.
        DialogHelper.showThreeButtonDialog(
            activity, title, sbufInfo, activity.getString(R.string.ok), {
                startDownload(activity, tempDir, fileArr)
            },
            activity.getString(R.string.cancel), { clearPendingSelection(activity) },
            activity.getString(R.string.change), {
                chooseDownloadFolder(tempDir, activity)
            })
    }
}

private fun startDownload(
    activity: FtpRemoteSiteActivity, tempDir: File,
    selectedFileArr: ArrayList<FtpEntry>,
) {
    // This check runs before the try, so a finishing activity returns with pendingFolder left set.
    if (activity.isFinishing()) return
    try {
        if (activity.folderAdapter == null) return
        // The folder is checked again because it may be missing or removed since the dialog
        // opened. Both branches enqueue with the absolute path.
        if (tempDir.exists() && tempDir.isDirectory) {
            activity.ftpClient.enqueue(
                DownloadFileArrayCommand(selectedFileArr, tempDir.getAbsolutePath()))
        } else {
            if (FileUtils.createDirectory(ImageViewerApp.instance, tempDir.getParentFile(),
                    tempDir.name)
            ) {
                activity.ftpClient.enqueue(
                    DownloadFileArrayCommand(selectedFileArr, tempDir.getAbsolutePath()))
            } else {
                Toasts.showResToastDuration(activity, R.string.failed_to_create_download_folder,
                    Toast.LENGTH_SHORT)
            }
        }
    } finally {
        // Runs whether or not a command was enqueued, so later picker results do not reopen the
        // download dialog.
        activity.pendingFolder = null
    }
}

private fun clearPendingSelection(activity: FtpRemoteSiteActivity) {
    activity.pendingFolder = null
}

private fun chooseDownloadFolder(tempDir: File, activity: FtpRemoteSiteActivity) {
    var folder = tempDir
    var initDirPath = folder.getAbsolutePath()
    // A missing start folder falls back to its parent, then to the external storage root, after a
    // toast names the missing folder.
    if (!folder.exists() || !folder.isDirectory) {
        val fmt = activity.getString(R.string.msg_noexist_folder)
        val msg = String.format(fmt, folder)
        Toasts.showToastDuration(activity, msg, Toast.LENGTH_SHORT)
        folder = folder.getParentFile()
        if (folder.exists() && folder.isDirectory) {
            initDirPath = folder.getAbsolutePath()
        } else {
            initDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
        }
    }
    // The result goes to FolderPickCallback, which saves the choice and reopens the download
    // dialog.
    CmdBrowserDialog.createDialogWithRoot(activity, activity.getString(R.string.fav_select_folder),
        initDirPath, 4, "",
        File("/"), false, FolderPickCallback(activity))
}

// ===================== UPLOAD =====================

fun FtpRemoteSiteActivity.uploadSelectedFiles() {
    val activity = this
    if (!activity.ftpClient.isConnected()) return
    // init dir path
    val prefsPath: String? = AppPrefs.getStringPref(activity, activity.UPLOAD_DIR_KEY)
    var tempPath: String
    // Unlike download, a saved upload folder that no longer exists also falls back to the external
    // storage root.
    if (prefsPath == null || prefsPath.isEmpty()) {
        tempPath = Environment.getExternalStorageDirectory().getAbsolutePath()
    } else {
        tempPath = prefsPath
        val tempDir = File(tempPath)
        if (!tempDir.exists() || !tempDir.isDirectory) {
            tempPath = Environment.getExternalStorageDirectory().getAbsolutePath()
        }
    }

    SelectFileBrowserDialog.show(activity, activity.getString(
        R.string.ftp_select_files_foruploaidg), tempPath,
        14, File("/"), object : BiCallback<Array<FtpEntry>?, String?>() {
        override fun onResult(fsFiles: Array<FtpEntry>?, selDirPath: String?) {
            // null returns quietly, while an empty selection shows the no-selection toast.
            if (fsFiles == null) {
                return
            }
            val cnt = fsFiles.size
            if (cnt == 0) {
                Toasts.showToastDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
                return
            }

            run {
                // save last selected dir
                if (selDirPath != null && selDirPath.length > 0) {
                    AppPrefs.putStringPref(activity, activity.UPLOAD_DIR_KEY, selDirPath)
                }
            }

            val fileArr = ArrayList<FtpEntry>()

            // Read here for the dialog text. UploadConfirmCallback reads getCurrentDir again when
            // the user confirms.
            val remoteDirPath = activity.ftpClient.getCurrentDir()
            val title: String = activity.getString(R.string.ftp_upload_confirm)
            val sbufOff: Int
            val sbufInfo: SpannableStringBuilder
            run {
                val info = String.format(activity.getString(R.string.ftp_upload_confirm_msg) + "\n", remoteDirPath)
                sbufInfo = SpannableStringBuilder(info)
            }
            sbufOff = sbufInfo.length

            for (fsFile in fsFiles) {
                // The File is used only for getName, so "/sdcard/a/b.jpg" is listed as "b.jpg".
                val selectedFile = File(fsFile.name)
                // Entries that are neither files nor folders are dropped from both the list and
                // the command.
                if ((!fsFile.isFile()) && (!fsFile.isFolder())) {
                    continue
                }

                fileArr.add(fsFile)
                if (fileArr.size <= activity.MAX_LISTED_FILE_COUNT) {
                    sbufInfo.append("\u00B7 " + selectedFile.getName())
                    if (fsFile.isFolder()) {
                        sbufInfo.append("(" + activity.getString(R.string.file_info_folder) + ")")
                    }
                    sbufInfo.append("\n")
                }
            }

            if (fileArr.size > activity.MAX_LISTED_FILE_COUNT) {
                sbufInfo.append("...more...\n")
            }

            val bufInfo = sbufInfo.toString()
            val offset = bufInfo.indexOf(remoteDirPath)
            // Here a match at index 0 is still coloured, unlike the download check.
            if (offset >= 0) {
                val color = ColorUtil.getAccentColor(activity)
                sbufInfo.setSpan(
                    ForegroundColorSpan(color), offset, offset + remoteDirPath.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (sbufInfo.length > sbufOff) {
                sbufInfo.setSpan(
                    AbsoluteSizeSpan(DensityUtil.dpToPx(17f).toInt()), sbufOff,
                    sbufInfo.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            DialogHelper.showYesNoDialog(activity, title, sbufInfo, UploadConfirmCallback(activity, fileArr))
        }
    })
}

// ===================== CALLBACK CLASSES =====================

internal class FolderPickCallback(private val activity: FtpRemoteSiteActivity) : ResultCallback<Array<String?>?>() {
    /**
     * A null or empty result, or a path that is not an existing directory, clears pendingFolder
     * and stops.
     */
    override fun run(selectedFiles: Array<String?>?) {
        if (selectedFiles == null || selectedFiles.size < 1) {
            activity.pendingFolder = null
            return
        }
        // Only the first returned path is used.
        val tempDir = File(selectedFiles[0]!!)
        if (!tempDir.isDirectory() || !tempDir.exists()) {
            activity.pendingFolder = null
            return
        }
        // Saved before downloadSelectedFiles runs again, which reads this preference, so the
        // reopened dialog shows the new folder.
        AppPrefs.putStringPref(ImageViewerApp.instance, activity.DOWNLOAD_DIR_KEY, tempDir.getAbsolutePath())
        val pendingSelectedFile = activity.pendingFolder
        if (pendingSelectedFile != null) {
            activity.downloadSelectedFiles(pendingSelectedFile)
        } else {
            // No pending entry means nothing to reopen; the folder choice stays saved.
            activity.pendingFolder = null
        }
    }
}

internal class UploadConfirmCallback(private val activity: FtpRemoteSiteActivity, private val list: ArrayList<FtpEntry>) : ResultCallback<Boolean?>() {
    override fun run(b: Boolean?) {
        // Only an explicit true enqueues the upload; false or null do nothing. The list is the
        // filtered fileArr built before the dialog.
        if (b == true) {
            activity.ftpClient.enqueue(
                UploadFileArrayCommand(list, activity.ftpClient.getCurrentDir()))
        }
    }
}
