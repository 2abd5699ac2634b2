/*
 * Holds one note: its time in epoch milliseconds, the message text and the writer.
 */
package note;

public class NoteEntry {
    public long date;
    public String message;
    public String writer;

    public NoteEntry(long date, String message, String writer) {
        this.date = date;
        this.message = message;
        this.writer = writer;
    }
}
