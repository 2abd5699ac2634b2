/*
 * Turns ISevenNotify callbacks into progress reports on an ExtractTask through a shared UnZipWork,
 * and also hands the file total to the ThreadedZipExtractor's reserved field. Each named entry
 * raises currentCount and resets the sizes to (100, 0), progress fills totalSize, and the end of
 * an entry makes both sizes equal. Any report made while the work is finished is followed by
 * Un7Zip.cancelTask().
 */
package app.archive.progress

import app.archive.ThreadedZipExtractor
import decorder.scapDec.Un7Zip
import org.test.flashtest.serviceback.ExtractController.ExtractTask
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.zip.seven.ISevenNotify

class SevenZipNotifier(
    private val mUnzipWork: UnZipWork,
    private val mFileTask: ExtractTask,
    private val zip: ThreadedZipExtractor
) : ISevenNotify {

    override fun onProgress(progress: Int) {
        // Progress is stored in totalSize; after onFileStart currentSize is 100, so progress 40
        // reports as (100, 40).
        mUnzipWork.totalSize = progress.toLong()
        mFileTask.reportProgress(mUnzipWork.currentSize, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            Un7Zip.cancelTask()
        }
    }

    override fun onFileStart(entry: String?) {
        // A null or empty name is ignored and does not raise currentCount.
        if (entry.isNullOrEmpty()) return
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
        // Copying currentSize into totalSize reports an entry's end as (100, 100) when currentSize
        // is still the 100 set by onFileStart.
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
