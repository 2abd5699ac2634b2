package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text viewer's open history and bookmarks (TextViewer.db). */
@RunWith(RobolectricTestRunner.class)
public class TextViewerStoreTest {

    private DbManager db;

    @Before
    public void openDatabase() {
        db = new DbManager(RuntimeEnvironment.getApplication()).open();
        assertNotNull(db);
    }

    @Test
    public void historyIsFoundByPathUpdatedAndListedNewestFirst() {
        HistoryDao history = new HistoryDao(db);
        assertTrue(history.insert(new HistoryEntry(0, "a.txt", "/sdcard/a.txt", 1000L, "")));
        assertTrue(history.insert(new HistoryEntry(0, "b.txt", "/sdcard/b.txt", 2000L, "")));
        assertNull(history.findByPath("/sdcard/missing.txt"));

        HistoryEntry a = history.findByPath("/sdcard/a.txt");
        a.date = 3000L;
        assertTrue(history.update(a));

        Vector page = history.listPage(0, 1);
        assertEquals(1, page.size());
        assertEquals("/sdcard/a.txt", ((HistoryEntry) page.get(0)).filePath);
        assertEquals("/sdcard/b.txt", ((HistoryEntry) history.listPage(1, 1).get(0)).filePath);
    }

    @Test
    public void closedDatabaseRefusesWrites() {
        db.getDatabase().close();
        assertFalse(new HistoryDao(db).insert(new HistoryEntry(0, "a.txt", "/sdcard/a.txt", 1L, "")));
        assertTrue(new BookmarkDao(db).listPage(0, 10).isEmpty());
    }

    @Test
    public void readingPositionIsKeptApartFromBookmarks() {
        BookmarkDao bookmarks = new BookmarkDao(db);
        bookmarks.insert(new Bookmark(0, "/sdcard/t.txt", "", -1, 40, ""));
        bookmarks.insert(new Bookmark(0, "/sdcard/t.txt", "chapter 1", 10, 0, ""));
        bookmarks.insert(new Bookmark(0, "/sdcard/t.txt", "chapter 2", 20, 0, ""));
        bookmarks.insert(new Bookmark(0, "/sdcard/other.txt", "x", 5, 0, ""));

        Vector marks = bookmarks.listByPath("/sdcard/t.txt");
        assertEquals(2, marks.size());
        Bookmark position = bookmarks.findByPath("/sdcard/t.txt");
        assertEquals(-1, position.lineNum);
        assertEquals(40, position.distanceFromTop);
        assertNull(bookmarks.findByPath("/sdcard/other.txt"));
    }

    @Test
    public void bookmarksBeyondAThousandLoseTheOldest() {
        BookmarkDao bookmarks = new BookmarkDao(db);
        for (int i = 0; i < 1003; i++) {
            assertTrue(bookmarks.insert(new Bookmark(0, "/sdcard/t.txt", "line " + i, i, 0, "")));
        }
        bookmarks.trimToLimit();

        Vector all = bookmarks.listPage(0, 0);
        assertEquals(1000, all.size());
        assertEquals(3, ((Bookmark) all.get(0)).lineNum);
        assertTrue(bookmarks.delete(((Bookmark) all.get(0)).id));
        assertEquals(999, bookmarks.listByPath("/sdcard/t.txt").size());
    }
}
