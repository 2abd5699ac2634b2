package zipprogress;

/**
 * zip4j's progress monitor with the callbacks EncryptedZipArchive makes while it writes an
 * archive: each file's start and end, the bytes read so far, the percentage, and the outcome.
 * Subclasses override the callbacks they need; cancelAllTasks() stops the archive at the next
 * callback.
 */
public class ProgressMonitor extends net.lingala.zip4j.progress.ProgressMonitor {

    /** Last percentage reported through onPercent. */
    protected long percentDone;

    public void onFileStarted(String fileName, int operation, long fileSize) {
    }

    public void onFileFinished(String fileName) {
    }

    public void onBytesRead(long totalRead) {
    }

    public void onPercent(long percent) {
        percentDone = percent;
        setPercentDone((int) percent);
    }

    public void onError(Throwable e) {
        setException(e);
        setResult(RESULT_ERROR);
        setState(STATE_READY);
    }

    public void onSuccess() {
        setResult(RESULT_SUCCESS);
        setState(STATE_READY);
    }
}
