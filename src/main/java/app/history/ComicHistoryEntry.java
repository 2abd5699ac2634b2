package app.history;

/**
 * One row of the comic history: the archive or folder read, when, its size and the reader's
 * saved state as JSON text.
 */
public class ComicHistoryEntry {
    public int id;
    public int type;
    public String path;
    public long date;
    public long size;
    public String jsonData;

    public ComicHistoryEntry(int id, int type, String path, long date, long size, String jsonData) {
        this.id = id;
        this.type = type;
        this.path = path;
        this.date = date;
        this.size = size;
        this.jsonData = jsonData;
    }
}
