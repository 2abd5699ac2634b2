package org.test.flashtest.util.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.ListView;

import app.otg.OtgFileUtils;
import app.settings.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.ScrollMainJobTest;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageJobTest;

import streaming.StreamServer;

/** Job 62 (and 3): a USB drive the app can't read is granted through the document tree picker, then browsed. */
@RunWith(RobolectricTestRunner.class)
public class OtgGrantJobTest {

    public static final String AUTHORITY = "org.test.usbdrive";

    /**
     * The drive's documents, served as the system's documents provider answers them: ids "<root>"
     * and "<root>/<name>", queries of a document or its children, create and delete calls.
     */
    public static class UsbDrive extends ContentProvider {
        public static File base;
        public static String rootId;
        private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

        /** Serves the folder as the tree of the root id. */
        public static void attach(File folder, String root) {
            base = folder;
            rootId = root;
            Robolectric.setupContentProvider(UsbDrive.class, AUTHORITY);
        }

        public static Uri tree() {
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, rootId);
        }

        private static File file(String id) {
            return id.equals(rootId) ? base : new File(base, id.substring(rootId.length() + 1));
        }

        private static void row(MatrixCursor c, String id) {
            File f = file(id);
            List<Object> values = Arrays.asList(id, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain", f.getName(),
                    Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE,
                    f.length(), f.lastModified());
            MatrixCursor.RowBuilder row = c.newRow();
            for (String name : c.getColumnNames()) row.add(values.get(Arrays.asList(COLUMNS).indexOf(name)));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
            String id = DocumentsContract.getDocumentId(uri);
            if (uri.getPath().endsWith("/children")) {
                for (String name : file(id).list()) row(c, rootId + "/" + name);
            } else if (file(id).exists()) {
                row(c, id);
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            File f = file(DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            if (method.equals("android:createDocument")) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                try {
                    new File(f, name).createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, rootId + "/" + name));
            } else if (method.equals("android:deleteDocument")) {
                f.delete();
            }
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
        UsbDrive.attach(RuntimeEnvironment.getTempDirectory().create("usb1").toFile(), "root");
        OtgFileUtils.treeUri = "";
    }

    @After
    public void tearDown() {
        // The granted tree and the drive stay in static state the next test's process won't have.
        OtgFileUtils.treeUri = "";
        StartPageJobTest.dropVolumes();
    }

    static void pickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        StartPageJobTest.waitFor(() -> true);
    }

    @Test
    public void unreadableUsbDriveFromTheStorageListIsGrantedThroughTheTreePicker() throws Exception {
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("usb1", new File("/storage/usb1"), "USB drive",
                UserHandle.getUserHandleForUid(Process.myUid()), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).build());
        StartPageActivity page = StartPageJobTest.startPage();

        StartPageJobTest.tap(page.findViewById(R.id.dropdownIv));
        ListView storages = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        pickRow(storages, storages.getAdapter().getCount() - 1); // other OTG drives
        ListView drives = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        pickRow(drives, 0);
        Intent grant = shadowOf(page).getNextStartedActivity();
        assertEquals(OTGFileActivity.class.getName(), grant.getComponent().getClassName());

        OTGFileActivity screen = Robolectric.buildActivity(OTGFileActivity.class, grant).setup().get();
        screen.findViewById(R.id.okBtn).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(UsbDrive.tree()));

        assertEquals(UsbDrive.tree().toString(), AppPrefs.getStringPrefOr(screen, "otg_doc_tree_uri", ""));
        assertEquals(0, UsbDrive.base.list().length); // the write probe was made and removed
        assertTrue(screen.isFinishing());

        // Granted: the drive now opens in the browser, listed through the tree.
        new FileOutputStream(new File(UsbDrive.base, "a.txt")).close();
        StartPageJobTest.tap(page.findViewById(R.id.dropdownIv));
        storages = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        pickRow(storages, storages.getAdapter().getCount() - 1);
        drives = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        pickRow(drives, 0);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals("/storage/usb1", open.getStringExtra("browserroot"));
        FileBrowserActivity browser = ScrollMainJobTest.browser(open);
        assertEquals(Arrays.asList("a.txt"), ScrollMainJobTest.names(browser));
    }

    private static String get(StreamServer server, String range) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(server.getUrl()).openConnection();
        http.setRequestProperty("Range", range);
        http.setReadTimeout(5000);
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The player's server for a drive's file: a range it can't read gets the whole file, later ones still answered. */
    @Test
    public void streamServerAnswersTheFileTailAndOutlivesAnUnreadableRange() throws Exception {
        File song = new File(UsbDrive.base, "song.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write("0123456789".getBytes("UTF-8"));
        }
        StreamServer server = new StreamServer(UsbDrive.base, song);
        try {
            assertEquals("0123456789", get(server, "bytes=0-1,5-6"));
            assertEquals("789", get(server, "bytes=-3"));
        } finally {
            server.stop();
        }
    }
}
