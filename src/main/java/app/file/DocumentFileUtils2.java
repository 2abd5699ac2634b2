/*
 * Finds one named child inside a Storage Access Framework tree directory and wraps it as a
 * DocumentFile. findChildEntry gets the directory's document ID, builds the children URI from it,
 * queries the content resolver by display name and builds the matching child's URI.
 * findDocumentFile then passes that URI to the androidx tree-backed DocumentFile constructor.
 * Every DocumentsContract method is reached through reflection, and its failures are logged rather
 * than thrown.
 */
package app.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract.Document;

import androidx.documentfile.provider.DocumentFile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.test.flashtest.util.AppLog;

public abstract class DocumentFileUtils2 {

    /**
     * Calls the static DocumentsContract.buildChildDocumentsUriUsingTree reflectively, hence the
     * null receiver. Returns null if the lookup or the invocation fails.
     */
    public static Uri buildChildDocumentsUri(Uri fileUri, String docId) {
        Uri docUri = null;
        try {
            final String contractName = "android.provider.DocumentsContract";
            Class<?> documentContractCls = Class.forName(contractName);
            Method withAppendMethod = documentContractCls.getMethod("buildChildDocumentsUriUsingTree", Uri.class, String.class);
            withAppendMethod.setAccessible(true);

            docUri = (Uri) withAppendMethod.invoke(null, fileUri, docId);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return docUri;
    }

    /**
     * Same reflective pattern for buildDocumentUriUsingTree, giving the URI of one document under
     * the tree that fileUri names. Returns null on failure.
     */
    public static Uri buildDocumentUri(Uri fileUri, String docId) {
        Uri docUri = null;
        try {
            final String contractName = "android.provider.DocumentsContract";
            Class<?> documentContractCls = Class.forName(contractName);
            Method withAppendMethod = documentContractCls.getMethod("buildDocumentUriUsingTree", Uri.class, String.class);
            withAppendMethod.setAccessible(true);

            docUri = (Uri) withAppendMethod.invoke(null, fileUri, docId);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return docUri;
    }

    /**
     * Returns null when no child matches. Reflection errors propagate as the declared checked
     * exceptions. The constructor is reached with setAccessible and given null as its first,
     * DocumentFile, argument.
     */
    public static DocumentFile findDocumentFile(Context context, Uri dirUri, String targetFileName) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        ChildEntry targetNode = findChildEntry(context, dirUri, targetFileName);
        if (targetNode != null) {
            Class<?> treeDocumentFileClass = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
            Constructor<?> constructor = treeDocumentFileClass.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            constructor.setAccessible(true);
            return (DocumentFile) constructor.newInstance(null, context, targetNode.uri);
        }
        return null;
    }

    /**
     * Starts at an empty string, so a reflective failure returns "" instead of null, and
     * findChildEntry passes that value on unchanged.
     */
    public static String queryDocumentId(Uri uri) {
        String docId = "";
        try {
            final String contractName = "android.provider.DocumentsContract";
            Class<?> documentContractCls = Class.forName(contractName);
            Method withAppendMethod = documentContractCls.getMethod("getDocumentId", Uri.class);
            withAppendMethod.setAccessible(true);

            docId = (String) withAppendMethod.invoke(null, uri);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return docId;
    }

    /**
     * Only checked exceptions from close are logged and swallowed; runtime exceptions are rethrown
     * as they are.
     */
    private static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
                AppLog.logThrowable(ignored);
            }
        }
    }

    public static ChildEntry findChildEntry(Context context, Uri dirUri, String targetFileName) {
        ContentResolver resolver = context.getContentResolver();

        String docId = queryDocumentId(dirUri);

        Uri childrenUri = buildChildDocumentsUri(dirUri, docId);
        Cursor cursor = null;
        try {
            // The loop below rechecks each name with equals, so if the provider returns rows the
            // selection did not filter, only an exact match is still used.
            cursor = resolver.query(childrenUri, new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE}, Document.COLUMN_DISPLAY_NAME + "=?", new String[]{targetFileName}, null);
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME));
                if (targetFileName.equals(name)) {
                    String nodeDocId = cursor.getString(cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
                    long lastModified = cursor.getLong(cursor.getColumnIndex(Document.COLUMN_LAST_MODIFIED));
                    String mimeType = cursor.getString(cursor.getColumnIndex(Document.COLUMN_MIME_TYPE));
                    long size = cursor.getLong(cursor.getColumnIndex(Document.COLUMN_SIZE));
                    // Built from the tree URI plus the child's document ID, so the child is
                    // addressed within the same tree.
                    Uri nodeUri = buildDocumentUri(dirUri, nodeDocId);
                    return new ChildEntry(name, lastModified, mimeType, size, nodeUri);
                }
            }
        } catch (Exception e) {
            // Any failure, including a null cursor reaching moveToNext, is logged and the method
            // returns null.
            AppLog.logThrowable(e);
        } finally {
            // Also runs after the early return inside the loop, so the cursor is closed on every
            // path.
            closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Holds one matched child's metadata; in this document only uri is read, by findDocumentFile.
     */
    static class ChildEntry {
        String name;
        long lastModified;
        String mimeType;
        long size;

        Uri uri;

        public ChildEntry(String name, long lastModified, String mimeType, long size, Uri uri) {
            this.name = name;
            this.lastModified = lastModified;
            this.mimeType = mimeType;
            this.size = size;
            this.uri = uri;
        }
    }
}
