/*
 * Manages the lifecycle of the settings database. open() creates the helper and a writable
 * database, isOpen() reports whether both are present and open, and close() releases them. open()
 * returns this on success or when the database is already open. It returns null when there is no
 * context or the database cannot be opened, and then leaves both fields null so isOpen() stays
 * false. The private helper creates the table from SmbSettingDao's schema and, on a version
 * change, drops and recreates it.
 */
package app.bellador;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SmbSettingDatabase {
    private final String databaseName = "SmbSetting.db";
    private final int version = 1;
    private Context context = null;
    private SmbSettingOpenHelper dao = null;
    private SQLiteDatabase database = null;

    public SmbSettingDatabase(Context c) {
        this.context = c;
    }

    public void close() {
        // Calling close on an instance that is not open does nothing.
        if (isOpen() == false)
            return;

        dao.close();
        dao = null;

        database.close();
        database = null;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public boolean isOpen() {
        if (dao != null && database != null && (database.isOpen() == true)) {
            return true;
        } else {
            return false;
        }
    }

    public SmbSettingDatabase open() {
        if(this.context == null){
            return null;
        }
        try {
            // Repeated open calls reuse the open connection instead of building a second helper.
            if (isOpen()) {
                return this;
            }
            dao = new SmbSettingOpenHelper(context);
            // getWritableDatabase runs onCreate the first time the database file is created, so
            // the table exists before the DAO queries it.
            database = dao.getWritableDatabase();

            if (database == null) {
                dao = null;
                return null;
            } else {
                if (!database.isOpen()) {
                    dao = null;
                    database = null;
                    return null;
                }
            }
            return this;
        } catch (SQLException ex) {
            dao = null;
            database = null;
            return null;
        }
    }

    private class SmbSettingOpenHelper extends SQLiteOpenHelper {

        public SmbSettingOpenHelper(Context context) {
            super(context, databaseName, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SmbSettingDao.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards all stored entries, because the table is dropped and rebuilt
            // empty.
            String sql = String.format("DROP TABLE IF EXISTS %s", "TB_SMB_SETTING_INFO");
            db.execSQL(sql);
            onCreate(db);
        }
    }
}
