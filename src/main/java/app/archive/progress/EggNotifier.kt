/*
 * Turns ExtractListener callbacks into progress reports on an ExtractTask, keeping counters and
 * sizes in a shared UnZipWork. onEntry raises currentCount and reports the sizes (100, 0),
 * onProgress stores its value in totalSize and reports (currentSize, progress), and onError copies
 * currentSize into totalSize so both sizes match. After each report, a set finished flag on the
 * work leads to UnEgg.cancelTask().
 */
package app.archive.progress

import app.archive.extract.ExtractListener
import decorder.scapDec.UnEgg
import org.test.flashtest.serviceback.ExtractController.ExtractTask
import org.test.flashtest.serviceback.data.UnZipWork

class EggNotifier(
    private val mUnzipWork: UnZipWork,
    private val mFileTask: ExtractTask
) : ExtractListener {

    override fun onProgress(progress: Int) {
        mUnzipWork.totalSize = progress.toLong()
        mFileTask.reportProgress(mUnzipWork.currentSize, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            UnEgg.cancelTask()
        }
    }

    override fun onEntry(entry: String?) {
        // No name check here, so a null or empty entry still raises currentCount.
        mUnzipWork.currentCount++
        mUnzipWork.totalSize = 0
        mUnzipWork.currentSize = 100

        mUnzipWork.fileName = entry
        mFileTask.reportProgress(100L, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            UnEgg.cancelTask()
        }
    }

    override fun onError(err: String?) {
        mUnzipWork.totalSize = mUnzipWork.currentSize
        mFileTask.reportProgress(mUnzipWork.totalSize, mUnzipWork.totalSize, mUnzipWork.currentCount, mUnzipWork.totalCount)

        if (mUnzipWork.finished) {
            UnEgg.cancelTask()
        }
    }
}
