/*
 * Callbacks for extraction progress, each entry name and errors.
 */
package app.archive.extract;

public interface ExtractListener {

	public void onProgress(int percentage);

	public void onEntry(String entryName);

	public void onError(String errMsg);
}
