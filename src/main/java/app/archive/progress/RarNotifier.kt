/*
 * Turns ISevenNotify callbacks into progress reports on an ExtractTask, with counters and sizes
 * held in a shared UnZipWork. onTotalFileCnt fills totalCount, each named onFileStart raises
 * currentCount and reports sizes (100, 0), onProgress reports (currentSize, progress), and
 * onFileEnd reports currentSize for both sizes. After each report, a set finished flag on the work
 * leads to UnRar.cancelTask().
 */
package app.archive.progress

import app.archive.RarExtractor
import decorder.scapDec.UnRar
import org.test.flashtest.serviceback.ExtractController
import org.test.flashtest.serviceback.ExtractController.ExtractTask
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.zip.seven.ISevenNotify

class RarNotifier(
    private val mUnzipWork: UnZipWork,
    private val mController: ExtractController,
    private val mFileTask: ExtractTask,
    private val rar: RarExtractor
) : ISevenNotify {
    override fun onProgress(progress: Int) {
        // Progress replaces totalSize while currentSize is left alone, so after onFileStart a
        // progress of 70 reports as (100, 70).
        mUnzipWork.totalSize = progress.toLong()
        mFileTask.reportProgress(mUnzipWork.currentSize, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            UnRar.cancelTask()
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
            UnRar.cancelTask()
        }
    }

    override fun onFileEnd(err: String?) {
        mUnzipWork.totalSize = mUnzipWork.currentSize
        mFileTask.reportProgress(mUnzipWork.totalSize, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            UnRar.cancelTask()
        }
    }

    override fun onTotalFileCnt(total: Int) {
        // The total is copied to the extractor's extractMode, the work's totalCount and the
        // controller's archiveMode.
        rar.extractMode = total
        mUnzipWork.totalCount = total.toLong()
        mController.archiveMode = total
    }


    /**
     * The name list is ignored; only the count from onTotalFileCnt reaches the work.
     */
    override fun onFileInfoList(names: Array<String>?) {}
}
