package org.test.flashtest.browser.stringsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.dalvero.zipperplus.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.test.flashtest.ImageViewerApp;

import app.searchsettings.SearchSettings;
import app.searchsettings.SearchSettingsStore;
import search.SearchHit;
import tasks.Ui;

/** The grep-style search: a search intent greps the folders the search panel stored; a hit opens the large-text viewer at its line. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class StringSearchJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void searchIntentListsMatchingLinesAndOpensTheViewerAtTheLine() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "a.txt").toPath(), "one\ntwo\nthe Needle here\nfour\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b.log").toPath(), "needle in a log\n".getBytes(StandardCharsets.UTF_8));
        SearchSettings settings = SearchSettingsStore.load(RuntimeEnvironment.getApplication());
        settings.directories = new ArrayList<>(Arrays.asList(dir.getPath()));
        settings.extensions = new ArrayList<>(Arrays.asList("txt"));
        settings.ignoreCase = true;
        SearchSettingsStore.save(RuntimeEnvironment.getApplication(), settings);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StringSearch search = Robolectric.buildActivity(StringSearch.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "needle")).setup().get();
        ListView hits = (ListView) search.findViewById(R.id.DicView01);
        Ui.until("search done", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, hits.getAdapter().getCount());
        SearchHit hit = (SearchHit) hits.getAdapter().getItem(0);
        assertEquals(3, hit.lineNumber);

        hits.performItemClick(null, 0, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(LargeTextFileViewer.class.getName(), open.getComponent().getClassName());
        LargeTextFileViewer viewer = Robolectric.buildActivity(LargeTextFileViewer.class, open).setup().get();
        ListView lines = (ListView) viewer.findViewById(R.id.listView);
        Ui.until("line read", () -> lines.getAdapter() != null && lines.getAdapter().getItem(2) != null);
        assertEquals("the Needle here", lines.getAdapter().getItem(2));
    }

    @Test
    public void aPlainQueryWithABraceFindsTheLiteralText() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "a.txt").toPath(), "one\ncall a{b} here\n".getBytes(StandardCharsets.UTF_8));
        SearchSettings settings = SearchSettingsStore.load(RuntimeEnvironment.getApplication());
        settings.directories = new ArrayList<>(Arrays.asList(dir.getPath()));
        settings.extensions = new ArrayList<>(Arrays.asList("txt"));
        SearchSettingsStore.save(RuntimeEnvironment.getApplication(), settings);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StringSearch search = Robolectric.buildActivity(StringSearch.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "a{b")).setup().get();
        assertFalse(search.isFinishing());
        ListView hits = (ListView) search.findViewById(R.id.DicView01);
        Ui.until("search done", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, hits.getAdapter().getCount());
        assertEquals(2, ((SearchHit) hits.getAdapter().getItem(0)).lineNumber);
    }

    @Test
    public void theHighlightColoursAndTextSizeAreKeptWhenSavedAndLoaded() {
        SearchSettings settings = SearchSettingsStore.load(RuntimeEnvironment.getApplication());
        settings.foregroundColor = 0xFFFF0000;
        settings.backgroundColor = 0xFF00FF00;
        settings.textSize = 20;
        SearchSettingsStore.save(RuntimeEnvironment.getApplication(), settings);

        SearchSettings loaded = SearchSettingsStore.load(RuntimeEnvironment.getApplication());
        assertEquals(0xFFFF0000, loaded.foregroundColor);
        assertEquals(0xFF00FF00, loaded.backgroundColor);
        assertEquals(20, loaded.textSize);
    }

    @Test
    public void theViewerShowsMultibyteTextOfAFileWithoutLineBreaksIntact() throws Exception {
        StringBuilder text = new StringBuilder("a");
        for (int i = 0; i < 700; i++) text.append('\u00e9');
        File file = new File(tmp.getRoot(), "one-line.txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

        LargeTextFileViewer viewer = Robolectric.buildActivity(LargeTextFileViewer.class, new Intent()
                .putExtra("path", file.getPath()).putExtra("query", "a").putExtra("line", 1)).setup().get();
        ListView lines = (ListView) viewer.findViewById(R.id.listView);
        Ui.until("line read", () -> lines.getAdapter() != null && lines.getAdapter().getItem(0) != null);
        assertEquals(text.toString(), lines.getAdapter().getItem(0));
    }
}
