/*
 * Mutable record for one bookmark row: an ID, a file path, a comment, a line number, a
 * distance-from-top value and a spare text field, all public and read and written directly by
 * BookmarkDao.
 */
package app.store;

public class Bookmark {

    public int id;
    public String filePath;
    public String comment;
    public int lineNum;
    public int distanceFromTop;
    public String etc;//in case of using for multiple purpose

    public Bookmark() {
    }

    /**
     * Leaves id untouched, so an updated object still targets the same row.
     */
    public void update(String filePath, String comment, int lineNum, int distanceFromTop, String etc) {
        this.filePath = filePath;
        this.comment = comment;
        this.lineNum = lineNum;
        this.distanceFromTop = distanceFromTop;
        this.etc = etc;
    }

    public Bookmark(int id, String filePath, String comment, int lineNum, int distanceFromTop, String etc) {
        this.id = id;
        this.filePath = filePath;
        this.comment = comment;
        this.lineNum = lineNum;
        this.distanceFromTop = distanceFromTop;
        this.etc = etc;
    }

}
