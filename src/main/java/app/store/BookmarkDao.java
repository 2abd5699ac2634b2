/*
 * Reads and writes the bookmark table through the SQLiteDatabase held by a DbManager. Each method
 * first checks dbHelper.isReady() and returns false, null, an empty list or nothing when the
 * database is not open. The constructor copies the database reference once, so the DAO must be
 * created after DbManager.open() succeeds. A line number of -1 marks an entry for the file itself:
 * listByPath excludes such rows and findByPath returns only them. trimToLimit caps the table at
 * 1000 rows by deleting the lowest IDs.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.test.flashtest.util.AppLog;

public class BookmarkDao {

    private static final String TAG = "TvBookMarkDao";

    /**
     * Package-private so DbManager's upgrade can drop the table by name.
     */
    final static String TABLE_NAME = "TB_BOOKMARK";
    private final static String COL_ID = "_id";
    private final static String COL_FILEPATH = "COL_FILEPATH";
    private final static String COL_COMMENT = "COL_COMMENT";
    private final static String COL_LINENUM = "COL_LINENUM";
    private final static String COL_DISTANCE_FROMTOP = "COL_DISTANCE_FROMTOP";
    private final static String COL_ETC = "COL_ETC";

    /**
     * Column order is _id, path, comment, line number, distance-from-top, then extra text.
     * DbManager runs this when it creates the database.
     */
    public static final String CREATE_TABLE_SQL = String.format(
            "CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT);",
            TABLE_NAME, COL_ID, COL_FILEPATH, COL_COMMENT, COL_LINENUM, COL_DISTANCE_FROMTOP, COL_ETC
    );

    private DbManager dbHelper;
    /**
     * Captured once in the constructor and never refreshed.
     */
    private SQLiteDatabase db;


    public BookmarkDao(DbManager dbHelper) {
        this.dbHelper = dbHelper;
        db = dbHelper.getDatabase();
    }

    /**
     * single delete
     */
    public boolean delete(int id) {
        if (!dbHelper.isReady()) {
            return false;
        }

        // Returns true whenever the database is ready, whether or not a row with that ID existed.
        db.delete(TABLE_NAME, COL_ID + "=" + id, null);
        return true;
    }

    /**
     * remove bookmark from db if it's more than 1000
     */
    public void trimToLimit() {
        if (!dbHelper.isReady()) {
            return;
        }

        //get bookmark count
        String sql = String.format(
                "SELECT count(*) FROM %s ", TABLE_NAME);
        // Stays 0 if the count query fails, which skips the delete below.
        int count = 0;

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                cursor.close();
            }
        }

        // Deletes count minus 1000 rows in ascending _id order. For 1005 rows the subquery selects
        // the five smallest IDs, which under autoincrement are the five earliest inserts. At 1000
        // rows or fewer nothing is deleted.
        if (count > 1000) {
            try {
                //delete the oldest rows beyond 1000
                sql = String.format(
                        "DELETE FROM %s WHERE %s in (SELECT %s FROM %s ORDER BY %s asc limit %d)",
                        TABLE_NAME, COL_ID, COL_ID, TABLE_NAME, COL_ID, (count - 1000));
                db.execSQL(sql);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * get all bookmarks
     */
    public Vector listPage(int offset, int limit) {
        Vector bookmarkList = new Vector<Bookmark>();
        if (!dbHelper.isReady()) {
            return bookmarkList;
        }

        // No WHERE or ORDER BY clause, so every bookmark row comes back in whatever order SQLite
        // yields.
        String sql = String.format("SELECT * FROM %s", TABLE_NAME);
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            try {
                // columnIndex 확인
                int columnId = cursor.getColumnIndex(COL_ID);
                int columnFilePath = cursor.getColumnIndex(COL_FILEPATH);
                int columnComment = cursor.getColumnIndex(COL_COMMENT);
                int columnLineNum = cursor.getColumnIndex(COL_LINENUM);
                int columnDistanceFromTop = cursor.getColumnIndex(COL_DISTANCE_FROMTOP);
                int columnEtc = cursor.getColumnIndex(COL_ETC);

                // 모든 columnIndex가 유효한지 확인
                if (columnId == -1 || columnFilePath == -1 || columnComment == -1 || columnLineNum == -1 || columnDistanceFromTop == -1 || columnEtc == -1) {
                    // Indexes are looked up once before the loop; if any is missing, the call ends
                    // with an empty list rather than reading index -1.
                    AppLog.logError(TAG, "Required columns not found in cursor");
                    return bookmarkList;
                }

                Bookmark bookmarkEntry;
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(columnId);
                    String filePath = cursor.getString(columnFilePath);
                    String comment = cursor.getString(columnComment);
                    int lineNum = cursor.getInt(columnLineNum);
                    int distanceFromTop = cursor.getInt(columnDistanceFromTop);
                    String etc = cursor.getString(columnEtc);

                    bookmarkEntry = new Bookmark(id, filePath, comment, lineNum, distanceFromTop, etc);
                    bookmarkList.add(bookmarkEntry);
                }
            } catch (Exception e) {
                // A read error is logged and the rows collected so far are still returned.
                AppLog.logThrowable(e);
            } finally {
                cursor.close();
            }
        }

        return bookmarkList;
    }


    /**
     * Returns every bookmark for filePath except the entry whose line number is -1. Returns an
     * empty list when the database is not ready.
     */
    public Vector listByPath(String filePath) {
        Vector bookmarkList = new Vector<Bookmark>();
        if (!dbHelper.isReady()) {
            return bookmarkList;
        }
        // The -1 is bound as the string "-1". A bound parameter has no affinity, so SQLite applies
        // the column's INTEGER affinity and compares it numerically.
        String[] args = {filePath, String.valueOf(-1)};
        String sql = String.format("SELECT * FROM %s WHERE %s = ? AND %s != ?", TABLE_NAME, COL_FILEPATH, COL_LINENUM);
        Cursor cursor = db.rawQuery(sql, args);

        if (cursor != null) {
            try {
                Bookmark bookmarkEntry;
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    String url = cursor.getString(cursor.getColumnIndex(COL_FILEPATH));
                    String name = cursor.getString(cursor.getColumnIndex(COL_COMMENT));
                    int lineNum = cursor.getInt(cursor.getColumnIndex(COL_LINENUM));
                    int distanceFromTop = cursor.getInt(cursor.getColumnIndex(COL_DISTANCE_FROMTOP));
                    String etc = cursor.getString(cursor.getColumnIndex(COL_ETC));

                    bookmarkEntry = new Bookmark(id, url, name, lineNum, distanceFromTop, etc);

                    bookmarkList.add(bookmarkEntry);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                cursor.close();
            }
        }

        return bookmarkList;
    }


    /**
     * Returns the row for filePath whose line number is -1, or null if there is none or the
     * database is not ready.
     */
    public Bookmark findByPath(String filePath) {
        if (!dbHelper.isReady()) {
            return null;
        }
        Bookmark bookmarkEntry = null;
        String[] args = {filePath, String.valueOf(-1)};
        String sql = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ?", TABLE_NAME, COL_FILEPATH, COL_LINENUM);
        Cursor cursor = db.rawQuery(sql, args);

        if (cursor != null) {
            try {
                // The loop stops after the first row; any further -1 rows for the same path are
                // ignored.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    String url = cursor.getString(cursor.getColumnIndex(COL_FILEPATH));
                    String name = cursor.getString(cursor.getColumnIndex(COL_COMMENT));
                    int lineNum = cursor.getInt(cursor.getColumnIndex(COL_LINENUM));
                    int distanceFromTop = cursor.getInt(cursor.getColumnIndex(COL_DISTANCE_FROMTOP));
                    String etc = cursor.getString(cursor.getColumnIndex(COL_ETC));

                    bookmarkEntry = new Bookmark(id, url, name, lineNum, distanceFromTop, etc);

                    break;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                cursor.close();
            }
        }

        return bookmarkEntry;
    }


    /**
     * insert bookmark
     */
    public boolean insert(Bookmark entry) {
        if (!dbHelper.isReady()) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_FILEPATH, entry.filePath);
        values.put(COL_COMMENT, entry.comment);
        values.put(COL_LINENUM, entry.lineNum);
        values.put(COL_DISTANCE_FROMTOP, entry.distanceFromTop);
        values.put(COL_ETC, entry.etc);

        // The id field is not written; SQLite assigns _id. insert returns -1 on failure, which
        // becomes false.
        long result = db.insert(TABLE_NAME, null, values);
        return (result >= 0);
    }


    /**
     * update bookmark
     */
    public boolean update(Bookmark entry) {
        if (!dbHelper.isReady()) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_FILEPATH, entry.filePath);
        values.put(COL_COMMENT, entry.comment);
        values.put(COL_LINENUM, entry.lineNum);
        values.put(COL_DISTANCE_FROMTOP, entry.distanceFromTop);
        values.put(COL_ETC, entry.etc);

        // Matches the row by entry.id and overwrites all five data columns. Returns true only if
        // at least one row changed, so an unknown ID gives false.
        long result = db.update(TABLE_NAME, values, COL_ID + " = ?", new String[]{String.valueOf(entry.id)});
        return (result > 0);
    }


}
