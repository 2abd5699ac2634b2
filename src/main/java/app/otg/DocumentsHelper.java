/*
 * Static helpers over the Storage Access Framework that turn a tree URI and a document id into
 * child-listing and document URIs, query a provider's document columns, and answer permission,
 * existence, size and listing questions. The DocumentsContract tree and delete calls are reached
 * through reflection, so an absent method or any thrown exception is logged and becomes null, an
 * empty id or a default value instead of propagating. Listing and lookup share one path:
 * getDocumentId on the tree URI, then buildChildDocumentsUri for the query, then buildDocumentUri
 * for each row. Every cursor is closed in a finally block through closeQuietly.
 */
package app.otg;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.test.flashtest.util.AppLog;

public abstract class DocumentsHelper {


    /**
     * Looks up buildChildDocumentsUriUsingTree by name at run time and invokes it statically with
     * a null receiver. Any failure is logged and yields null, and callers pass that result
     * straight into a query.
     */
    public static Uri buildChildDocumentsUri(Uri parentUri, String docId) {
        Uri result = null;
        try {
            Class<?> cls = Class.forName("android.provider.DocumentsContract");
            Method buildChildDocumentsUriMethod = cls.getMethod("buildChildDocumentsUriUsingTree", Uri.class, String.class);
            buildChildDocumentsUriMethod.setAccessible(true);
            result = (Uri)buildChildDocumentsUriMethod.invoke(null, parentUri, docId);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return result;
    }

    /**
     * Uses the same reflective pattern for buildDocumentUriUsingTree, giving the URI of one
     * document under the tree, or null on any failure.
     */
    public static Uri buildDocumentUri(Uri parentUri, String docId) {
        Uri result = null;
        try {
            Class<?> cls = Class.forName("android.provider.DocumentsContract");
            Method buildDocumentUriMethod = cls.getMethod("buildDocumentUriUsingTree", Uri.class, String.class);
            buildDocumentUriMethod.setAccessible(true);
            result = (Uri)buildDocumentUriMethod.invoke(null, parentUri, docId);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return result;
    }

    /**
     * Requires the caller or this app to hold read URI permission. With checkContent set, the
     * document must also report a non-empty MIME type, which costs one provider query and gives
     * false when that query fails.
     */
    public static boolean canReadUri(Context context, Uri uri, boolean checkContent) {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (checkContent) {
            return !TextUtils.isEmpty(getMimeType(context, uri));
        }
        return true;
    }

    /**
     * Write access is decided in order. Missing write permission or an empty MIME type gives
     * false; otherwise any one of the delete flag, the create flag on a directory, or the write
     * flag is enough. Example: with flags holding only FLAG_DIR_SUPPORTS_CREATE, a directory
     * returns true and a plain file returns false.
     */
    public static boolean canWriteUri(Context context, Uri uri) {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // These are two separate single-column queries. A missing or null flags value reads as 0,
        // which fails every flag test below.
        final String mimeType = getMimeType(context, uri);
        final int flags = queryInt(context, uri, DocumentsContract.Document.COLUMN_FLAGS, 0);

        if (TextUtils.isEmpty(mimeType)) {
            return false;
        } else if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        } else if (Document.MIME_TYPE_DIR.equals(mimeType)
                && (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
            return true;
        } else if (!TextUtils.isEmpty(mimeType)
                && (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runtime exceptions from close are rethrown unchanged, and only checked ones are logged and
     * swallowed.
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

    /**
     * Returns the Boolean from DocumentsContract.deleteDocument, or null when lookup or invocation
     * throws, so callers must tell null apart from FALSE.
     */
    public static Boolean deleteDocument(ContentResolver contentResolver, Uri fileUri) {
        Boolean result = null;
        try {
            Class<?> cls = Class.forName("android.provider.DocumentsContract");
            Method deleteDocumentMethod = cls.getMethod("deleteDocument", ContentResolver.class, Uri.class);
            deleteDocumentMethod.setAccessible(true);
            result = (Boolean) deleteDocumentMethod.invoke(null, contentResolver, fileUri);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return result;
    }

    /**
     * A document exists when a query projecting only its id returns at least one row. Any
     * exception is logged and counts as not existing.
     */
    public static boolean documentExists(ContentResolver contentResolver, Uri uri) {
        Cursor c = null;
        try {
            c = contentResolver.query(uri, new String[] {
                    Document.COLUMN_DOCUMENT_ID
            }, null, null, null);
            return (c.getCount() > 0);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            closeQuietly(c);
        }
        return false;
    }

    /**
     * Holds one row of a child-documents query plus the document URI built for it; isDirectory is
     * derived from the MIME type.
     */
    public static class DocumentInfo {
        public String displayName;
        public long lastModified;
        public String mimeType;
        public long size;
        public String documentId;
        public Uri uri;
        public int flags;
        public boolean isDirectory = false;

        public DocumentInfo(String displayName, long lastModified, String mimeType,
                            long size, String documentId, Uri uri, int flags) {
            this.displayName = displayName;
            this.lastModified = lastModified;
            this.mimeType = mimeType;
            this.size = size;
            this.documentId = documentId;
            this.uri = uri;
            this.flags = flags;
            // Only the exact directory MIME type marks a directory, so a null mimeType leaves
            // isDirectory false.
            if (Document.MIME_TYPE_DIR.equals(mimeType)) {
                isDirectory = true;
            }
        }
    }

    /**
     * Queries the children of parentUri with a display-name selection and returns the first row
     * whose name is exactly equal. It returns null when no row matches or the query throws. The
     * selection is passed to the provider, but the equals check below decides the match.
     */
    public static DocumentInfo findDocumentInfo(Context context, Uri parentUri, String displayName) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri childrenUri = buildChildDocumentsUri(parentUri, getDocumentId(parentUri));
        Cursor c = null;
        DocumentInfo docInfo = null;
        String strWhere = Document.COLUMN_DISPLAY_NAME + "=?";
        try {
            c = contentResolver.query(childrenUri, null, strWhere, new String[] {
                    displayName
            }, null);
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                if (displayName.equals(name)) {
                    String documentId = c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
                    long lastModified = c.getLong(c.getColumnIndex(Document.COLUMN_LAST_MODIFIED));
                    String mimeType = c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE));
                    long size = c.getLong(c.getColumnIndex(Document.COLUMN_SIZE));
                    int flags = c.getInt(c.getColumnIndex(Document.COLUMN_FLAGS));
                    // Built from parentUri, so the child URI shares that tree's authority and
                    // root.
                    Uri uri = buildDocumentUri(parentUri, documentId);
                    docInfo = new DocumentInfo(name, lastModified, mimeType, size, documentId, uri, flags);
                    break;
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            closeQuietly(c);
        }
        return docInfo;
    }


    // Creates the non-public TreeDocumentFile for the found child through reflection.
    public static DocumentFile findDocumentFile(Context context, Uri parentUri, String displayName) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Returns null when no child has that name. Otherwise it constructs the tree document
        // through its declared constructor with a null parent DocumentFile. Reflection exceptions
        // here reach the caller, unlike in the other helpers.
        DocumentFile result = null;
        DocumentInfo docInfo = findDocumentInfo(context, parentUri, displayName);
        if (docInfo != null) {
            Class<?> cls = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
            Constructor<?> cons = cls.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            cons.setAccessible(true);
            result = (DocumentFile)cons.newInstance(null, context, docInfo.uri);
        }
        return result;
    }

    /**
     * On failure this returns the empty string rather than null, and the listing methods feed that
     * value into buildChildDocumentsUri.
     */
    public static String getDocumentId(Uri rootUri) {
        String result = "";
        try {
            Class<?> cls = Class.forName("android.provider.DocumentsContract");
            Method getDocumentIdMethod = cls.getMethod("getDocumentId", Uri.class);
            getDocumentIdMethod.setAccessible(true);
            result = (String)getDocumentIdMethod.invoke(null, rootUri);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return result;
    }

    /**
     * Gives null when the document has no MIME type or cannot be queried, and canReadUri and
     * canWriteUri treat that as no access.
     */
    private static String getMimeType(Context context, Uri uri) {
        return queryString(context, uri, Document.COLUMN_MIME_TYPE, null);
    }

    /**
     * A result of 0 stands for both an unknown size and a truly empty document.
     */
    public static long getDocumentSize(Context context, Uri uri) {
        return queryLong(context, uri, Document.COLUMN_SIZE, 0L);
    }

    /**
     * Returns every child row as a DocumentInfo. If a failure happens part-way, the rows already
     * read are kept, so the array can be partial. When nothing could be read, it is empty rather
     * than null.
     */
    public static DocumentInfo[] listDocuments(Context context, Uri rootUri) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri childrenUri = buildChildDocumentsUri(rootUri, getDocumentId(rootUri));
        Cursor c = null;
        ArrayList<DocumentInfo> docList = new ArrayList<>();
        try {
            c = contentResolver.query(childrenUri, null, null, null, null);
            while (c.moveToNext()) {
                String documentId = c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
                String name = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                long lastModified = c.getLong(c.getColumnIndex(Document.COLUMN_LAST_MODIFIED));
                String mimeType = c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE));
                long size = c.getLong(c.getColumnIndex(Document.COLUMN_SIZE));
                int flags = c.getInt(c.getColumnIndex(Document.COLUMN_FLAGS));
                Uri uri = buildDocumentUri(rootUri, documentId);
                DocumentInfo docInfo = new DocumentInfo(name, lastModified, mimeType, size, documentId, uri, flags);
                docList.add(docInfo);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            closeQuietly(c);
        }
        DocumentInfo[] result = new DocumentInfo[docList.size()];
        docList.toArray(result);
        return result;
    }

    /**
     * Counts children by querying every column and reading the cursor's row count. A result of 0
     * also covers a failed query.
     */
    public static int getChildCount(Context context, Uri rootUri) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri childrenUri = buildChildDocumentsUri(rootUri, getDocumentId(rootUri));
        Cursor c = null;
        try {
            c = contentResolver.query(childrenUri, null, null, null, null);
            return c.getCount();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            closeQuietly(c);
        }
        return 0;
    }

    /**
     * Reads the value as a long and narrows it, so only the low 32 bits remain; the document flag
     * bits fit within that range.
     */
    private static int queryInt(
            Context context, Uri uri, String columnName, int defaultValue) {
        return (int) queryLong(context, uri, columnName, defaultValue);
    }

    /**
     * Reads one column from the first row. No row, a SQL NULL or any exception gives defaultValue.
     * The finally block closes the cursor on every path, including the early returns.
     */
    private static long queryLong(
            Context context, Uri uri, String columnName, long defaultValue) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = contentResolver.query(uri, new String[] {
                    columnName
            }, null, null, null);
            if (!c.moveToFirst() || c.isNull(0)) {
                return defaultValue;
            } else {
                return c.getLong(0);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return defaultValue;
        } finally {
            closeQuietly(c);
        }
    }

    /**
     * Follows the same rules as queryLong but reads the column as a string.
     */
    private static String queryString(
            Context context, Uri uri, String columnName, String defaultValue) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = contentResolver.query(uri, new String[] {
                    columnName
            }, null, null, null);
            if (!c.moveToFirst() || c.isNull(0)) {
                return defaultValue;
            } else {
                return c.getString(0);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return defaultValue;
        } finally {
            closeQuietly(c);
        }
    }
}
