package org.test.flashtest.mediafiles.fullsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.dalvero.zipperplus.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.ExtraKey;

import app.bitmapcache.ImageInfo;
import search.SearchHit;

/**
 * The background search (FullSearchService) as the search panel and the file search page start
 * it: the text search screen hands its search to the service, which finds the lines and names in
 * the files, reports in notification 7 and fills the screen's list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class FullSearchJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;

    @Before
    public void files() throws IOException {
        root = new File(Environment.getExternalStorageDirectory(), "notes");
        new File(root, "sub").mkdirs();
        new File(root, "Reports").mkdirs();
        write("a.txt", "Hello world\nnothing here\n");
        write("sub/b.txt", "first\nsay hello again\n");
        write("c.log", "hello from a log\n");
        write("d.txt", "h.llo, then hello\n");
        write("report_2023.pdf", "0123456789");
        write("old_report.txt", "x");
    }

    @After
    public void clear() {
        FullSearchService.textSearchResults.clear();
        FullSearchService.fileSearchResults.clear();
    }

    private void write(String name, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent textSearch(String word, boolean regex, String... exts) {
        return new Intent(app, TextSearchOnLocalFileActivity2.class)
                .putExtra(ExtraKey.SEARCH_WORD.getKey(), word)
                .putExtra(ExtraKey.TARGET_FOLDER.getKey(), root.getPath())
                .putExtra(ExtraKey.ALL_STORAGE_SEARCH.getKey(), false)
                .putExtra(ExtraKey.INCLUDE_SUBFOLDER.getKey(), true)
                .putExtra(ExtraKey.USE_REGULAR_EXP.getKey(), regex)
                .putExtra(ExtraKey.IGNORE_CASE.getKey(), true)
                .putExtra(ExtraKey.ALL_FILE_EXT.getKey(), false)
                .putStringArrayListExtra(ExtraKey.FILE_EXTS.getKey(), new ArrayList<>(Arrays.asList(exts)))
                .putExtra(ExtraKey.CHARSET_TEXTOPEN.getKey(), "");
    }

    /** Runs the service on the intent it was started with, until its search has finished. */
    private FullSearchService runService(Intent started) throws InterruptedException {
        FullSearchService service = Robolectric.buildService(FullSearchService.class, started).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 20000;
        while (FullSearchService.hasRunningWork() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("search still running", FullSearchService.hasRunningWork());
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void textSearchFromTheSearchPanelListsTheMatchingLines() throws Exception {
        TextSearchOnLocalFileActivity2 screen = Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class,
                textSearch("HELLO", false, "TXT")).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("text_search", started.getAction());

        runService(started);

        ListAdapter rows = ((ListView) screen.findViewById(R.id.DicView01)).getAdapter();
        assertEquals(3, rows.getCount());
        SearchHit first = (SearchHit) rows.getItem(0);
        assertEquals("a.txt", first.file.getName());
        assertEquals(1, first.lineNumber);
        assertEquals("d.txt", ((SearchHit) rows.getItem(1)).file.getName());
        SearchHit last = (SearchHit) rows.getItem(2);
        assertEquals("b.txt", last.file.getName());
        assertEquals(2, last.lineNumber);
        assertEquals("say hello again", last.lineText);
        assertEquals("Search finished: HELLO / 3 found", notificationText());
    }

    /** A plain word is matched literally; in regular-expression mode the pattern applies. */
    @Test
    public void plainWordsAreLiteralAndRegexModeUsesThePattern() throws Exception {
        Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class, textSearch("h.llo", false, "txt")).setup();
        runService(shadowOf(app).getNextStartedService());
        assertEquals(1, FullSearchService.textSearchResults.size());
        assertEquals("d.txt", ((SearchHit) FullSearchService.textSearchResults.get(0)).file.getName());

        write("e.txt", "jazz\nz{2} here\n");
        Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class, textSearch("z{2}", false, "txt")).setup();
        runService(shadowOf(app).getNextStartedService());
        assertEquals(1, FullSearchService.textSearchResults.size());
        assertEquals("z{2} here", ((SearchHit) FullSearchService.textSearchResults.get(0)).lineText);

        Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class, textSearch("^h.llo", true, "txt", "log")).setup();
        runService(shadowOf(app).getNextStartedService());
        assertEquals(3, FullSearchService.textSearchResults.size());
    }

    /** The file search page's request: names containing the word, files only, size bounds kept. */
    @Test
    public void fileNameSearchMatchesNamesTypesAndSizes() throws Exception {
        Intent search = new Intent(app, FullSearchService.class)
                .setAction(FullSearchService.SearchCommand.FILE_SEARCH.getCommandName())
                .putExtra(ExtraKey.SEARCH_WORD.getKey(), "REPORT")
                .putExtra(ExtraKey.TARGET_FOLDER.getKey(), root.getPath())
                .putExtra(ExtraKey.ALL_STORAGE_SEARCH.getKey(), false)
                .putExtra(ExtraKey.INCLUDE_SUBFOLDER.getKey(), true)
                .putExtra(ExtraKey.IGNORE_CASE.getKey(), true)
                .putExtra(ExtraKey.INCLUDE_FILE.getKey(), true)
                .putExtra(ExtraKey.INCLUDE_FOLDER.getKey(), false)
                .putExtra(ExtraKey.SEARCH_TEXT_PART.getKey(), 1)
                .putExtra(ExtraKey.MIN_FILE_SIZE.getKey(), 5L)
                .putExtra(ExtraKey.MAX_FILE_SIZE.getKey(), 0L);
        runService(search);
        assertEquals(1, FullSearchService.fileSearchResults.size());
        assertEquals("report_2023.pdf", ((ImageInfo) FullSearchService.fileSearchResults.get(0)).file.getName());
        assertTrue(notificationText().endsWith("1 found"));
    }

    /** Once the search it was started for is done, the service stops itself. */
    @Test
    public void serviceStopsItselfAfterTheSearch() throws Exception {
        Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class, textSearch("hello", false, "txt")).setup();
        FullSearchService service = runService(shadowOf(app).getNextStartedService());
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20); // the search's thread stops it right after the search returns
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, shadowOf(service).getStopSelfId());
    }
}
