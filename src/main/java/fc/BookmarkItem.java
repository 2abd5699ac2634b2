/*
 * Holds one bookmark row: its database id, the folder path it points to, and the name shown for
 * it.
 */
package fc;

public class BookmarkItem {
	/**
	 * id in database
	 */
	public int bookmarkId;
	public String folderPath;
	public String displayName;
	
	public BookmarkItem(int bookmarkId, String folderPath, String displayName){
		this.bookmarkId = bookmarkId;
		this.folderPath = folderPath;
		this.displayName = displayName;
	}
}
