/*
 * Owns the single SQLiteOpenHelper and writable database that BookmarkDao and HistoryDao share.
 * open() creates both lazily and returns this on success, or null on any failure after resetting
 * the fields so that isReady() stays false. Callers must open it before building DAOs, since the
 * DAOs read getDatabase() when constructed.
 */
package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager {

    private final String DB_NAME = "TextViewer.db";
    private final int DB_VERSION = 2;
    private Context context = null;
    private OpenHelper helper = null;
    private SQLiteDatabase database = null;

    public DbManager(Context context) {
        this.context = context;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Ready means a helper exists and its database is non-null and open.
     */
    public boolean isReady() {
        if (helper == null)
            return false;

        if (database == null)
            return false;

        if (!database.isOpen()) {
            return false;
        }

        return true;
    }

    public DbManager open() {
        if (context == null)
            return null;

        try {
            // Repeated calls reuse the open database instead of creating another helper.
            if (isReady())
                return this;

            helper = new OpenHelper(context);
            database = helper.getWritableDatabase();
            if (database == null) {
                helper = null;
                return null;
            }

            if (!database.isOpen()) {
                helper = null;
                database = null;
                return null;
            }
        } catch (Exception e) {
            helper = null;
            database = null;
            return null;
        }

        return this;
    }

    // OpenHelper class
    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(BookmarkDao.CREATE_TABLE_SQL);
            db.execSQL(HistoryDao.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables and recreates them, so all bookmark and history
            // rows are lost.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", BookmarkDao.TABLE_NAME));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", HistoryDao.TABLE_NAME));
            onCreate(db);
        }
    }
}
