package media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.test.flashtest.util.AppLog;

/**
 * Turns the URIs other apps hand in (file://, content:// of MediaStore and of the document
 * providers) into file system paths, and reads a content URI's columns.
 */
public abstract class UriUtils {

    /**
     * The document id of a document URI, or the tree id of a tree URI ("primary:Download").
     */
    public static String getDocumentId(Uri uri) {
        try {
            return DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return DocumentsContract.getTreeDocumentId(uri);
        }
    }

    /**
     * The file behind uri, or null when it has none the app can name.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                return getDocumentPath(context, uri);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return queryDataColumn(context, uri, null, null);
    }

    /**
     * "primary:DCIM/a.jpg" from the external storage provider is the primary storage's
     * "DCIM/a.jpg", "1234-ABCD:a.txt" is "/storage/1234-ABCD/a.txt"; "raw:/path" from the
     * downloads provider is "/path"; "image:42" from the media provider is MediaStore row 42.
     */
    private static String getDocumentPath(Context context, Uri uri) {
        String authority = uri.getAuthority();
        String id = DocumentsContract.getDocumentId(uri);
        if ("com.android.externalstorage.documents".equals(authority)) {
            int colon = id.indexOf(':');
            String volume = colon >= 0 ? id.substring(0, colon) : id;
            String rest = colon >= 0 ? id.substring(colon + 1) : "";
            File root = "primary".equalsIgnoreCase(volume)
                    ? Environment.getExternalStorageDirectory() : new File("/storage", volume);
            return rest.length() > 0 ? new File(root, rest).getAbsolutePath() : root.getAbsolutePath();
        }
        if ("com.android.providers.downloads.documents".equals(authority)) {
            if (id.startsWith("raw:")) {
                return id.substring(4);
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                return queryDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if ("com.android.providers.media.documents".equals(authority)) {
            String[] split = id.split(":");
            Uri contentUri;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Files.getContentUri("external");
            }
            return queryDataColumn(context, contentUri, "_id=?", new String[]{split[split.length - 1]});
        }
        return queryDataColumn(context, uri, null, null);
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    return TextUtils.isEmpty(path) ? null : path;
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // The same lookup under the other names its callers use.

    public static String getFilePath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getRealPath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    /**
     * The first row of the query as column name to value (Long, Double, String or byte[]);
     * empty when the provider returns nothing.
     */
    public static Map<String, Object> queryMetadata(Context context, Uri uri, String selection, String[] selectionArgs) {
        Map<String, Object> values = new HashMap<String, Object>();
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        if (cursor == null) {
            return values;
        }
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    Object value;
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            value = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            value = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            value = cursor.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            value = cursor.getBlob(i);
                            break;
                        default:
                            value = null;
                            break;
                    }
                    values.put(cursor.getColumnName(i), value);
                }
            }
        } finally {
            cursor.close();
        }
        return values;
    }
}
