package rootfile;

/**
 * A request to list the folders under path for the folder tree: expand or collapse, whether it
 * is a new root, and whether the browser goes there too. A later root request cancels it.
 */
public class FileFilter2 {
	public final String path;
	public final boolean expand;
	public final boolean isRoot;
	public final boolean navigate;
	public volatile boolean cancelled;

	public FileFilter2(String path, boolean expand, boolean isRoot, boolean navigate) {
		this.path = path;
		this.expand = expand;
		this.isRoot = isRoot;
		this.navigate = navigate;
	}
}
