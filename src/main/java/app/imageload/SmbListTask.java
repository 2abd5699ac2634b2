/*
 * Carries the options for listing the children of parent, and the resulting items. setFiles stores
 * the array before complete(1), so a caller woken in get finds files set and gets 1.
 */
package app.imageload;

public class SmbListTask extends BlockingTask {
	public SmbFileItem parent;
	public boolean recursive;
	public boolean showHidden;
	public boolean includeDirs;
	public SmbFileItem[] files;
	
	public SmbListTask(SmbFileItem parent,boolean includeDirs,boolean showHidden,boolean recursive){
		this.parent = parent;
		this.includeDirs = includeDirs;
		this.showHidden = showHidden;
		this.recursive = recursive;
	}

	public void setFiles(SmbFileItem[] files) {
		this.files = files;
		complete(1);
	}
}
