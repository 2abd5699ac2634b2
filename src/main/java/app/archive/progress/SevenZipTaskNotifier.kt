/*
 * Turns ISevenNotify callbacks into progress reports on an ExtractTask through a shared UnZipWork,
 * and also stores the file total in the SevenZipExtractor's reserved field. onFileStart raises
 * currentCount and reports (100, 0), onProgress reports (currentSize, progress), and onFileEnd
 * reports currentSize for both sizes. A finished flag seen after any report triggers
 * Un7Zip.cancelTask().
 */
package app.archive.progress

import app.archive.SevenZipExtractor
import decorder.scapDec.Un7Zip
import org.test.flashtest.serviceback.ExtractController.ExtractTask
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.zip.seven.ISevenNotify

class SevenZipTaskNotifier(
    private val mUnzipWork: UnZipWork,
    private val mFileTask: ExtractTask,
    private val seven: SevenZipExtractor
) : ISevenNotify {
    override fun onProgress(progress: Int) {
        mUnzipWork.totalSize = progress.toLong()
        mFileTask.reportProgress(mUnzipWork.currentSize, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            Un7Zip.cancelTask()
        }
    }

    override fun onFileStart(entry: String?) {
        // The entry is not checked, so a null or empty name still raises currentCount and is
        // stored as fileName.
        mUnzipWork.currentCount++
        mUnzipWork.totalSize = 0
        mUnzipWork.currentSize = 100

        mUnzipWork.fileName = entry
        mFileTask.reportProgress(100L, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            Un7Zip.cancelTask()
        }
    }

    override fun onFileEnd(err: String?) {
        // Both size arguments are equal at the end of an entry, e.g. (100, 100) after an entry.
        mUnzipWork.totalSize = mUnzipWork.currentSize
        mFileTask.reportProgress(mUnzipWork.totalSize, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            Un7Zip.cancelTask()
        }
    }

    override fun onTotalFileCnt(total: Int) {
        seven.reserved = total
        mUnzipWork.totalCount = total.toLong()
    }

    /**
     * The name list is ignored.
     */
    override fun onFileInfoList(names: Array<String>?) {}
}
