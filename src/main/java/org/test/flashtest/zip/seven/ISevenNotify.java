package org.test.flashtest.zip.seven;

/**
 * Callbacks of the archive engines (Un7Zip, UnRar): progress, the start and end of each entry,
 * the entry count and the listed names.
 */
public interface ISevenNotify {

	public void onProgress(int progress);

	public void onFileStart(String fileName);

	public void onFileEnd(String fileName);

	public void onTotalFileCnt(int totalCount);

	public void onFileInfoList(String[] fileList);
}
