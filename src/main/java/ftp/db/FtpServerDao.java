/*
 * Keeps FTP server settings as rows of one SQLite table and converts them to and from FtpSettings
 * objects. The database comes from the holder once, at construction. Each public method first
 * checks that the holder exists and is open, and returns false or an empty list otherwise. save
 * and update each begin with exists and hand over to the other when the row's presence does not
 * match, so either works for new or stored settings.
 */
package ftp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import app.ftp.command.FtpSettings;

import org.test.flashtest.util.AppLog;

import ftp.remotesite.DatabaseHolder;

public class FtpServerDao {
    /**
     * Table name
     */
    private static final String TABLENAME = "TB_FTP_SERVER_INFO";

    /**
     * Column names
     */
    private static final String COL_ID = "_id";

    private static final String COL_ADDR = "COL_ADDR";

    private static final String COL_PORT = "COL_PORT";

    private static final String COL_NAME = "COL_NAME";

    private static final String COL_PASSWORD = "COL_PASSWORD";

    private static final String COL_PATH = "COL_PATH";

    private static final String COL_ENCODING = "COL_ENCODING";

    private static final String COL_CONNECTMODE = "COL_CONNECTMODE";

    private static final String COL_SENDMODE = "COL_SENDMODE";

    private static final String COL_ANONYMOUS = "COL_ANONYMOUS";

    /**
     * The id column autoincrements, so inserted rows get increasing ids. The anonymous flag is
     * kept as an INTEGER that save and update write as 1 or 0.
     */
    public static final String createTableSql = String.format(
            "CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER ) ;"
            , TABLENAME,
            COL_ID,
            COL_ADDR,
            COL_PORT,
            COL_NAME,
            COL_PASSWORD,
            COL_PATH,
            COL_ENCODING,
            COL_CONNECTMODE,
            COL_SENDMODE,
            COL_ANONYMOUS
    );

    /**
     * database holder
     */
    DatabaseHolder dbHolder;

    /**
     * database object
     */
    SQLiteDatabase db;

    /**
     * Constructor
     */
    public FtpServerDao(DatabaseHolder dbHolder) {
        // The database is fetched once here and kept in db. With a null holder db stays null, and
        // the null-holder check at the start of every method keeps it from being used.
        this.dbHolder = dbHolder;
        if (this.dbHolder != null) {
            this.db = this.dbHolder.getDatabase();
        }
    }

    /**
     * Delete data
     */
    public boolean delete(FtpSettings settings) {
        // A missing or closed holder makes this a no-op that reports false.
        if (dbHolder == null || !dbHolder.isOpen())
            return false;
        // The row id is taken from getId(). True is returned without checking how many
        // rows were removed.
        db.delete(TABLENAME, "_id=" + settings.getId(), null);
        return true;
    }

    /**
     * Check if specified data exists.
     */
    public boolean exists(String tname, int _id) {
        if (dbHolder == null || !dbHolder.isOpen())
            return false;
        Cursor cu = null;
        int cnt = 0;
        try {
            // A distinct query on the id with a bound argument. Only the number of matching rows
            // is read, so tname must name a table that has an _id column.
            cu = db.query(true, tname, new String[] { COL_ID, }, COL_ID + " = ?", new String[] { String.valueOf(_id) },
                    null, null, null, null);
            cnt = cu.getCount();
        } catch (Exception e) {
            // On a failed query cnt stays 0, so the row is reported as absent and save then
            // inserts a new row instead of updating.
            AppLog.logThrowable(e);
        } finally {
            if (cu != null) {
                cu.close();
            }
        }
        if (cnt > 0) {
            return true;
        }
        return false;
    }

    /**
     * Get all data
     */
    public Vector loadAll() {

        // Callers get an empty Vector, never null, when the database is unavailable.
        Vector list = new Vector();

        if (dbHolder == null || !dbHolder.isOpen())
            return list;

        // Rows come back in ascending id order, which with the autoincrement key is the order they
        // were inserted.
        String sql = String.format("SELECT * FROM %s ORDER BY %s asc ", TABLENAME, COL_ID);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Columns are looked up by name, so the column order of SELECT * does not
                    // matter.
                    int _id = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    String STR_ADDR = cursor.getString(cursor.getColumnIndex(COL_ADDR));
                    int INT_PORT = cursor.getInt(cursor.getColumnIndex(COL_PORT));
                    String STR_NAME = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    String STR_PASSWORD = cursor.getString(cursor.getColumnIndex(COL_PASSWORD));
                    String STR_PATH = cursor.getString(cursor.getColumnIndex(COL_PATH));
                    String STR_ENCODING = cursor.getString(cursor.getColumnIndex(COL_ENCODING));
                    int INT_CONNECTMODE = cursor.getInt(cursor.getColumnIndex(COL_CONNECTMODE));
                    int INT_SENDMODE = cursor.getInt(cursor.getColumnIndex(COL_SENDMODE));
                    // Any nonzero stored value counts as anonymous.
                    boolean IS_ANONYMOUS = cursor.getInt(cursor.getColumnIndex(COL_ANONYMOUS)) == 0 ? false : true;

                    // A row whose FtpSettings construction throws is logged and skipped, and the
                    // remaining rows still load.
                    try {
                        FtpSettings addrlist = new FtpSettings(_id, STR_ADDR, INT_PORT, STR_NAME, STR_PASSWORD,
                                STR_PATH, STR_ENCODING, INT_CONNECTMODE, INT_SENDMODE, IS_ANONYMOUS);
                        list.add(addrlist);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }

                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Add data
     */
    public boolean save(FtpSettings settings) {
        if (dbHolder == null || !dbHolder.isOpen())
            return false;
        // Saving settings whose id already has a row becomes an update. update checks exists
        // again, finds the row and writes it, so the two do not call each other in a loop.
        if (exists(TABLENAME, settings.getId())) {
            return update(settings);
        }
        // The id is left out so SQLite assigns a new one.
        ContentValues initialValues = new ContentValues();
        initialValues.put(COL_ADDR, settings.getAddress());
        initialValues.put(COL_PORT, settings.getPort());
        initialValues.put(COL_NAME, settings.getUserName());
        initialValues.put(COL_PASSWORD, settings.getPassword());
        initialValues.put(COL_PATH, settings.getInitialPath());
        initialValues.put(COL_ENCODING, settings.getEncoding());
        initialValues.put(COL_CONNECTMODE, settings.getConnectMode());
        initialValues.put(COL_SENDMODE, settings.getSendMode());
        initialValues.put(COL_ANONYMOUS, settings.isAnonymous() ? 1 : 0);
        long result = db.insert(TABLENAME, null, initialValues);
        // SQLiteDatabase.insert returns -1 on failure. On success the new row id is written back:
        // settings with id 0 and no such row that are inserted as row 7 leave with getId() of 7,
        // so later update or delete calls reach that row.
        if (result < 0) {
            return false;
        } else {
            settings.setId((int) result);
            return true;
        }

    }

    /**
     * Update data
     */
    public boolean update(FtpSettings settings) {
        if (dbHolder == null || !dbHolder.isOpen())
            return false;
        // Settings with no stored row are inserted through save instead, which replaces their id
        // with the new row id.
        if (!exists(TABLENAME, settings.getId())) {
            return save(settings);
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put(COL_ADDR, settings.getAddress());
        initialValues.put(COL_PORT, settings.getPort());
        initialValues.put(COL_NAME, settings.getUserName());
        initialValues.put(COL_PASSWORD, settings.getPassword());
        initialValues.put(COL_PATH, settings.getInitialPath());
        initialValues.put(COL_ENCODING, settings.getEncoding());
        initialValues.put(COL_CONNECTMODE, settings.getConnectMode());
        initialValues.put(COL_SENDMODE, settings.getSendMode());
        initialValues.put(COL_ANONYMOUS, settings.isAnonymous() ? 1 : 0);
        // True only when at least one row with this id was changed.
        int cnt = db.update(TABLENAME, initialValues, "_id = ?", new String[] { String.valueOf(settings.getId()) });
        return cnt > 0;
    }

}
