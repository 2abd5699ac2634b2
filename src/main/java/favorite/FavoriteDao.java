/*
 * Keeps a user's favorite folders as name/folder rows in one SQLite table and returns them behind
 * two built-in entries for the photo and music folders. A FavoriteDatabase supplies the
 * SQLiteDatabase handle. Every method first asks it whether it is open; if it is not, writes
 * return false and queryItems returns only the built-in entries. Writes go through the platform
 * insert, update and delete helpers, and reads load the whole table with one raw SELECT.
 */
package favorite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;

import app.settings.AppPrefs;

public class FavoriteDao {
    public static final String TABLE_NAME = "TB_FAVORITE_INFO";
    public static final String KEY_ID = "_id";
    public static final String COL_NAME = "COL_NAME";
    public static final String COL_FOLDER = "COL_FOLDER";

    /**
     * Schema that FavoriteDatabase's helper runs when it creates the table or drops and rebuilds
     * it on upgrade; KEY_ID autoincrements, so add never supplies an id.
     */
    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT);", //
            TABLE_NAME, KEY_ID, COL_NAME, COL_FOLDER);

    private SQLiteDatabase database;
    private FavoriteDatabase favoriteDatabase;

    /**
     * a constructor
     *
     * @param favoriteDatabase
     *            the Database
     *
     */
    public FavoriteDao(FavoriteDatabase favoriteDatabase) {
        // The handle is fetched only once, here, so the FavoriteDatabase should already be opened;
        // later open checks test favoriteDatabase, not this cached handle.
        this.favoriteDatabase = favoriteDatabase;
        if (this.favoriteDatabase != null) {
            this.database = this.favoriteDatabase.getDatabase();
        }
    }

    /**
     * a method to delete the FavoriteItem data
     *
     * @return true if the database is open, false otherwise
     */
    public boolean remove(int id) {
        if (favoriteDatabase == null || !favoriteDatabase.isOpen())
            return false;

        // The id is an int, so building the where clause by concatenation cannot inject text; the
        // result is true whenever the database is open, even if no row matched.
        database.delete(TABLE_NAME, KEY_ID + "=" + id, null);
        return true;
    }

    public Vector<FavoriteItem> getItems(int limit, int offset) {
        return queryItems(limit, offset, false);
    }

    public Vector<FavoriteItem> queryItems(int limit, int offset, boolean forceAll) {
        boolean dcim = true;
        boolean music = true;
        if (forceAll) {
            dcim = true;
            music = true;
        } else {
            // Unless forceAll is set, a preference can turn off each built-in entry; both default
            // to on.
            dcim = AppPrefs.getBooleanPrefOr(ImageViewerApp.instance, "pref_fav_use_dcim", true);
            music = AppPrefs.getBooleanPrefOr(ImageViewerApp.instance, "pref_fav_use_muisic", true);
        }

        Vector<FavoriteItem> list = new Vector<FavoriteItem>();
        if (dcim) {
            String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";

            String path = FileUtils2.getPublicDirectoryPath(Environment.DIRECTORY_DCIM, folder);
            // Built-in entries use negative ids, -1 for photos and -2 for music, which
            // autoincremented rows never take, so callers can tell them from stored favorites.
            list.add(new FavoriteItem(-1, ImageViewerApp.getInstance().getString(R.string.photo), path));
        }
        if (music) {
            String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";
            String path = FileUtils2.getPublicDirectoryPath(Environment.DIRECTORY_MUSIC, folder);
            list.add(new FavoriteItem(-2, ImageViewerApp.getInstance().getString(R.string.search_type_music), path));
        }

        // The built-in entries come first and are returned even when the database is closed.
        if (favoriteDatabase == null || !favoriteDatabase.isOpen())
            return list;

        Cursor cursor = null;
        FavoriteItem item = null;
        int id = 0;
        String _name;
        String _folder;
        String query = String.format("SELECT * FROM %s  ", TABLE_NAME);
        cursor = database.rawQuery(query, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                    _folder = cursor.getString(cursor.getColumnIndex(COL_FOLDER));
                    _name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    item = new FavoriteItem(id, _name, _folder);
                    list.add(item);
                }
            } catch (Exception e) {
                // A failure mid-read is logged, the cursor is still closed, and the rows read so
                // far are returned.
                AppLog.logThrowable(e);
            } finally {
                cursor.close();
            }
        }

        return list;
    }

    public boolean add(String name, String folder) {
        if (favoriteDatabase == null || !favoriteDatabase.isOpen())
            return false;

        ContentValues values = new ContentValues();
        values.put(COL_NAME, name);
        values.put(COL_FOLDER, folder);

        long id = database.insert(TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be inserted.
        return id >= 0;
    }

    public boolean update(int id, String name, String folder) {
        if (favoriteDatabase == null || !favoriteDatabase.isOpen())
            return false;

        ContentValues values = new ContentValues();
        values.put(COL_NAME, name);
        values.put(COL_FOLDER, folder);
        int resultId = database.update(TABLE_NAME, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });
        // update reports how many rows changed, so an unknown id yields false.
        return (resultId > 0);
    }

}
