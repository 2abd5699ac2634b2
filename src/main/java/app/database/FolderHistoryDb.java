/*
 * Keeps a table of recently opened folders inside the database owned by RecentFileDb, each row
 * holding the folder's absolute path, its name and a millisecond timestamp. add first calls touch,
 * which looks the row up by path through findId and refreshes its time, so a new row is inserted
 * only for a folder not yet stored. queryRange lists rows newest first, and trimToLimit deletes
 * the oldest rows beyond 20. Each query method returns an empty or failure value when the shared
 * database is not open, so RecentFileDb.open must have succeeded first.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.Vector;

import org.test.flashtest.util.AppLog;

public class FolderHistoryDb {
	private final static String TABLE_NAME = "TB_FOLDER_OPEN_HISTORY";
	private final static String COL_ID = "_id";
	private final static String COL_PATH = "COL_PATH";
	private final static String COL_NAME = "COL_NAME";
	private final static String COL_TIME = "COL_TIME";

	/**
	 * Run by RecentFileDb's open helper when the database is created, so these column names must
	 * match the constants the queries below use.
	 */
	public static final String CREATE_SQL = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, " + "%s TEXT, " + "%s TEXT, "
			+ "%S INTEGER);", TABLE_NAME, COL_ID, COL_PATH, COL_NAME, COL_TIME);

	private RecentFileDb database = null;

	public FolderHistoryDb(RecentFileDb db) {
		this.database = db;
	}

	/**
	 * Counts the rows, then deletes as many of the lowest COL_TIME rows as exceed the cap.
	 */
	public void trimToLimit() {
		if (!database.isOpen())
			return;
		int rowCount = 0;

		String strQuery = String.format("SELECT count(*) FROM %s ", TABLE_NAME);
		Cursor c = database.db.rawQuery(strQuery, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					rowCount = c.getInt(0);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				c.close();
			}
		}
		int limit = 20;
		// Example: 23 rows gives rowCount - limit = 3, so the 3 least recently touched folders are
		// removed and the 20 newest remain.
		if (rowCount > limit) {
			try {
				strQuery = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s ORDER BY %s asc limit %d)", TABLE_NAME, COL_ID, COL_ID, TABLE_NAME, COL_TIME, rowCount - limit);
				database.db.execSQL(strQuery);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				c.close();
			}
		}
	}
	
	/**
	 * Ordering is applied before offset and limit, so offset 0 and limit 10 yield the ten most
	 * recently touched folders; a read error is logged and the rows read so far are returned.
	 */
	public Vector<FolderHistoryItem> queryRange(int offset, int limit) {
		Vector<FolderHistoryItem> v = new Vector<FolderHistoryItem>();

		if (!database.isOpen())
			return v;

		String strQuery = String.format("SELECT * FROM %s ORDER BY %s DESC limit %d offset %d", TABLE_NAME, COL_TIME, limit, offset);
		Cursor c = database.db.rawQuery(strQuery, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					int id = c.getInt(c.getColumnIndex(COL_ID));
					String path = c.getString(c.getColumnIndex(COL_PATH));
					long time = c.getLong(c.getColumnIndex(COL_TIME));
					v.add(new FolderHistoryItem(id, path, time));
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				c.close();
			}
		}
		return v;
	}

	/**
	 * Returns false both when the folder was already stored (only its time is refreshed) and when
	 * it cannot be inserted; true means a new row was added, since insert reports failure as -1.
	 */
	public boolean add(File folder) {
		if (!database.isOpen())
			return false;
		if (touch(folder)) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(COL_PATH, folder.getAbsolutePath());
		values.put(COL_NAME, folder.getName());
		values.put(COL_TIME, System.currentTimeMillis());
		long row = database.db.insert(TABLE_NAME, null, values);
		return row >= 0;
	}

	/**
	 * Returns true only when a row with this folder's path exists and its time was updated to now.
	 */
	public boolean touch(File folder) {
		if (!database.isOpen())
			return false;
		int index = findId(folder);
		if (index < 0) {
			return false;
		}

		ContentValues cv = new ContentValues();
		cv.put(COL_TIME, System.currentTimeMillis());
		int cnt = database.db.update(TABLE_NAME, cv, COL_ID + " = ?", new String[] { String.valueOf(index) });
		return cnt > 0;
	}

	/**
	 * Matches the stored text exactly against getAbsolutePath, and returns the first matching _id
	 * or -1 when none matches or the database is closed.
	 */
	public int findId(File folder) {
		if (!database.isOpen())
			return -1;
		Cursor c = database.db.query(true, TABLE_NAME, new String[] { COL_ID, COL_PATH }, COL_PATH + " = ?", new String[] { folder.getAbsolutePath() }, null, null, null, null);
		int ret = -1;
		if (c.moveToFirst()) {
			int columnIndex = c.getColumnIndex(COL_ID);
			ret = c.getInt(columnIndex);
		}
		c.close();
		return ret;
	}

	public static class FolderHistoryItem {
		public int rowId;
		public String path;
		public long time;

		public FolderHistoryItem(int rowId, String path, long time) {
			this.rowId = rowId;
			this.path = path;
			this.time = time;
		}
	}
}
