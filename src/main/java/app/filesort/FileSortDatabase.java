/*
 * Wraps an SQLiteOpenHelper that creates or opens the FileSort.db file and hands out the resulting
 * SQLiteDatabase. open() must be called, and its non-null result checked, before getDatabase()
 * returns anything usable. isOpen() is true only while both the helper and an open database are
 * held. close() clears both to null, so a later open() starts from scratch.
 */
package app.filesort;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.test.flashtest.util.AppLog;

public class FileSortDatabase {

    private final String dbName = "FileSort.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which drops the table and
     * recreates it empty, discarding every stored folder setting.
     */
    private final int version = 1;
    private DatabaseHelper helper = null;
    private SQLiteDatabase database = null;
    private Context context;

    public FileSortDatabase(Context context) {
        this.context = context;
    }

    /** DB를 생성과 업그레이드를 관리 */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, dbName, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(FileSortDao.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", "TB_FILE_SORT_INFO"));
            onCreate(db);
        }
    }

    public void close() {
        if (isOpen() == false)
            return;

        try {
            helper.close();
            helper = null;
            database.close();
            database = null;
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    public boolean isOpen() {
        if (helper == null || this.database == null || this.database.isOpen() == false)
            return false;
        else
            return true;
    }

    /** Database를 연다. 연결이 되었으면 연결을 한 상태에서 아무일도 안 한다. */
    public FileSortDatabase open() {
        if (context == null)
            return null;

        try {
            // When already open, the same instance is returned and no new helper is created, so
            // repeated calls are harmless.
            if (isOpen())
                return this;
            helper = new DatabaseHelper(context);
            database = helper.getWritableDatabase();
            if (database == null) {
                helper = null;
                return null;
            } else if (database.isOpen() == false) {
                helper = null;
                database = null;
                return null;
            } else {
                return this;
            }
        } catch (Exception e) {
            // Any failure clears both fields, so isOpen() reports false and the caller gets null
            // instead of an exception.
            helper = null;
            database = null;
            AppLog.logThrowable(e);
        }
        return null;
    }
}
