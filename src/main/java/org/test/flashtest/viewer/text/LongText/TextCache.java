package org.test.flashtest.viewer.text.LongText;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The split files of the text being viewed (SplitLoadTask writes 1000 lines per file, named by
 * the file's index) and the few of them last read, so rows are filled without rereading a file.
 */
public class TextCache {
    static final int LINES_PER_FILE = 1000;
    private static final int MAX_CACHED = 3;
    private static TextCache instance;

    private final File dir;
    private final LinkedHashMap<Integer, TextContainer> containers = new LinkedHashMap<Integer, TextContainer>(MAX_CACHED + 1, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, TextContainer> eldest) {
            return size() > MAX_CACHED;
        }
    };

    private TextCache(File dir) {
        this.dir = dir;
    }

    public static synchronized TextCache forContext(Context context) {
        if (instance == null) {
            instance = new TextCache(new File(context.getCacheDir(), "textsplit"));
        }
        return instance;
    }

    /**
     * Drops the files of the previous text and returns the empty folder for the next one.
     */
    public synchronized File reset() {
        close();
        dir.mkdirs();
        return dir;
    }

    /**
     * Fills out with the given 0-based line of the current text.
     */
    public synchronized void getLine(int line, TextContainer.TextBuffer out) throws IOException {
        int index = line / LINES_PER_FILE;
        TextContainer container = containers.get(index);
        if (container == null) {
            container = TextContainer.load(new File(dir, String.valueOf(index)));
            containers.put(index, container);
        }
        container.getLine(line % LINES_PER_FILE, out);
    }

    public synchronized void close() {
        containers.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
