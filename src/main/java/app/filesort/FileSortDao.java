/*
 * Stores per-folder file sorting settings in one SQLite table, one row per folder path, and maps
 * rows to and from FolderSortInfo. Every public method first checks that the FileSortDatabase is
 * present and open. If it is not, the method returns a neutral value (nothing, 0, null, false or
 * -1) without touching the database. save and deleteByFolder both find the row through
 * getIdByFolder first. save then updates the row or falls back to insert. Flags are kept in
 * INTEGER columns, where 1 means true.
 */
package app.filesort;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.test.flashtest.util.AppLog;

public class FileSortDao {

    /**
     * onUpgrade in FileSortDatabase repeats this table name as a literal, so both places must
     * change together.
     */
    private static final String TABLE_NAME = "TB_FILE_SORT_INFO";

    protected static final String CN_ID = "_id";
    protected static final String CN_FOLDER = "COL_FOLDER";
    protected static final String CN_SORT_TYPE = "COL_FILE_SORT_TYPE";
    protected static final String CN_ASCENDING = "COL_FILE_SORT_ASC";
    protected static final String CN_SEPARATE = "COL_FILE_SORT_SEPARATE";
    protected static final String CN_FOLDER_SORT_UP = "COL_FOLDER_SORT_UP";
    protected static final String CN_NATURAL_SORT = "COL_NATURAL_SORT";
    protected static final String CN_USE_FOLDER_SORT = "COL_USE_FOLDER_SORT";
    protected static final String CN_FOLDER_NAME_ASCEND = "COL_FOLDER_NAME_ASCEND";
    protected static final String CN_FOLDER_NATURAL = "COL_FOLDER_NATURAL";

    /**
     * The folder column is TEXT unique not null, so a second insert for the same folder path
     * fails; that is why save updates an existing row instead of inserting. The eight settings
     * columns are plain INTEGERs with no defaults.
     */
    public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT unique not null, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER);", TABLE_NAME, CN_ID, CN_FOLDER, CN_SORT_TYPE, CN_ASCENDING, CN_SEPARATE, CN_FOLDER_SORT_UP, CN_NATURAL_SORT, CN_USE_FOLDER_SORT, CN_FOLDER_NAME_ASCEND, CN_FOLDER_NATURAL);
    /**
     * db is read from sortDatabase only once, in the constructor, so the FileSortDatabase must
     * already be opened when the DAO is built; otherwise db holds whatever getDatabase() returned
     * then, null before open().
     */
    private SQLiteDatabase db = null;
    private FileSortDatabase sortDatabase = null;

    public FileSortDao(FileSortDatabase sortDatabase) {
        super();
        this.sortDatabase = sortDatabase;
        if (this.sortDatabase != null)
            this.db = this.sortDatabase.getDatabase();
    }

    /**
     * Only a stored value of exactly 1 reads as true; 0 or any other number reads as false.
     */
    private static boolean readBoolean(Cursor cursor, String column) {
        if (cursor.getInt(cursor.getColumnIndex(column)) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Encodes a flag as 1 or 0, the form readBoolean turns back into true or false.
     */
    private static int toInt(boolean value) {
        if (value)
            return 1;
        else
            return 0;
    }

    /**
     * 폴더정보 삭제
     */
    public void deleteByFolder(String folder) {
        if (sortDatabase == null || sortDatabase.isOpen() == false)
            return;
        // A folder with no row, or a closed database, gives -1 here, so nothing is deleted;
        // autoincrement ids start at 1, so any stored row passes the check.
        int _id = getIdByFolder(folder);
        if (_id > 0) {
            db.delete(TABLE_NAME, CN_ID + "=" + _id, null);
        }
    }

    /**
     * 전체 정보 수
     */
    public int count() {
        if (sortDatabase == null || sortDatabase.isOpen() == false)
            return 0;
        int count = 0;

        // Counts by fetching every row and reading the cursor's row count, so the cost grows with
        // the table size.
        String strQuery = String.format("SELECT * FROM %s  ", TABLE_NAME);
        Cursor cursor = db.rawQuery(strQuery, null);
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * folder명으로 조회
     */
    public FolderSortInfo findByFolder(String folder) {
        if (sortDatabase == null || sortDatabase.isOpen() == false)
            return null;
        FolderSortInfo info = null;
        // Matches the folder string exactly. Because of the unique constraint at most one row can
        // match, and only the first row is read.
        Cursor cursor = db.query(true, TABLE_NAME, null, CN_FOLDER + " = ?", new String[] { folder }, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(CN_ID));
                    String strFolder = cursor.getString(cursor.getColumnIndex(CN_FOLDER));
                    info = new FolderSortInfo(id, strFolder);
                    info.sortType = cursor.getInt(cursor.getColumnIndex(CN_SORT_TYPE));
                    info.ascending = readBoolean(cursor, CN_ASCENDING);
                    info.separate = readBoolean(cursor, CN_SEPARATE);
                    info.folderSortUp = readBoolean(cursor, CN_FOLDER_SORT_UP);
                    info.naturalSort = readBoolean(cursor, CN_NATURAL_SORT);
                    info.useFolderSort = readBoolean(cursor, CN_USE_FOLDER_SORT);
                    info.folderNameAscend = readBoolean(cursor, CN_FOLDER_NAME_ASCEND);
                    info.folderNatural = readBoolean(cursor, CN_FOLDER_NATURAL);
                }
            } catch (Exception e) {
                // An exception is logged and swallowed; if it happens partway through, the partly
                // filled info built so far is returned, or null if the row was never read.
                AppLog.logThrowable(e);
            } finally {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * 추가
     */
    public boolean insert(FolderSortInfo info) {
        if (sortDatabase == null || sortDatabase.isOpen() == false)
            return false;
        boolean ret = false;

        ContentValues values = new ContentValues();
        values.put(CN_FOLDER, info.folder);
        values.put(CN_SORT_TYPE, info.sortType);
        values.put(CN_ASCENDING, info.ascending);
        values.put(CN_SEPARATE, info.separate);
        values.put(CN_FOLDER_SORT_UP, info.folderSortUp);
        values.put(CN_NATURAL_SORT, info.naturalSort);
        values.put(CN_USE_FOLDER_SORT, info.useFolderSort);
        values.put(CN_FOLDER_NAME_ASCEND, info.folderNameAscend);
        values.put(CN_FOLDER_NATURAL, info.folderNatural);
        // SQLiteDatabase.insert returns -1 on failure, for example when the folder already has a
        // row, and the new row id otherwise, so a non-negative value means success.
        long rowid = db.insert(TABLE_NAME, null, values);
        if (rowid >= 0)
            ret = true;
        return ret;
    }

    /**
     * 저장,추가
     */
    public boolean save(FolderSortInfo info) {
        if (sortDatabase == null || sortDatabase.isOpen() == false)
            return false;
        boolean ret = false;

        // -1 means the folder has no row yet, since the closed-database case already returned
        // above; in that case the call goes to insert. Otherwise every column of the found row is
        // rewritten.
        int id = getIdByFolder(info.folder);
        if (id < 0) {
            return insert(info);
        } else {
            ContentValues values = new ContentValues();
            values.put(CN_FOLDER, info.folder);
            values.put(CN_SORT_TYPE, info.sortType);
            values.put(CN_ASCENDING, toInt(info.ascending));
            values.put(CN_SEPARATE, toInt(info.separate));
            values.put(CN_FOLDER_SORT_UP, toInt(info.folderSortUp));
            values.put(CN_NATURAL_SORT, toInt(info.naturalSort));
            values.put(CN_USE_FOLDER_SORT, toInt(info.useFolderSort));
            values.put(CN_FOLDER_NAME_ASCEND, toInt(info.folderNameAscend));
            values.put(CN_FOLDER_NATURAL, toInt(info.folderNatural));
            // update returns the number of rows changed; matching on the primary key, this is 0 or
            // 1.
            ret = (db.update(TABLE_NAME, values, CN_ID + " = ?", new String[] { String.valueOf(id) }) > 0);
            return ret;
        }

    }

    public int getIdByFolder(String folder) {
        if (sortDatabase == null || sortDatabase.isOpen() == false)
            return -1;
        int id = -1;
        // Only the _id column is fetched; if no row matches, id stays -1, which save and
        // deleteByFolder read as "not stored".
        Cursor cursor = db.query(true, TABLE_NAME, new String[] { CN_ID }, CN_FOLDER + " = ?", new String[] { folder }, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(CN_ID));
            }
            cursor.close();
        }
        return id;
    }

}
