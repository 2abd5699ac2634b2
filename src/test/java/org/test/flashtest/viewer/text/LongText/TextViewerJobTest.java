package org.test.flashtest.viewer.text.LongText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.print.PagePrinter;
import app.store.Bookmark;
import app.store.BookmarkDao;
import app.store.HistoryDao;
import app.store.HistoryEntry;
import mediadb.TestMediaStore;
import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundSeekBarPreference;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.viewer.text.album.TextAlbumActivity;

/** The text viewer: a long file opened from the browser, a file picked in the text album. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class TextViewerJobTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static File textFile(String path, int lines) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            for (int i = 1; i <= lines; i++) {
                w.write("line " + i + "\n");
            }
        }
        return f;
    }

    static String row(ActText viewer, int index) {
        TextView text = viewer.listAdapter.getView(index, null, viewer.listView).findViewById(androidx.loader.R.id.text);
        return text.getText().toString();
    }

    @Test
    public void longFileFromTheBrowserShowsEveryLine() throws Exception {
        File f = textFile("Documents/long.txt", 2500);
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentUtils.openTextFile(browser, f, false);
        ActText viewer = Robolectric.buildActivity(ActText.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        waitFor(() -> viewer.loadComplete.get() && viewer.listAdapter.getCount() == 2500);
        assertEquals(2500, viewer.listAdapter.getCount());
        assertEquals("line 2000", row(viewer, 1999));
        waitFor(() -> new HistoryDao(ImageViewerApp.imageLoader).findByPath(f.getAbsolutePath()) != null);
        assertNotNull(new HistoryDao(ImageViewerApp.imageLoader).findByPath(f.getAbsolutePath()));
    }

    @Test
    public void fileChosenInTheTextAlbumOpens() throws Exception {
        File f = textFile("Documents/notes.txt", 3);
        TestMediaStore.install().add(f, "Documents", f.lastModified());
        ActText viewer = Robolectric.buildActivity(ActText.class).setup().get();
        Dialog start = ShadowDialog.getLatestDialog();
        start.findViewById(R.id.btnOpenGallery).performClick();
        Intent albumIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        TextAlbumActivity album = Robolectric.buildActivity(TextAlbumActivity.class, albumIntent).setup().get();
        ExpandableListView list = album.findViewById(R.id.listView);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0 && list.isGroupExpanded(0));
        list.performItemClick(null, 1, 0);
        shadowOf(viewer).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        waitFor(() -> viewer.loadComplete.get() && viewer.listAdapter.getCount() == 3);
        assertEquals(3, viewer.listAdapter.getCount());
        assertEquals("line 1", row(viewer, 0));
    }

    @Test
    public void bookmarkedLineIsReachedFromTheBookmarkList() throws Exception {
        File f = textFile("Documents/story.txt", 50);
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentUtils.openTextFile(browser, f, false);
        ActText viewer = Robolectric.buildActivity(ActText.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        waitFor(() -> viewer.loadComplete.get() && viewer.listAdapter.getCount() == 50);
        viewer.listView.performItemClick(null, 29, 29);
        shadowOf(viewer).clickMenuItem(R.id.menu_text_add_bookmark);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        BookmarkDao bookmarks = new BookmarkDao(ImageViewerApp.imageLoader);
        waitFor(() -> !bookmarks.listByPath(f.getAbsolutePath()).isEmpty());
        assertEquals(30, ((Bookmark) bookmarks.listByPath(f.getAbsolutePath()).get(0)).lineNum);

        viewer.listView.performItemClick(null, 4, 4);
        shadowOf(viewer).clickMenuItem(R.id.menu_text_bookmarks);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals(30, viewer.currentPage);
        assertTrue(viewer.listView.isItemChecked(29));
    }

    @Test
    public void textSizeSetInTheViewerSettingsIsUsedForTheLines() throws Exception {
        File f = textFile("Documents/short.txt", 5);
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentUtils.openTextFile(browser, f, false);
        ActivityController<ActText> c = Robolectric.buildActivity(ActText.class, shadowOf(browser).getNextStartedActivity()).setup();
        ActText viewer = c.get();
        waitFor(() -> viewer.loadComplete.get() && viewer.listAdapter.getCount() == 5);
        shadowOf(viewer).clickMenuItem(R.id.menu_text_settings);
        c.pause();
        ActTextPreference settings = Robolectric.buildActivity(ActTextPreference.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        ((RoundSeekBarPreference) settings.findPreference("pref_font_size")).setValue(23);
        c.resume();
        TextView line = viewer.listAdapter.getView(0, null, viewer.listView).findViewById(androidx.loader.R.id.text);
        assertEquals(23f, line.getTextSize() / line.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    static void showLineNumbers(ActivityController<ActText> c, boolean on) {
        shadowOf(c.get()).clickMenuItem(R.id.menu_text_settings);
        c.pause();
        ActTextPreference settings = Robolectric.buildActivity(ActTextPreference.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
        ((CheckBoxPreference) settings.findPreference("pref_show_linenumber")).setChecked(on);
        c.resume();
    }

    @Test
    public void lineNumbersTurnedOnShowOnRowsMadeWithoutThem() throws Exception {
        File f = textFile("Documents/numbers.txt", 3);
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentUtils.openTextFile(browser, f, false);
        ActivityController<ActText> c = Robolectric.buildActivity(ActText.class, shadowOf(browser).getNextStartedActivity()).setup();
        ActText viewer = c.get();
        waitFor(() -> viewer.loadComplete.get() && viewer.listAdapter.getCount() == 3);
        showLineNumbers(c, false);
        View plainRow = viewer.listAdapter.getView(0, null, viewer.listView);
        showLineNumbers(c, true);
        View row = viewer.listAdapter.getView(1, plainRow, viewer.listView);
        assertEquals("2 ", ((TextView) row.findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void fileIsReopenedFromTheHistoryList() throws Exception {
        File first = textFile("Documents/first.txt", 7);
        File second = textFile("Documents/second.txt", 2);
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentUtils.openTextFile(browser, first, false);
        ActText earlier = Robolectric.buildActivity(ActText.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        waitFor(() -> earlier.loadComplete.get() && earlier.listAdapter.getCount() == 7);
        FileIntentUtils.openTextFile(browser, second, false);
        ActText viewer = Robolectric.buildActivity(ActText.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        waitFor(() -> viewer.loadComplete.get() && viewer.listAdapter.getCount() == 2);

        shadowOf(viewer).clickMenuItem(R.id.menu_text_history);
        ListView history = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        waitFor(() -> history.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            if (((HistoryEntry) history.getAdapter().getItem(i)).filePath.equals(first.getAbsolutePath())) {
                history.performItemClick(null, i, i);
            }
        }
        waitFor(() -> viewer.loadComplete.get() && viewer.listAdapter.getCount() == 7);
        assertEquals("line 7", row(viewer, 6));
    }

    static final PrintAttributes A4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("r", "300 dpi", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

    /** The lines handed to the print dialog, as the viewer's print does; gives the adapter the dialog gets. */
    static PrintDocumentAdapter print(Activity activity, TextListAdapter lines) {
        PrintDocumentAdapter[] printed = new PrintDocumentAdapter[1];
        IPrintManager spooler = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(), new Class<?>[] { IPrintManager.class }, (proxy, method, args) -> {
            if (method.getName().equals("print")) {
                printed[0] = ReflectionHelpers.getField(args[1], "mDocumentAdapter");
            }
            return null;
        });
        PrintManager printManager = new PrintManager(activity, spooler, 0, 0);
        Context context = new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                return Context.PRINT_SERVICE.equals(name) ? printManager : super.getSystemService(name);
            }
        };
        new PagePrinter().printRange(context, "lines", PrintAttributes.Margins.NO_MARGINS, new ListView(activity), lines, 1, -1);
        return printed[0];
    }

    static PrintDocumentAdapter.LayoutResultCallback layoutAnswer(List<String> answers) {
        return new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                answers.add(info.getPageCount() + " page");
            }

            @Override
            public void onLayoutCancelled() {
                answers.add("cancelled");
            }
        };
    }

    /** The print dialog asks for a layout again at the size of one it cancelled: it gets the page count. */
    @Test
    public void printLayoutAskedAgainAfterACancelledOneIsAnswered() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownLatch measuring = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        TextListAdapter lines = new TextListAdapter(activity, (buffer, line) -> {
            measuring.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        lines.setCount(3);
        PrintDocumentAdapter printed = print(activity, lines);
        List<String> answers = new CopyOnWriteArrayList<>();

        CancellationSignal first = new CancellationSignal();
        printed.onLayout(null, A4, first, layoutAnswer(answers), new Bundle());
        assertTrue(measuring.await(10, TimeUnit.SECONDS));
        first.cancel();
        go.countDown();
        printed.onLayout(A4, A4, new CancellationSignal(), layoutAnswer(answers), new Bundle());
        waitFor(() -> answers.size() == 2);
        assertEquals("[cancelled, 1 page]", answers.toString());
    }

    /** Pages 1 and 3 chosen in the print dialog and drawn: the pages reported written are those two, not 1 to 3. */
    @Test
    public void printedPagesWithAGapAreReportedAsTwoRanges() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextListAdapter lines = new TextListAdapter(activity, (buffer, line) -> {
        });
        lines.setCount(1);
        PrintDocumentAdapter printed = print(activity, lines);
        // onWrite's PDF pages need the platform's native PDF writer; the pages it drew are reported through this step
        SparseIntArray drawn = new SparseIntArray();
        drawn.append(0, 0);
        drawn.append(1, 2);
        Method ranges = printed.getClass().getDeclaredMethod("buildPageRanges", SparseIntArray.class);
        ranges.setAccessible(true);
        assertEquals("[PageRange[0 - 0], PageRange[2 - 2]]", Arrays.toString((PageRange[]) ranges.invoke(printed, drawn)));
    }
}
