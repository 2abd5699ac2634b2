package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;

import tasks.Ui;

/** Previewing an archive from the browser's file menu: its entries listed, a checked one unpacked alone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ArchivePreviewJobTest {
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void zipEntriesListedAndTheCheckedOneExtracted() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "arc");
        File src = new File(dir, "src");
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes());
        Files.write(new File(src, "b.txt").toPath(), "beta".getBytes());
        Files.write(new File(src, "sub/c.txt").toPath(), "gamma".getBytes());
        ZipParameters p = new ZipParameters();
        p.setIncludeRootFolder(false);
        new ZipFile(new File(dir, "box.zip")).addFolder(src, p);
        BrowserAt browser = new BrowserAt(dir);

        browser.fileMenu("box.zip", R.string.popup_menitem_see_content_zip);
        SevenZipPreviewDialog preview = (SevenZipPreviewDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) preview.findViewById(R.id.listview);
        Ui.until("entries listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        List<String> shown = names(list);
        assertTrue(shown.toString(), shown.contains("a.txt") && shown.contains("b.txt") && shown.contains("sub"));

        list.getAdapter().getView(shown.indexOf("b.txt"), null, list).findViewById(R.id.file_selchk).performClick();
        preview.findViewById(R.id.okBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File out = new File(Environment.getExternalStorageDirectory(), "Temp");
        Ui.until("entry extracted", () -> new File(out, "b.txt").length() == 4);
        assertEquals("beta", new String(Files.readAllBytes(new File(out, "b.txt").toPath())));
        assertFalse(new File(out, "a.txt").exists());
    }

    /** Opens the archive's "docs" folder in the preview, checks b.txt, extracts; returns what came out. */
    private static File extractDocsB(android.app.Dialog preview) throws Exception {
        ListView list = (ListView) preview.findViewById(R.id.listview);
        Ui.until("root listed", () -> list.getAdapter() != null && names(list).equals(java.util.Arrays.asList("docs")));
        list.performItemClick(null, 0, 0);
        Ui.until("folder listed", () -> names(list).contains("b.txt"));
        list.getAdapter().getView(names(list).indexOf("b.txt"), null, list).findViewById(R.id.file_selchk).performClick();
        preview.findViewById(R.id.okBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return new File(Environment.getExternalStorageDirectory(), "Temp/docs");
    }

    @Test
    public void alzPreviewListsItsFoldersAndExtractsTheCheckedFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "arc");
        dir.mkdirs();
        try (java.io.InputStream in = getClass().getResourceAsStream("/archive/docs.alz")) {
            Files.copy(in, new File(dir, "docs.alz").toPath());
        }
        BrowserAt browser = new BrowserAt(dir);
        browser.fileMenu("docs.alz", R.string.popup_menitem_see_content_zip);
        assertEquals(AlzPreviewDialog.class, ShadowDialog.getLatestDialog().getClass());

        File out = extractDocsB(ShadowDialog.getLatestDialog());
        Ui.until("entry extracted", () -> new File(out, "b.txt").length() == 24);
        assertFalse(new File(out, "a.txt").exists());
    }

    /** A zip split into .z01/.zip parts is previewed through zip4j. */
    @Test
    public void splitZipPreviewReadsAllItsParts() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "arc");
        File src = new File(dir, "docs");
        src.mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes());
        byte[] big = new byte[100000];
        new java.util.Random(2).nextBytes(big);
        Files.write(new File(src, "b.txt").toPath(), big);
        new ZipFile(new File(dir, "docs.zip")).createZipFileFromFolder(src, new ZipParameters(), true, 65536);
        for (File f : new File[] { new File(src, "a.txt"), new File(src, "b.txt"), src }) {
            f.delete();
        }
        BrowserAt browser = new BrowserAt(dir);
        browser.fileMenu("docs.zip", R.string.popup_menitem_see_content_zip);
        assertEquals(Zip4jPreviewDialog.class, ShadowDialog.getLatestDialog().getClass());

        File out = extractDocsB(ShadowDialog.getLatestDialog());
        Ui.until("entry extracted", () -> new File(out, "b.txt").length() == big.length);
        assertTrue(java.util.Arrays.equals(big, Files.readAllBytes(new File(out, "b.txt").toPath())));
    }
}
