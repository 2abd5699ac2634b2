package progress;

/**
 * Callbacks of the native zip engines (ZipNative, UnZipNative): the start of each entry with its
 * length, and the progress value.
 */
public interface ProgressListener {

	public void onFileStart(String fileName, int length);

	public void onProgress(int progress);
}
