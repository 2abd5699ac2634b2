/*
 * Stores and reads reading-history rows in one SQLite table reached through a HistoryDatabase.
 * Each method first checks that the helper is open and otherwise returns an empty list, false or
 * null without touching the database, so the HistoryDatabase must be opened before use. Cursors
 * are closed in finally blocks, and exceptions while reading them are logged rather than thrown.
 * trimOldEntries caps the table at 20 rows, and getRecentEntries reads at most 20 rows, largest
 * COL_DATE first.
 */
package app.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.test.flashtest.util.AppLog;

public class ComicHistoryDao {
	public static final String TABLE_NAME = "TB_COMIC_HISTORY_INFO";

	public static final String COL_ID = "_id";
	public static final String COL_PATH = "COL_PATH";
	public static final String COL_TYPE = "COL_TYPE";
	public static final String COL_DATE = "COL_DATE";
	public static final String COL_SIZE = "COL_SIZE";
	public static final String COL_ETC = "COL_ETC";

	/**
	 * Columns in order: autoincrement integer id, TEXT path, INTEGER type, date and size, TEXT
	 * etc; HistoryDatabase runs this when the database file is first created.
	 */
	public static final String createTableSql = String
			.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT);", TABLE_NAME,
					/* cols */
					COL_ID, COL_PATH, COL_TYPE, COL_DATE, COL_SIZE, COL_ETC);

	private HistoryDatabase dbHelper;
	/**
	 * Taken from the helper once, at construction, so open() must already have succeeded or this
	 * is null.
	 */
	private SQLiteDatabase db;

	public ComicHistoryDao(HistoryDatabase dbHelper) {
		this.dbHelper = dbHelper;
		this.db = dbHelper.getDatabase();
	}

	public void clearAll() {
		if (!dbHelper.isOpen()) {
			return;
		}
		db.delete(TABLE_NAME, null, null);
	}

	public boolean deleteById(int id) {
		if (!dbHelper.isOpen()) {
			return false;
		}

		// Returns true whenever the database is open, whether or not a row with that id existed.
		db.delete(TABLE_NAME, COL_ID + "=" + id, null);
		return true;
	}

	public void trimOldEntries() {
		if (!dbHelper.isOpen()) {
			return;
		}

		// Counts rows first to work out how many must be removed.
		String sql = String.format("SELECT count(*) FROM %s ", TABLE_NAME);
		Cursor cursor = db.rawQuery(sql, null);
		int count = 0;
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

		// Keeps the 20 rows with the largest _id and deletes the rest. For example, 25 rows gives
		// limitDelete 5, removing the five smallest ids, which are the earliest inserted since _id
		// autoincrements. This orders by _id, while queryEntries orders by COL_DATE.
		if (count > 20) {
			try {
				int limitDelete = count - 20;
				String delsql = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s ORDER BY %s asc limit %d)", TABLE_NAME, COL_ID, COL_ID, TABLE_NAME,
						COL_ID, limitDelete);
				db.execSQL(delsql);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	public Vector getRecentEntries() {
		return queryEntries(0, 20);
	}

	/**
	 * Pages by COL_DATE descending, with limit and offset bound as strings into LIMIT ? OFFSET ?.
	 * For example, offset 20 and limit 20 return the 21st to 40th rows.
	 */
	public Vector queryEntries(int offset, int limit) {
		Vector<ComicHistoryEntry> resultList = new Vector<>();
		if (!dbHelper.isOpen()) {
			return resultList;
		}

		String sql = String.format("SELECT * FROM %s ORDER BY %s DESC LIMIT ? OFFSET ?", TABLE_NAME, COL_DATE);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(limit), String.valueOf(offset) });

			if (cursor != null && cursor.moveToFirst()) {
				int idColumnIndex = cursor.getColumnIndex(COL_ID);
				int pathColumnIndex = cursor.getColumnIndex(COL_PATH);
				int typeColumnIndex = cursor.getColumnIndex(COL_TYPE);
				int pnoColumnIndex = cursor.getColumnIndex(COL_DATE);
				int pageColumnIndex = cursor.getColumnIndex(COL_SIZE);
				int srmColumnIndex = cursor.getColumnIndex(COL_ETC);

				// Ensure all of the columns exist
				if (idColumnIndex == -1 || pathColumnIndex == -1 || typeColumnIndex == -1 || pnoColumnIndex == -1 || pageColumnIndex == -1 || srmColumnIndex == -1) {
					AppLog.logError("ComicTbDao", "One or more columns not found in cursor");
					return resultList;
				}

				do {
					int id = cursor.getInt(idColumnIndex);
					String path = cursor.getString(pathColumnIndex);
					int type = cursor.getInt(typeColumnIndex);
					long pno = cursor.getLong(pnoColumnIndex);
					long page = cursor.getLong(pageColumnIndex);
					String srm = cursor.getString(srmColumnIndex);

					ComicHistoryEntry comicTb = new ComicHistoryEntry(id, type, path, pno, page, srm);
					resultList.add(comicTb);

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return resultList;
	}

	/**
	 * pno is stored in COL_DATE, page in COL_SIZE and srm in COL_ETC, the same columns
	 * queryEntries reads them back from. SQLiteDatabase.insert returns -1 on failure, so the
	 * result is true only when a row was added.
	 */
	public boolean insert(int type, String path, long pno, long page, String srm) {
		if (!dbHelper.isOpen()) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put(COL_TYPE, type);
		values.put(COL_PATH, path);
		values.put(COL_DATE, pno);
		values.put(COL_SIZE, page);
		values.put(COL_ETC, srm);

		long col = db.insert(TABLE_NAME, null, values);
		return col >= 0;
	}

	public boolean update(int recId, int type, String path, long pno, long page, String srm) {
		if (!dbHelper.isOpen()) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put(COL_TYPE, type);
		values.put(COL_PATH, path);
		values.put(COL_DATE, pno);
		values.put(COL_SIZE, page);
		values.put(COL_ETC, srm);

		String selection = "" + COL_ID + " = ?";
		String[] selectionArgs = { String.valueOf(recId) };

		// update returns the number of rows changed, so false also covers a recId that no longer
		// exists.
		long updatedRows = db.update(TABLE_NAME, values, selection, selectionArgs);
		return updatedRows > 0;
	}

	public ComicHistoryEntry findByPath(String path) {
		if (!dbHelper.isOpen()) {
			return null;
		}

		Cursor cursor = null;
		try {
			// Reads through dbHelper.database with a distinct query; if several rows share the
			// path, only the first row returned is used.
			cursor = dbHelper.database.query(true, TABLE_NAME, null, COL_PATH + " = ?", new String[] { path }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int idColumnIndex = cursor.getColumnIndex(COL_ID);
				int typeColumnIndex = cursor.getColumnIndex(COL_TYPE);
				int pnoColumnIndex = cursor.getColumnIndex(COL_DATE);
				int pageColumnIndex = cursor.getColumnIndex(COL_SIZE);
				int srmColumnIndex = cursor.getColumnIndex(COL_ETC);

				// Ensure all of the columns exist
				if (idColumnIndex == -1 || typeColumnIndex == -1 || pnoColumnIndex == -1 || pageColumnIndex == -1 || srmColumnIndex == -1) {
					AppLog.logError("ComicTbDao", "One or more columns not found in cursor");
					return null;
				}

				int id = cursor.getInt(idColumnIndex);
				int type = cursor.getInt(typeColumnIndex);
				long pno = cursor.getLong(pnoColumnIndex);
				long page = cursor.getLong(pageColumnIndex);
				String srm = cursor.getString(srmColumnIndex);

				return new ComicHistoryEntry(id, type, path, pno, page, srm);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Reads only the _id column, returning null when the path is absent, the database is closed or
	 * the query throws.
	 */
	public Integer findIdByPath(String path) {
		if (!dbHelper.isOpen()) {
			return null;
		}

		Cursor cursor = null;
		try {
			cursor = dbHelper.database.query(true, TABLE_NAME, new String[] { COL_ID }, COL_PATH + " = ?", new String[] { path }, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int idColumnIndex = cursor.getColumnIndex(COL_ID);
				if (idColumnIndex != -1) {
					return cursor.getInt(idColumnIndex);
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

}
