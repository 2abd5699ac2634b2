/*
 * Stores SMB server entries in one SQLite table and reads them back as SmbServerEntry objects. The
 * DAO takes its SQLiteDatabase from the helper once, in the constructor, so the helper must be
 * opened before the DAO is built. Every method first checks dbHelper.isOpen() and returns an empty
 * or false result when it is closed. save inserts a new row and writes the generated _id back into
 * the entry, and update rewrites an existing row. Each hands off to the other, through
 * existsInTable, when the row's presence is not what it expects.
 */
package app.bellador;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import app.imageload.SmbServerEntry;
import org.test.flashtest.util.AppLog;

public class SmbSettingDao {
    /**
     * The open helper's onCreate runs this schema, so these column names must match the literal
     * names used in every query below.
     */
    public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %s TEXT ) ;",
            "TB_SMB_SETTING_INFO",
            "_id",
            "COL_ADDR",
            "COL_NAME",
            "COL_PASSWORD"
    );

    SmbSettingDatabase dbHelper = null;
    SQLiteDatabase database = null;

    public SmbSettingDao(SmbSettingDatabase dbHelper) {
        this.dbHelper = dbHelper;
        database = this.dbHelper.getDatabase();
    }

    public Vector getAllSettings() {
        Vector ret = new Vector();
        if (dbHelper.isOpen() == false)
            return ret;

        // Rows come back in ascending _id order, which matches the order in which they were
        // inserted.
        String sql = String.format("SELECT * FROM %s ORDER BY %s asc ", "TB_SMB_SETTING_INFO", "_id");
        Cursor cursor = database.rawQuery(sql, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int col_id = cursor.getColumnIndex("_id");
                    int col_addr = cursor.getColumnIndex("COL_ADDR");
                    int col_name = cursor.getColumnIndex("COL_NAME");
                    int col_password = cursor.getColumnIndex("COL_PASSWORD");

                    int id = cursor.getInt(col_id);
                    String addr = cursor.getString(col_addr);
                    String name = cursor.getString(col_name);
                    String password = cursor.getString(col_password);

                    // A row that the SmbServerEntry constructor rejects is logged and skipped, so
                    // the other rows are still returned.
                    try {
                        SmbServerEntry sdi = new SmbServerEntry(id, addr, name, password);
                        ret.add(sdi);
                    } catch (Exception ex) {
                        AppLog.logThrowable(ex);
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
        } finally {
            // The cursor is closed on every path, including when reading a row throws.
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    public boolean save(SmbServerEntry entry) {
        if (dbHelper.isOpen() == false)
            return false;

        boolean retResult = true;
        int id = entry.getId();
        // An existing id goes to update, which will not bounce back here because it sees the same
        // row.
        if (existsInTable("TB_SMB_SETTING_INFO", id)) {
            retResult = update(entry);
        } else {
            ContentValues updateValues = new ContentValues();
            updateValues.put("COL_ADDR", entry.getName());
            updateValues.put("COL_NAME", entry.getUserName());
            updateValues.put("COL_PASSWORD", entry.getPassword());

            // insert returns -1 when it fails, so a negative id means nothing was stored and the
            // entry's id is left as it was.
            long insertId = database.insert("TB_SMB_SETTING_INFO", null, updateValues);
            if (insertId < 0) {
                retResult = false;
            } else {
                // Example: the first insert into an empty table returns 1 and the entry's id
                // becomes 1, so a later save takes the update path.
                entry.setId((int) insertId);
            }
        }
        return retResult;
    }

    public boolean update(SmbServerEntry entry) {
        if (dbHelper.isOpen() == false)
            return false;
        boolean retResult = true;

        int id = entry.getId();
        // A missing row falls back to save, which inserts because existsInTable is false for it as
        // well.
        if (!existsInTable("TB_SMB_SETTING_INFO", id)) {
            retResult = save(entry);
        } else {
            ContentValues updateValues = new ContentValues();
            updateValues.put("COL_ADDR", entry.getName());
            updateValues.put("COL_NAME", entry.getUserName());
            updateValues.put("COL_PASSWORD", entry.getPassword());

            int updateCount = database.update("TB_SMB_SETTING_INFO", updateValues, "_id = ?", new String[]{String.valueOf(id)});
            // The count covers only rows whose _id matches, so zero means the row was gone by the
            // time of the update.
            if (updateCount > 0) {
                retResult = true;
            } else {
                retResult = false;
            }
        }
        return retResult;
    }

    public boolean delete(SmbServerEntry entry) {
        if (dbHelper.isOpen() == false)
            return false;

        // The delete count is not checked, so true is returned even when no row had this id.
        database.delete("TB_SMB_SETTING_INFO", "_id=" + entry.getId(), null);
        return true;
    }

    public boolean existsInTable(String table, int id) {
        if (dbHelper.isOpen() == false)
            return false;
        Cursor cursor = null;
        boolean retResult = false;
        try {
            // This is a distinct query for the _id column alone. Any row count above zero means
            // the id exists, and a query error is logged and reported as false.
            cursor = database.query(true, table, new String[]{"_id"}, "_id = ?",
                    new String[]{String.valueOf(id)}, null, null, null, null);
            int rcnt = cursor.getCount();
            if (rcnt > 0) {
                retResult = true;
            }
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return retResult;
    }
}
