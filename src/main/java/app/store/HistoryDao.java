/*
 * Keeps a history of opened files in its own table, using the same DbManager database and
 * readiness checks as BookmarkDao. listRecent and listPage read rows newest first by the date
 * column, findByPath looks up a single path, and insert, update, delete and clearAll write. Like
 * BookmarkDao, it copies the database reference at construction, so DbManager.open() must succeed
 * first. Entries move in and out as HistoryEntry objects.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.test.flashtest.util.AppLog;

public class HistoryDao {

    private static final String TAG = "TvHistoryOpenDao";

    final static String TABLE_NAME = "TB_HISTORY_OPEN";
    private final static String COL_ID = "_id";
    private final static String COL_FILEPATH = "COL_FILEPATH";
    private final static String COL_NAME = "COL_NAME";
    private final static String COL_DATE = "COL_DATE";
    private final static String COL_ETC = "COL_ETC";

    /**
     * Column order here is _id, name, path, date, then extra text. Reads go by column name, so
     * this order does not affect the DAO.
     */
    public static final String CREATE_TABLE_SQL = String.format(
            "CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %s INTEGER, %s TEXT);",
            TABLE_NAME, COL_ID, COL_NAME, COL_FILEPATH, COL_DATE, COL_ETC
    );

    private DbManager dbHelper;
    private SQLiteDatabase db;


    public HistoryDao(DbManager dbHelper) {
        this.dbHelper = dbHelper;
        db = dbHelper.getDatabase();
    }

    public void clearAll() {
        if (!dbHelper.isReady()) {
            return;
        }

        // A null where clause deletes every row in the table.
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * single delete
     */
    public boolean delete(int id) {
        if (!dbHelper.isReady()) {
            return false;
        }

        // Returns true whenever the database is ready, even if no row had that ID.
        db.delete(TABLE_NAME, COL_ID + "=" + id, null);
        return true;
    }

    /**
     * get the most recent history entries
     */
    public Vector listRecent() {
        // Gives at most 20 entries, fewer when the table holds fewer rows.
        return listPage(0, 20); // 0부터 20개까지 페이징 처리
    }

    /**
     * get history entries, newest first
     */
    public Vector listPage(int offset, int limit) {
        Vector historyOpenList = new Vector<HistoryEntry>();
        if (!dbHelper.isReady()) {
            return historyOpenList;
        }

        // Sorts by date descending, then skips offset rows and takes limit. For offset 20 and
        // limit 20 this yields the 21st to 40th newest entries. Rows with equal dates have no
        // defined order among themselves.
        String sql = String.format(
                "SELECT * FROM %s ORDER BY %s DESC LIMIT ? OFFSET ?", TABLE_NAME, COL_DATE);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(limit), String.valueOf(offset)});

            // columnIndex 확인
            int columnId = cursor.getColumnIndex(COL_ID);
            int columnFilePath = cursor.getColumnIndex(COL_FILEPATH);
            int columnName = cursor.getColumnIndex(COL_NAME);
            int columnDate = cursor.getColumnIndex(COL_DATE);
            int columnEtc = cursor.getColumnIndex(COL_ETC);

            // 모든 columnIndex가 유효한지 확인
            if (columnId == -1 || columnFilePath == -1 || columnName == -1 || columnDate == -1 || columnEtc == -1) {
                AppLog.logError(TAG, "Required columns not found in cursor");
                return historyOpenList;
            }

            HistoryEntry historyEntry;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(columnId);
                String filePath = cursor.getString(columnFilePath);
                String name = cursor.getString(columnName);
                long date = cursor.getLong(columnDate);
                String etc = cursor.getString(columnEtc);
                // HistoryEntry takes name before filePath, the reverse of the column reads just
                // above.
                historyEntry = new HistoryEntry(id, name, filePath, date, etc);

                historyOpenList.add(historyEntry);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            // The cursor is still null if rawQuery threw, hence the check before closing.
            if (cursor != null) {
                cursor.close();
            }
        }

        return historyOpenList;
    }

    /**
     * Returns the first row stored for filePath, or null when none exists, a column is missing or
     * the database is not ready. The path column is not unique, and with no ORDER BY, which
     * matching row comes first is not fixed.
     */
    public HistoryEntry findByPath(String filePath) {
        if (!dbHelper.isReady()) {
            return null;
        }
        HistoryEntry historyEntry = null;
        String[] args = {filePath};
        String sql = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_NAME, COL_FILEPATH);
        Cursor cursor = db.rawQuery(sql, args);

        if (cursor != null) {
            try {
                // columnIndex 확인
                int columnId = cursor.getColumnIndex(COL_ID);
                int columnFilePath = cursor.getColumnIndex(COL_FILEPATH);
                int columnName = cursor.getColumnIndex(COL_NAME);
                int columnDate = cursor.getColumnIndex(COL_DATE);
                int columnEtc = cursor.getColumnIndex(COL_ETC);

                // 모든 columnIndex가 유효한지 확인
                if (columnId == -1 || columnFilePath == -1 || columnName == -1 || columnDate == -1 || columnEtc == -1) {
                    AppLog.logError(TAG, "Required columns not found in cursor");
                    return null;
                }

                if (cursor.moveToNext()) {
                    int id = cursor.getInt(columnId);
                    String filePathName = cursor.getString(columnFilePath);
                    String nameName = cursor.getString(columnName);
                    long date = cursor.getLong(columnDate);
                    String etc = cursor.getString(columnEtc);

                    historyEntry = new HistoryEntry(id, nameName, filePathName, date, etc);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                cursor.close();
            }
        }

        return historyEntry;
    }


    /**
     * insert history entry
     */
    public boolean insert(HistoryEntry entry) {
        if (!dbHelper.isReady()) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_FILEPATH, entry.filePath);
        values.put(COL_NAME, entry.name);
        values.put(COL_DATE, entry.date);
        values.put(COL_ETC, entry.etc);

        // The date goes into an INTEGER column. insert returns -1 on error, which becomes false.
        long result = db.insert(TABLE_NAME, null, values);
        return (result >= 0);
    }


    /**
     * update history entry
     */
    public boolean update(HistoryEntry entry) {
        if (!dbHelper.isReady()) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_FILEPATH, entry.filePath);
        values.put(COL_NAME, entry.name);
        values.put(COL_DATE, entry.date);
        values.put(COL_ETC, entry.etc);

        long result = db.update(TABLE_NAME, values, COL_ID + " = ?", new String[]{String.valueOf(entry.id)});
        // Overwrites every data column of the row whose _id equals entry.id. Returns false when no
        // row matched.
        return (result > 0);
    }
}
