/*
 * Opens and closes one writable SQLite database file. A private SQLiteOpenHelper creates the
 * CraftDao table, and on a version change drops and recreates it, which loses the stored rows.
 * OpenDB returns this on success and null on failure, and just returns this when the database is
 * already open. GetDB hands out the current handle, which is null until OpenDB succeeds and again
 * after CloseDB.
 */
package org.test.flashtest.minecraft.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager {
    private final String DB_FILE_NAME = "CraftDbCtrl.db";
    private final int DB_VERSION = 1;

    private Context m_ParentContext = null;
    private OpenHelper m_DBHelper = null;
    private SQLiteDatabase m_DB = null;

    public DbManager(Context context) {
        m_ParentContext = context;
    }

    public void CloseDB() {
        if (!IsOpen()) {
            return;
        }
        m_DBHelper.close();
        // Both references are cleared, so IsOpen reports false and a later OpenDB builds a new
        // helper.
        m_DBHelper = null;
        m_DB.close();
        m_DB = null;
    }

    public boolean IsOpen() {
        if (m_DBHelper == null || m_DB == null || !m_DB.isOpen()) {
            return false;
        }
        return true;
    }

    /**
     * @return 성공 this , 실패 null
     */
    public DbManager OpenDB() {
        if (m_ParentContext == null) {
            return null;
        }

        try {
            if (IsOpen()) {
                return this;
            }

            m_DBHelper = new OpenHelper(m_ParentContext);
            m_DB = m_DBHelper.getWritableDatabase();

            // Every failure path clears the fields, so IsOpen stays false and a later OpenDB can
            // retry.
            if (m_DB == null) {
                m_DBHelper = null;
                return null;
            }
            if (!m_DB.isOpen()) {
                m_DBHelper = null;
                m_DB = null;
                return null;
            }
        } catch (SQLException e) {
            m_DBHelper = null;
            m_DB = null;
            return null;
        }
        return this;
    }

    public SQLiteDatabase GetDB() {
        return m_DB;
    }

    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context) {
            super(context, DB_FILE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CraftDao.DB_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String q = String.format("DROP TABLE IF EXISTS %s", CraftDao.DB_TABLE_NAME);
            db.execSQL(q);
            onCreate(db);
        }
    }
}
