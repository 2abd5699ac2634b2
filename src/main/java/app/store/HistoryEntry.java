package app.store;

/**
 * One row of the text viewer's open history (HistoryDao).
 */
public class HistoryEntry {

    public int id;
    public String name;
    public String filePath;
    public long date;
    public String etc;

    public HistoryEntry(int id, String name, String filePath, long date, String etc) {
        this.id = id;
        this.name = name;
        this.filePath = filePath;
        this.date = date;
        this.etc = etc;
    }
}
