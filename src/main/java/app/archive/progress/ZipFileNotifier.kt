/*
 * Turns ISevenNotify callbacks into progress reports on an ExtractTask through a shared UnZipWork,
 * and feeds the file total to the ThreadedZipFileExtractor. Besides counting entries and resetting
 * sizes to (100, 0), onFileStart gives the extractor an archive file: the first named entry seen
 * while outputDir is an existing directory, resolved inside that directory. Progress fills
 * totalSize, an entry's end makes both sizes equal, and a finished work after any report triggers
 * Un7Zip.cancelTask().
 */
package app.archive.progress

import app.archive.ThreadedZipFileExtractor
import decorder.scapDec.Un7Zip
import java.io.File
import org.test.flashtest.serviceback.ExtractController.ExtractTask
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.zip.seven.ISevenNotify

class ZipFileNotifier(
    private val mUnzipWork: UnZipWork,
    private val mFileTask: ExtractTask,
    private val zip: ThreadedZipFileExtractor
) : ISevenNotify {

    override fun onProgress(progress: Int) {
        mUnzipWork.totalSize = progress.toLong()
        mFileTask.reportProgress(mUnzipWork.currentSize, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            Un7Zip.cancelTask()
        }
    }

    override fun onFileStart(entry: String?) {
        // A null or empty name is ignored, so it neither raises currentCount nor becomes the archive
        // file.
        if (entry.isNullOrEmpty()) return
        mUnzipWork.currentCount++
        mUnzipWork.totalSize = 0
        mUnzipWork.currentSize = 100

        mUnzipWork.fileName = entry
        mFileTask.reportProgress(100L, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            Un7Zip.cancelTask()
        }
        // Record the first entry inside the output directory as the output file
        val outDir = File(zip.outputDir)
        // The archive file is recorded even when cancelTask was just called. If outputDir is
        // missing or not a directory, nothing is set, and a later entry may still set it.
        if (outDir.exists() && outDir.isDirectory) {
            if (zip.getArchiveFile() == null) {
                val outFile = File(outDir, entry)
                zip.setArchiveFile(outFile)
            }
        }
    }

    override fun onFileEnd(err: String?) {
        mUnzipWork.totalSize = mUnzipWork.currentSize
        mFileTask.reportProgress(mUnzipWork.totalSize, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            Un7Zip.cancelTask()
        }
    }

    override fun onTotalFileCnt(total: Int) {
        zip.reserved = total
        mUnzipWork.totalCount = total.toLong()
    }

    override fun onFileInfoList(names: Array<String>?) {}
}
