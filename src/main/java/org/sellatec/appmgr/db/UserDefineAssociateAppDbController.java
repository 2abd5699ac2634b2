/*
 * Owns the SQLite file that stores user-defined app associations. OpenDB creates the helper and a
 * writable handle, which the DAO fetches through GetDB. IsOpen is the check the DAO relies on, and
 * CloseDB releases both objects.
 */
package org.sellatec.appmgr.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 사용자 정의 연결 앱 목록의 DB 처리
 */
public class UserDefineAssociateAppDbController {
    private final String DB_FILE_NAME = "UserDefineAssociateAppDbCtrl.db";
    /**
     * Any change to this version makes onUpgrade drop the table, and every stored association is
     * lost.
     */
    private final int DB_VERSION = 1;

    private Context m_ParentContext = null;
    private DbOpenHelper m_DBHelper = null;
    private SQLiteDatabase m_DB = null;

    public UserDefineAssociateAppDbController(Context context) {
        m_ParentContext = context;
    }

    private class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context) {
            super(context, DB_FILE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(UserDefineAppModelDao.DB_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", UserDefineAppModelDao.DB_TABLE_NAME));
            onCreate(db);
        }
    }
    
    /**
     * Does nothing unless IsOpen is true. The helper and the handle are nulled afterwards so that
     * OpenDB can build fresh ones.
     */
    public void CloseDB() {
        if (IsOpen() == false)
            return;
        
        m_DBHelper.close();
        m_DBHelper = null;
        m_DB.close();
        m_DB = null;
    }

    public boolean IsOpen() {
        if (m_DBHelper == null || m_DB == null
                || m_DB.isOpen() == false) return false;
        return true;
    }

    /**
     * Calling this again while the database is open returns this. It returns null if there is no
     * context or if opening fails, and resets the fields so that IsOpen stays false, so callers
     * must check the result.
     */
    public UserDefineAssociateAppDbController OpenDB() {
        if (m_ParentContext == null)
            return null;
        
        try {
            if (IsOpen()) return this;
            m_DBHelper = new DbOpenHelper(m_ParentContext);
            // On the first open this creates the file and runs onCreate, which builds the table.
            m_DB = m_DBHelper.getWritableDatabase();
            if (m_DB == null) {
                m_DBHelper = null;
                return null;
            } else {
                if (m_DB.isOpen() == false) {
                    m_DBHelper = null;
                    m_DB = null;
                    return null;
                }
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
}
