package app.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Listing a USB drive granted through a SAF document tree. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsHelperTest {

    private static final String AUTHORITY = "org.test.otgdrive";

    /** A drive with the folder "root" holding a.txt (5 bytes) and the folder "pics". */
    public static class Drive extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] cols = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
            MatrixCursor c = new MatrixCursor(cols);
            String path = uri.getPath();
            if (path.endsWith("/children")) {
                c.addRow(new Object[]{"root/a.txt", "a.txt", 1000L, "text/plain", 5L, Document.FLAG_SUPPORTS_WRITE});
                c.addRow(new Object[]{"root/pics", "pics", 2000L, Document.MIME_TYPE_DIR, 0L, Document.FLAG_DIR_SUPPORTS_CREATE});
            } else if (path.endsWith("root%2Fa.txt") || path.endsWith("root/a.txt")) {
                c.addRow(new Object[]{"root/a.txt", "a.txt", 1000L, "text/plain", 5L, Document.FLAG_SUPPORTS_WRITE});
            }
            if (projection == null) {
                return c;
            }
            MatrixCursor projected = new MatrixCursor(projection);
            while (c.moveToNext()) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = c.getString(c.getColumnIndex(projection[i]));
                }
                projected.addRow(row);
            }
            c.close();
            return projected;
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

    @Test
    public void listsTheTreeAndReadsADocument() {
        Robolectric.setupContentProvider(Drive.class, AUTHORITY);
        Context ctx = RuntimeEnvironment.getApplication();
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");

        DocumentsHelper.DocumentInfo[] docs = DocumentsHelper.listDocuments(ctx, tree);
        assertEquals(2, docs.length);
        assertEquals("a.txt", docs[0].displayName);
        assertTrue(docs[1].isDirectory);
        Uri file = docs[0].uri;
        assertEquals("root/a.txt", DocumentsContract.getDocumentId(file));

        assertEquals(5L, DocumentsHelper.getDocumentSize(ctx, file));
        assertTrue(DocumentsHelper.documentExists(ctx.getContentResolver(), file));
        assertFalse(DocumentsHelper.documentExists(ctx.getContentResolver(),
                DocumentsContract.buildDocumentUriUsingTree(tree, "root/gone.txt")));
        assertEquals(2, DocumentsHelper.getChildCount(ctx, tree));
    }
}
