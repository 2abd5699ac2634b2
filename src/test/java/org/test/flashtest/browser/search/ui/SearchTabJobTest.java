package org.test.flashtest.browser.search.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.BrowserHost;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;

import app.bitmapcache.ImageInfo;
import mediadb.TestMediaStore;
import search.SearchHit;
import tasks.Ui;

/** The browser's Search tab (it opens on its media page): file-name search, media page and text search panel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class SearchTabJobTest {
    private File docs;
    private SearchActivity search;

    @Before
    public void openSearchTab() throws Exception {
        TestMediaStore media = TestMediaStore.install();
        File camera = BrowserHost.storage("DCIM/Camera");
        media.add(BrowserHost.file(camera, "p1.jpg", "not really a jpeg"), "Camera", 1000L);
        media.add(BrowserHost.file(camera, "p2.jpg", "another one"), "Camera", 2000L);
        docs = BrowserHost.storage("docs");
        BrowserHost.file(docs, "report_2024.txt", "quarterly numbers\nthe needle line\n");
        BrowserHost.file(docs, "notes.txt", "nothing here\n");
        FileBrowserActivity browser = BrowserHost.open(docs, Environment.getExternalStorageDirectory());
        search = (SearchActivity) BrowserHost.toolbar(browser, 11);
    }

    @Test
    public void typingANameListsTheFilesWhoseNamesHoldIt() throws Exception {
        search.findViewById(R.id.fileSearchSelButton).performClick();
        ((EditText) search.findViewById(R.id.searchEd)).setText("report");
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        ListView results = (ListView) search.findViewById(R.id.listview);
        Ui.until("file found", () -> results.getAdapter().getCount() > 0);
        BrowserHost.settle();
        ListAdapter rows = results.getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals(new File(docs, "report_2024.txt").getPath(), ((ImageInfo) rows.getItem(0)).path);
    }

    @Test
    public void aClearedMaximumSizeNoLongerHidesLargerFiles() throws Exception {
        BrowserHost.file(docs, "report_big.txt", new String(new char[3000]).replace('\0', 'x'));
        search.findViewById(R.id.fileSearchSelButton).performClick();
        for (String max : new String[] {"1", ""}) {
            search.findViewById(R.id.settingBtn).performClick();
            Dialog options = ShadowDialog.getLatestDialog();
            ((CheckBox) options.findViewById(R.id.fileSizeLimitChk)).setChecked(true);
            ((EditText) options.findViewById(R.id.maxFileSizeEd)).setText(max);
            ((AlertDialog) options).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            BrowserHost.settle();
        }
        ((EditText) search.findViewById(R.id.searchEd)).setText("report");
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        ListView results = (ListView) search.findViewById(R.id.listview);
        Ui.until("files found", () -> results.getAdapter().getCount() > 0);
        BrowserHost.settle();
        assertEquals(2, results.getAdapter().getCount());
    }

    @Test
    public void theTextPanelSearchesTheFilesForTheWord() throws Exception {
        search.findViewById(R.id.textSearchSelButton).performClick();
        ((EditText) search.findViewById(R.id.stringInputEdit)).setText("needle");
        search.findViewById(R.id.stringSearchBtn).performClick();
        Intent screen = shadowOf(search).getNextStartedActivity();
        assertEquals(TextSearchOnLocalFileActivity2.class.getName(), screen.getComponent().getClassName());

        TextSearchOnLocalFileActivity2 results = Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class, screen).setup().get();
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FullSearchService.class, work).create().startCommand(0, 1);
        ListView hits = (ListView) results.findViewById(R.id.DicView01);
        Ui.until("search done", () -> !FullSearchService.hasRunningWork() && hits.getAdapter().getCount() > 0);
        SearchHit hit = (SearchHit) hits.getAdapter().getItem(0);
        assertEquals("report_2024.txt", hit.file.getName());
        assertEquals(2, hit.lineNumber);
        assertEquals(1, hits.getAdapter().getCount());
    }

    @Test
    public void theMediaPageCountsPicturesAndListsTheirFolderAndFiles() throws Exception {
        TextView pictures = (TextView) search.findViewById(R.id.imageFileCntTv);
        Ui.until("pictures counted", () -> "2".contentEquals(pictures.getText()));

        search.findViewById(R.id.imageVg).performClick();
        ListView list = (ListView) search.findViewById(R.id.mediaSearchLv);
        Ui.until("folders listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").getPath(), ((ImageInfo) list.getAdapter().getItem(0)).path);
        list.performItemClick(null, 0, 0);
        Ui.until("files listed", () -> list.getAdapter().getCount() == 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            names.add(new File(((ImageInfo) list.getAdapter().getItem(i)).path).getName());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("p1.jpg", "p2.jpg"), names);
    }
}
