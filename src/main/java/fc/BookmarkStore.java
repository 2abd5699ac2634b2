/*
 * Keeps folder bookmarks as rows of one SQLite table, reached through the helper's open database
 * and keyed by an autoincrement id. Each operation first checks that the helper is open, and
 * returns false, 0, -1 or an empty list when it is not. Adding, removing and the membership check
 * all rely on findIdByFolder's exact path match, so addBookmark never stores the same path twice.
 * Listing returns rows newest first and drops any whose folder is no longer a directory.
 */
package fc;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.Vector;

import app.database.RecentFileDb;
import org.test.flashtest.util.AppLog;

/**
 * Persistent storage for folder bookmarks using SQLite.
 */
public class BookmarkStore {

	private static final String DATABASE_BOOKMARK_TABLE = "TB_BOOKMARK_INFO";
	private static final String COL_ID = "_id";
	private static final String COL_FOLDER = "COL_FOLDER";
	private static final String COL_NAME = "COL_NAME";

	/**
	 * Schema of the bookmark table: an autoincrement integer id plus text columns for the folder
	 * and the display name. It is public so the table can be created outside this class.
	 */
	public static final String createTableSql = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT);", DATABASE_BOOKMARK_TABLE, COL_ID,
			COL_FOLDER, COL_NAME);

	private RecentFileDb dbHelper;

	public BookmarkStore(RecentFileDb dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * Returns the id of the first row whose folder equals the path exactly, or -1 when no row
	 * matches. The path is bound as a query argument rather than pasted into the SQL.
	 */
	private int findIdByFolder(String folderPath) {
		if (!dbHelper.isOpen())
			return -1;

		Cursor c = dbHelper.db.query(true, DATABASE_BOOKMARK_TABLE, new String[] { COL_ID, COL_FOLDER }, COL_FOLDER + " = ?", new String[] { folderPath }, null, null, null, null);
		int mid = -1;
		if (c.moveToFirst()) {
			mid = c.getInt(c.getColumnIndex(COL_ID));
		}
		c.close();
		return mid;
	}

	/**
	 * Returns false when the database is closed or no row has this path. Once the delete is issued
	 * it returns true, without checking how many rows were removed.
	 */
	public boolean removeByFolder(String folderPath) {
		if (!dbHelper.isOpen())
			return false;

		int mid = findIdByFolder(folderPath);
		if (mid < 0)
			return false;

		dbHelper.db.delete(DATABASE_BOOKMARK_TABLE, COL_ID + "=" + mid, null);
		return true;
	}

	/**
	 * Reads every row in descending id order, so the newest bookmark comes first. Rows whose
	 * folder is not currently a directory are skipped but stay in the table.
	 */
	public Vector getBookmarks(int start, int count) {
		Vector bookmarks = new Vector();
		if (!dbHelper.isOpen())
			return bookmarks;

		String strSql = String.format("SELECT * FROM %s ORDER BY %s DESC", DATABASE_BOOKMARK_TABLE, COL_ID);
		Cursor cs = dbHelper.db.rawQuery(strSql, null);
		if (cs != null) {
			try {
				while (cs.moveToNext()) {
					int mid = cs.getInt(cs.getColumnIndex(COL_ID));
					String path = cs.getString(cs.getColumnIndex(COL_FOLDER));
					String displayName = cs.getString(cs.getColumnIndex(COL_NAME));

					if (new File(path).isDirectory()) {
						BookmarkItem bi = new BookmarkItem(mid, path, displayName);
						bookmarks.add(bi);
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				cs.close();
			}
		}

		return bookmarks;
	}

	/**
	 * Counts every row, including those getBookmarks would skip because their folder is gone, so
	 * the count can be larger than that list.
	 */
	public int getBookmarkCount() {
		if (!dbHelper.isOpen())
			return 0;
		int result = 0;
		String strSql = String.format("SELECT * FROM %s  ", DATABASE_BOOKMARK_TABLE);
		Cursor cs = dbHelper.db.rawQuery(strSql, null);
		if (cs != null) {
			try {
				result = cs.getCount();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				cs.close();
			}
		}

		return result;
	}

	/**
	 * A path that is already stored makes this return false. insert returns -1 on failure, so any
	 * id of 0 or more means the row was added.
	 */
	public boolean addBookmark(String folderPath, String displayName) {
		if (!dbHelper.isOpen())
			return false;

		if (containsFolder(folderPath))
			return false;

		ContentValues values = new ContentValues();

		values.put(COL_FOLDER, folderPath);
		values.put(COL_NAME, displayName);

		return dbHelper.db.insert(DATABASE_BOOKMARK_TABLE, null, values) >= 0;
	}

	/**
	 * Also false when the database is closed, because findIdByFolder then returns -1.
	 */
	public boolean containsFolder(String path) {
		return findIdByFolder(path) > -1;
	}
}
