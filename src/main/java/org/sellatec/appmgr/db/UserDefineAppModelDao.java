/*
 * Reads and writes the TB_USER_DEFINE_ASSOCIATE table through the SQLiteDatabase handle of a
 * UserDefineAssociateAppDbController, keeping at most one row per file extension. Insert goes
 * through Exist, which finds a record by _id or by extension and copies the stored _id into it, so
 * that Update can then match the row by _id. The write methods and GetList check first that the
 * controller is open, while Get and GetTotalCount use the handle directly. Failures in Update and
 * the lookup methods are logged and turned into false, null, zero or an empty list.
 * DeleteForOverSize combines GetTotalCount with updateDate to cap the table size.
 */
package org.sellatec.appmgr.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.AppLog;

public class UserDefineAppModelDao {
    public static final String DB_TABLE_NAME = "TB_USER_DEFINE_ASSOCIATE";
    public static final String DB_FIELD_ID = "_id";
    public static final String DB_FIELD_FILE_EXTENSION = "fileExtension";
    public static final String DB_FIELD_ENABLE = "enable";
    public static final String DB_FIELD_UPDATEDATE = "updateDate";
    public static final String DB_FIELD_PACKAGE_NAME = "packageName";
    public static final String DB_FIELD_CLASS_NAME = "className";
    public static final String DB_FIELD_EXTRA = "extra";


    /**
     * The UNIQUE constraint on fileExtension lets the table hold only one row per extension. The
     * format arguments follow the column order of the placeholders, so adding a column means
     * editing both in step.
     */
    public static final String DB_CREATE_TABLE = String.format(  "CREATE TABLE %s (" 
        + "%s integer not null primary key autoincrement, "
        + " %s TEXT UNIQUE, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT) ;",
        DB_TABLE_NAME, DB_FIELD_ID, DB_FIELD_FILE_EXTENSION, DB_FIELD_ENABLE, DB_FIELD_UPDATEDATE, DB_FIELD_PACKAGE_NAME, DB_FIELD_CLASS_NAME, DB_FIELD_EXTRA);

    UserDefineAssociateAppDbController dbController;
    SQLiteDatabase db;
    
    /**
     * The database handle is read once here. GetDB returns null until OpenDB succeeds, so the DAO
     * must be built after opening, and a later reopen is not seen by this instance.
     */
    public UserDefineAppModelDao(UserDefineAssociateAppDbController dbController) {
        this.dbController = dbController;
        if (this.dbController != null) {
            this.db = this.dbController.GetDB();
        }
    }
    
    /**
     * This works as an upsert. A match found by Exist fills record._id so that Update hits the
     * stored row. Otherwise db.insert returns -1 on failure, which gives false.
     */
    public boolean Insert(UserDefineAppModel recent) {
        if (dbController == null || dbController.IsOpen() == false) return false;
        
        if (Exist(recent)) {
            return Update(recent);
        } else {
            long ret = -1;
            ret = db.insert(DB_TABLE_NAME, null, recent.toValues());
            return ret >= 0;
        }
    }
    
    /**
     * Rows are matched only by _id, so a record whose _id is 0 or not stored changes nothing and
     * returns false.
     */
    public boolean Update(UserDefineAppModel record) {
        if (dbController == null || dbController.IsOpen() == false) return false;
        
        long ret = -1;
        try {
            String[] whereArg = new String[] {
                String.valueOf(record._id),
            };
            ret = db.update(DB_TABLE_NAME, record.toValues(), DB_FIELD_ID +" = ?", whereArg);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return ret > 0;
    }

    /**
     * 지정된 데이터가 저장되어 있는지 확인
     */
    public boolean Exist(UserDefineAppModel data) {
        // A closed controller reports the record as absent, which would send Insert down its
        // insert branch. That branch is never reached, though, because Insert makes the same open
        // check first.
        if (dbController == null || dbController.IsOpen() == false) return false;
        int count = 0;
        Cursor cur = null;
        try {
            // check duplicate
            if (data._id > 0) {
                String where = DB_FIELD_ID + " = ?";
                String[] whereArgs = new String[] {
                    String.valueOf(data._id),
                };
                String[] whereColumns = new String[] {
                    DB_FIELD_ID,
                };
                cur = db.query(true, DB_TABLE_NAME, whereColumns, where, whereArgs, null, null, null, null);
            } else {
                // Without a positive _id, the record is identified by its unique extension
                // instead.
                String where = DB_FIELD_FILE_EXTENSION + " = ?";
                String[] whereArgs = new String[] {
                    data.fileExtension,
                };
                String[] whereColumns = new String[] {
                    DB_FIELD_ID,
                };
                cur = db.query(true, DB_TABLE_NAME, whereColumns, where, whereArgs, null, null, null, null);
            }
            
            count = cur.getCount();
            // This writes the found _id back into the caller's object as a side effect. For
            // example, a record with _id 0 and extension "pdf", stored as row 5, leaves here with
            // _id 5, and Exist returns true.
            if (count > 0) {
                // data ID 채워주기
                if (cur.moveToFirst()) {
                    int idx = cur.getColumnIndexOrThrow(DB_FIELD_ID);
                    data._id = cur.getInt(idx);
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (cur != null)
                cur.close();
        }
        
        return count > 0;
    }
    
    /**
     * There is no open check here. The method returns null when no row has this extension or when
     * the query fails, and the UNIQUE column means at most one row can match.
     */
    public UserDefineAppModel Get(String ext) {
        String where = DB_FIELD_FILE_EXTENSION + " = ? ";
        Cursor cur = null;
        UserDefineAppModel ret = null;
        try {
            String[] whereArgs = new String[] { ext };
            cur = db.query(DB_TABLE_NAME, null, where, whereArgs, null, null, null, null);
            if (cur.moveToFirst()) {
                ret = new UserDefineAppModel();
                ret.setCursor(cur);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (cur != null) cur.close();
        }
        return ret;
    }
    
    /**
     * The count comes from loading every row of the table. It is 0 when the query fails.
     */
    public int GetTotalCount() {
        Cursor cur = null;
        int ret = 0;
        try {
            cur = db.query(DB_TABLE_NAME, null, null, null, null, null, null, null);
            ret = cur.getCount();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (cur != null) cur.close();
        }
        return ret;
    }
    
    /**
     * An empty list, never null, is returned when the database is closed or the query fails. Rows
     * come back in the database's natural order because no ORDER BY is given.
     */
    public List<UserDefineAppModel> GetList() {
        List<UserDefineAppModel> ret = new ArrayList<UserDefineAppModel>();
        
        if (dbController == null || dbController.IsOpen() == false) return ret;
        
        Cursor cur = null;
        try {
            cur = db.query(DB_TABLE_NAME, null, null, null, null, null, null, null);
            UserDefineAppModel rec;
            while (cur.moveToNext()) {
                rec = new UserDefineAppModel();
                rec.setCursor(cur);
                ret.add(rec);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (cur != null) cur.close();
        }
        
        return ret;
    }
    
    /**
     * The result is true whenever the database is open, even if no row had this _id.
     */
    public boolean Delete(UserDefineAppModel record) {
        if (dbController == null || dbController.IsOpen() == false) return false;
        
        db.delete(DB_TABLE_NAME, DB_FIELD_ID + "="+record._id, null);
        return true;
    }
    
    public void DeleteAll() {
        if (dbController == null || dbController.IsOpen() == false) return;
        db.delete(DB_TABLE_NAME, null, null);
    }
    
    /**
     * Removes the rows with the oldest updateDate until the table holds at most maxSize rows. For
     * example, with 12 rows and maxSize 10, delCount is 2, and the two rows with the smallest
     * updateDate are deleted.
     */
    public void DeleteForOverSize(int maxSize) {
        if (dbController == null || dbController.IsOpen() == false) return;

        int count = GetTotalCount();
        if (count > maxSize) {
            int delCount = count - maxSize;
            String sql = "DELETE FROM " + DB_TABLE_NAME
                    + " WHERE " + DB_FIELD_ID + " IN ( SELECT " + DB_FIELD_ID + " FROM " + DB_TABLE_NAME + " ORDER BY " + DB_FIELD_UPDATEDATE + " ASC "
                    + " LIMIT " + delCount
                    + ");";
            db.execSQL(sql);
        }
    }
}
