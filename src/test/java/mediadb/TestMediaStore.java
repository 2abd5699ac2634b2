package mediadb;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test helper: the media library as the "media" content provider (Robolectric's FakeMediaProvider
 * fails on the media scanner URI and has no scan_file call), one SQLite table of files with the
 * MediaStore columns the app reads. The images, audio and video URIs see their media type
 * only; the "scan_file" call (what MediaScannerConnection and MediaStore.scanFile send) adds or
 * refreshes a file's row, or drops it when the file is gone.
 */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    public static TestMediaStore install() {
        return Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key autoincrement, _data text unique,"
                + " _display_name text, title text, _size integer, date_added integer, date_modified integer,"
                + " datetaken integer, media_type integer default 0, format integer default 12288, mime_type text,"
                + " bucket_display_name text, bucket_id text, orientation integer default 0, parent integer default 0)");
        return true;
    }

    /** A file on disk as the scanner would record it; album (bucket) and date taken as given. */
    public long add(File file, String bucket, long dateTaken) {
        ContentValues v = describe(file);
        v.put("bucket_display_name", bucket);
        v.put("datetaken", dateTaken);
        return db.insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean has(String path) {
        Cursor c = db.rawQuery("select _id from files where _data = ?", new String[]{path});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** The row the scanner makes of a file: name, size, times, type and its folder's row. */
    private ContentValues describe(File file) {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        int type = 0;
        String mime = "application/octet-stream";
        if (ext.matches("jpe?g|png|gif|bmp")) {
            type = 1;
            mime = "image/" + (ext.startsWith("jp") ? "jpeg" : ext);
        } else if (ext.matches("mp3|ogg|m4a|wav")) {
            type = 2;
            mime = "audio/" + ext;
        } else if (ext.matches("mp4|3gp|mkv|avi")) {
            type = 3;
            mime = "video/" + ext;
        }
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", name);
        v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put("_size", file.length());
        v.put("date_added", file.lastModified() / 1000);
        v.put("date_modified", file.lastModified() / 1000);
        v.put("media_type", type);
        v.put("mime_type", mime);
        v.put("bucket_display_name", file.getParentFile().getName());
        v.put("parent", folderRow(file.getParentFile()));
        return v;
    }

    /** A folder's own row (format 12289, no media type), made on first use. */
    private long folderRow(File folder) {
        Cursor c = db.rawQuery("select _id from files where _data = ?", new String[]{folder.getAbsolutePath()});
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("_data", folder.getAbsolutePath());
        v.put("_display_name", folder.getName());
        v.put("format", 12289);
        return db.insert("files", null, v);
    }

    /** The media type a URI is limited to: 1 images, 2 audio, 3 video, -1 every file. */
    private static int typeOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() >= 2) {
            switch (s.get(1)) {
                case "images": return 1;
                case "audio": return 2;
                case "video": return 3;
            }
        }
        return -1;
    }

    private static boolean known(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() >= 2 && (s.get(1).equals("file") || typeOf(uri) > 0);
    }

    /** The rows a URI stands for: its media type, and its row when it ends in an id. */
    private static String scope(Uri uri) {
        String w = "1";
        int type = typeOf(uri);
        if (type > 0) w += " and media_type = " + type;
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) w += " and _id = " + last;
        return w;
    }

    private static String where(Uri uri, String selection) {
        return selection != null && !selection.trim().isEmpty() ? "(" + scope(uri) + ") and (" + selection + ")" : scope(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // No volume is being scanned.
        if ("media_scanner".equals(uri.getLastPathSegment())) return new MatrixCursor(new String[]{"volume"});
        if (!known(uri)) return null;
        // The selection goes in as the app wrote it, inside "WHERE (...)", as the media provider
        // puts it (so a selection may close it to add a GROUP BY).
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        qb.appendWhere(scope(uri));
        return qb.query(db, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        int type = typeOf(uri);
        if (type > 0) v.put("media_type", type);
        long id = db.insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return known(uri) ? db.delete("files", where(uri, selection), args) : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return known(uri) ? db.update("files", values, where(uri, selection), args) : 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("scan_file".equals(method) && arg != null) {
            File f = new File(arg);
            Uri files = Uri.parse("content://media/external/file");
            if (f.isFile()) {
                long id = db.insertWithOnConflict("files", null, describe(f), SQLiteDatabase.CONFLICT_REPLACE);
                result.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(files, id));
            } else {
                db.delete("files", "_data = ?", new String[]{arg});
            }
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
