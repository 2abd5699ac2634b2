/*
 * Stores and queries file records in one SQLite table, using the database handle taken from a
 * DbManager when the DAO is built. Rows are written from CraftModel objects through toValues and
 * read back through setCursor, both of which match public field names to column names. Insert
 * calls Exist first, which looks a row up by _id or file path and copies any found _id into the
 * item, so the Update that follows can find that row. DeleteForOverSize trims the table to a
 * maximum size by removing the rows with the oldest insertDate. The handle is read only once, in
 * the constructor, so the DbManager must already be open when the DAO is created.
 */
package org.test.flashtest.minecraft.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.AppLog;

public class CraftDao {
    public final static String DB_TABLE_NAME = "TB_CRAFT_SEARCH_RESULT";
    public static final String DB_FIELD_ID = "_id";

    public static final String DB_FIELD_INSERTDATE = "insertDate";
    public static final String DB_FIELD_FILEPATH = "filePath";
    public static final String DB_FIELD_FILEDATE = "fileDate";
    public static final String DB_FIELD_FILESIZE = "fileSize";
    public static final String DB_FIELD_LEVELINFO = "levelInfo";
    public static final String DB_FIELD_ISMAPFILE = "isMapFile";

    /**
     * The column names equal CraftModel's public field names, which DbRecord relies on when it
     * maps columns to fields. _id is an autoincrement key; the path and level info are text, and
     * the dates, size and flag are integers.
     */
    public final static String DB_CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s integer not null primary key autoincrement," + //id
                    "  %s INTEGER, " +
                    "%s TEXT, " +
                    "%s INTEGER, " +
                    "%s INTEGER, " +
                    " %s TEXT, " +
                    "%s INTEGER " +
                    ") ;",
            DB_TABLE_NAME, // TABLE
            DB_FIELD_ID,
            DB_FIELD_INSERTDATE,
            DB_FIELD_FILEPATH,
            DB_FIELD_FILEDATE,
            DB_FIELD_FILESIZE,
            DB_FIELD_LEVELINFO,
            DB_FIELD_ISMAPFILE
    );

    DbManager dbManager;
    /**
     * Set only in the constructor: it stays null if the manager is null or not yet open, and it is
     * not refreshed if the manager is reopened later.
     */
    SQLiteDatabase database;

    public CraftDao(DbManager dm) {
        dbManager = dm;
        if (dbManager != null) {
            database = dbManager.GetDB();
        }
    }

    //같은 _id 또는 파일 경로의 레코드가 있는지 확인하고, 있으면 _id를 채운다.
    public boolean Exist(CraftModel item) {
        boolean isSuccessful = false;

        if (dbManager == null || !dbManager.IsOpen()) {
            return false;
        }

        // 1 query
        Cursor cursor = null;
        int count = 0;
        try {

            // A positive _id takes precedence; otherwise the row is matched on exact file path.
            // Both queries are distinct and select only _id.
            if (item._id > 0) {
                cursor = database.query(true, DB_TABLE_NAME, new String[]{DB_FIELD_ID}, DB_FIELD_ID + " = ?",
                        new String[]{String.valueOf(item._id)}, null, null, null, null);
            } else {
                cursor = database.query(true, DB_TABLE_NAME, new String[]{DB_FIELD_ID}, DB_FIELD_FILEPATH + " = ?",
                        new String[]{item.filePath}, null, null, null, null);
            }
            count = cursor.getCount();
            if (0 < count) {
                if (cursor.moveToFirst()) {
                    // Writes the found key back into the caller's item. If several rows share the
                    // path, the first one the cursor returns is used.
                    item._id = cursor.getInt(cursor.getColumnIndexOrThrow(DB_FIELD_ID));
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // If the query throws, count stays 0 and the method reports false.
        if (0 < count) {
            isSuccessful = true;
        }
        return isSuccessful;
    }

    /**
     * <p>파라미터를 이용해 조회해온다.</p>
     */
    public CraftModel Get(CraftModel item) {
        // Path, modification time and size must all match, so a file that has changed since it was
        // stored gives null.
        String[] selectionArgs = new String[3];
        selectionArgs[0] = item.filePath;
        selectionArgs[1] = String.valueOf(item.fileDate);
        selectionArgs[2] = String.valueOf(item.fileSize);
        Cursor c = null;
        CraftModel result = null;

        try {
            c = database.query(DB_TABLE_NAME, null, DB_FIELD_FILEPATH + " = ? AND " + DB_FIELD_FILEDATE + " = ? AND " + DB_FIELD_FILESIZE + " = ?", selectionArgs, null, null, null, null);

            if (!c.moveToFirst()) {
                return result;
            }
            // Only the first matching row is copied, before the cursor is closed in finally.
            result = new CraftModel();
            result.setCursor(c);

        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return result;
    }

    /**
     * <p> 전체 레코드 리스트 </p>
     */
    public List<CraftModel> GetList() {
        List<CraftModel> result = new ArrayList<>();

        if (dbManager == null || !dbManager.IsOpen()) {
            return result;
        }

        Cursor c = null;
        try {
            c = database.query(DB_TABLE_NAME, null, null, null, null, null, null, null);

            // The cursor starts before the first row, so moveToNext visits every row, and each row
            // gets its own model.
            while (c.moveToNext()) {
                CraftModel craftModel = new CraftModel();
                craftModel.setCursor(c);
                result.add(craftModel);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public int GetTotalCount() {
        int count = 0;
        Cursor c = null;
        try {
            // Counts by fetching every row and reading getCount. On an exception the method
            // returns 0.
            c = database.query(DB_TABLE_NAME, null, null, null, null, null, null, null);
            if (null == c) {
                count = 0;
            } else {
                count = c.getCount();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (null != c) {
                c.close();
                c = null;
            }
        }
        return count;
    }

    public boolean Insert(CraftModel item) {
        if (dbManager == null || !dbManager.IsOpen()) {
            return false;
        }

        boolean isSuccessful = false;
        // 중복데이터가 있으면 업데이트한다.
        if (Exist(item)) {
            return Update(item);
        }
        long id = database.insert(DB_TABLE_NAME, null, item.toValues());
        // SQLiteDatabase.insert returns -1 on failure.
        if (id >= 0) {
            isSuccessful = true;
        }
        return isSuccessful;
    }

    public boolean Delete(CraftModel item) {
        if (dbManager == null || !dbManager.IsOpen()) {
            return false;
        }
        boolean isSuccessful = false;
        // Only _id identifies the row, so an item whose _id was never loaded or matched deletes
        // nothing and returns false.
        int count = database.delete(DB_TABLE_NAME, DB_FIELD_ID + "=" + item._id, null);
        if (count > 0) {
            isSuccessful = true;
        }
        return isSuccessful;
    }

    public void DeleteAll() {
        if (dbManager == null || !dbManager.IsOpen()) {
            return;
        }

        database.delete(DB_TABLE_NAME, null, null);
    }

    public void DeleteForOverSize(int maxCount) {
        if (dbManager == null || !dbManager.IsOpen()) {
            return;
        }

        final int current = GetTotalCount();
        if (current > maxCount) {

            // Example: with 120 rows and maxCount 100, pdCount is 20, so the 20 rows with the
            // smallest insertDate are deleted.
            final int pdCount = current - maxCount;

            String q = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_FIELD_ID + " IN ( SELECT " + DB_FIELD_ID + " FROM " + DB_TABLE_NAME + " ORDER BY " + DB_FIELD_INSERTDATE + " ASC " + " LIMIT " + pdCount + ");";

            database.execSQL(q);
        }
    }

    public boolean Update(CraftModel item) {
        if (dbManager == null || !dbManager.IsOpen()) {
            return false;
        }
        long count = -1;
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(item._id);
        try {
            // toValues leaves out _id, so the key column is never rewritten. A failure is logged
            // and leaves count at -1, and no matching row gives 0; both return false.
            count = database.update(DB_TABLE_NAME, item.toValues(), DB_FIELD_ID + " = ?", whereArgs);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        if (0 < count) {
            return true;
        } else {
            return false;
        }
    }

}
