package search;

import java.io.File;
import java.util.Comparator;

/**
 * One line of a text search that matched: the file, its line number (from 1), the line's text and
 * the charset it was read with. As a Comparator it orders hits by file path, then line number.
 */
public class SearchHit implements Comparator<SearchHit> {
    public File file;
    public int lineNumber;
    public String lineText;
    public String encoding;

    public SearchHit() {
    }

    public SearchHit(File file, int lineNumber, String lineText) {
        this(file, lineNumber, lineText, null);
    }

    public SearchHit(File file, int lineNumber, String lineText, String encoding) {
        this.file = file;
        this.lineNumber = lineNumber;
        this.lineText = lineText;
        this.encoding = encoding;
    }

    @Override
    public int compare(SearchHit a, SearchHit b) {
        int byFile = a.file.getAbsolutePath().compareTo(b.file.getAbsolutePath());
        return byFile != 0 ? byFile : Integer.compare(a.lineNumber, b.lineNumber);
    }
}
