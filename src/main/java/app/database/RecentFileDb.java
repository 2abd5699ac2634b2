/*
 * Owns the app's SQLite database, opened through the inner helper, which creates three tables
 * (recent files, bookmarks, folder history) and on an upgrade drops and recreates all three,
 * losing their rows. Recent-file rows hold a path and a save date written as text by DATE_FORMAT.
 * touch inserts a path or refreshes its date, and queryRange trims the table to 100 rows and then
 * lists the newest first as ImageInfo. BookmarkStore and FolderHistoryDb are built around this
 * same object and use its public db field, so they work only between open() and close().
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.bitmapcache.ImageInfo;
import fc.BookmarkStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileTypeDetector;

public class RecentFileDb {
	private final String DB_NAME = "SwfViewer.db";
	private final int DB_VERSION = 3;

	/**
	 * Same table as the literal names used throughout this class; onCreate runs this statement
	 * alongside the bookmark and folder history tables.
	 */
	private final String LATEST_CREATE_SQL = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, " + "%s TEXT, " + "%s TEXT);", "TB_LATEST_INFO", "_id",
			"COL_URI", "COL_SAVE_DATE");

	/**
	 * Every field is zero-padded and ordered from year down to second, so comparing two stored
	 * strings as text gives the same order as comparing the times; the ORDER BY on COL_SAVE_DATE
	 * relies on this.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Used only to build the short display label from the parsed save date.
	 */
	private static SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm");

	private DbOpenHelper helper = null;
	/**
	 * Public so that BookmarkStore and FolderHistoryDb can run their statements on the same
	 * connection.
	 */
	public SQLiteDatabase db = null;
	private Context context = null;
	
	private BookmarkStore bookmarks = null;
	private FolderHistoryDb history = null;

	/**
	 * Only wires up the companion stores; nothing is usable until open() succeeds.
	 */
	public RecentFileDb(Context context) {
		this.context = context;
		bookmarks = new BookmarkStore(this);
		history = new FolderHistoryDb(this);
	}

	/**
	 * Rejects a path that already has a row, so each path appears once; returns true only when the
	 * insert yields a row id.
	 */
	private boolean insert(Uri uri, String date) {
		if (!isOpen())
			return false;
		if (contains("TB_LATEST_INFO", normalizePath(uri.getPath()))) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("COL_URI", normalizePath(uri.getPath()));
		values.put("COL_SAVE_DATE", date);
		long row = db.insert("TB_LATEST_INFO", null, values);
		return row >= 0;
	}

	/**
	 * Closes the helper and the connection and nulls both, so isOpen is false afterwards and
	 * open() can be called again.
	 */
	public void close() {
		if (!isOpen())
			return;
		helper.close();
		helper = null;
		db.close();
		db = null;
	}

	public void clear() {
		if (!isOpen())
			return;
		db.delete("TB_LATEST_INFO", null, null);
	}

	/**
	 * Returns true whenever the database is open, whether or not a row with this id existed.
	 */
	public boolean deleteById(String pk) {
		if (!isOpen())
			return false;
		db.delete("TB_LATEST_INFO", "_id=?", new String[] { pk });
		return true;
	}

	/**
	 * Works like the folder history trim but keeps 100 rows and removes the rows with the smallest
	 * COL_SAVE_DATE text, which by the date format are the oldest.
	 */
	public void trimToLimit() {
		if (!isOpen())
			return;
		int rowCount = 0;

		String strQuery = String.format("SELECT count(*) FROM %s ", "TB_LATEST_INFO");
		Cursor c = db.rawQuery(strQuery, null);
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
		int limit = 100;
		if (rowCount > limit) {
			try {
				strQuery = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s  ORDER BY %s asc limit %d)", "TB_LATEST_INFO", "_id", "_id", "TB_LATEST_INFO", "COL_SAVE_DATE", rowCount
						- limit);
				db.execSQL(strQuery);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				c.close();
			}
		}
	}

	public boolean exists(Uri uri) {
		if (!isOpen())
			return false;
		int index = findId("TB_LATEST_INFO", normalizePath(uri.getPath()));
		return (index >= 0);
	}

	/**
	 * Trims first, then pages newest first with limit and offset bound as arguments. Rows whose
	 * file no longer exists are skipped without being deleted, so a page can hold fewer than limit
	 * items.
	 */
	public Vector<ImageInfo> queryRange(int offset, int limit) {
		Vector<ImageInfo> v = new Vector<ImageInfo>();

		if (!isOpen())
			return v;

		trimToLimit();

		String strQuery = String.format("SELECT * FROM %s ORDER BY %s desc limit ? offset ? ", "TB_LATEST_INFO", "COL_SAVE_DATE");
		Cursor c = db.rawQuery(strQuery, new String[] { String.valueOf(limit), String.valueOf(offset) });
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String uri = c.getString(c.getColumnIndex("COL_URI"));
					String dateStr = c.getString(c.getColumnIndex("COL_SAVE_DATE"));
					String nPk = c.getString(c.getColumnIndex("_id"));
					try {
						File f = new File(uri);
						if (!f.exists()) {
							continue;
						}
						ImageInfo ii = new ImageInfo();
						ii.title = f.getName();
						ii.path = f.getAbsolutePath();
						ii.rowId = nPk;
						String fileName = ii.title.toLowerCase();
						// Example: for "photo.PNG" the lowercase name is "photo.png" and st is 5,
						// so ext becomes "png".
						int st = fileName.lastIndexOf('.');
						// An extension is taken only when the dot is not the last character. For
						// example, "a.png" gives "png", while "a." or "a" gives type 0 in
						// fileType.
						if (st >= 0 && st < fileName.length() - 1) {
							String ext = fileName.substring(st + 1);
							ii.fileType = FileTypeDetector.getFileTypeByExtension(ext, fileName);
						} else {
							ii.fileType = 0;
						}
						// A date that fails to parse throws here, and the row is logged and
						// dropped by the inner catch instead of ending the whole query.
						Date date = DATE_FORMAT.parse(dateStr);
						ii.label = SHORT_DATE_FORMAT.format(date);
						ii.cached = true;
						v.add(ii);
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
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
	 * Open means all three hold: a helper exists, a connection exists and that connection reports
	 * itself open.
	 */
	public boolean isOpen() {
		if (helper != null && db != null && db.isOpen())
			return true;
		return false;
	}

	/**
	 * Returns this when already open or newly opened, and null when there is no context or opening
	 * fails; on failure helper and db are reset so isOpen stays false. getWritableDatabase runs
	 * onCreate or onUpgrade as needed.
	 */
	public RecentFileDb open() {
		if (context == null) {
			return null;
		}
		try {
			if (isOpen()) {
				return this;
			}
			helper = new DbOpenHelper(context);
			db = helper.getWritableDatabase();
			if (db == null) {
				helper = null;
				return null;
			} else if (!db.isOpen()) {
				helper = null;
				db = null;
				return null;
			}
			return this;
		} catch (SQLException e) {
			helper = null;
			db = null;
			return null;
		}
	}

	/**
	 * Inserts the path with the current date when no row exists, otherwise rewrites that row's
	 * date; true means a row was inserted or updated.
	 */
	public boolean touch(Uri uri) {
		if (!isOpen())
			return false;
		String currentDate = DATE_FORMAT.format(new Date());
		if (!exists(uri)) {
			return insert(uri, currentDate);
		}

		ContentValues cv = new ContentValues();
		cv.put("COL_SAVE_DATE", currentDate);
		int cnt = db.update("TB_LATEST_INFO", cv, "COL_URI = ?", new String[] { uri.getPath() });
		return cnt > 0;
	}

	/**
	 * Returns the path unchanged; stored keys and lookups both pass through here.
	 */
	public String normalizePath(String path) {
		return path;
	}

	/**
	 * The column list and condition always use _id and COL_URI, so only tables with those columns
	 * can be searched; returns the first match's _id or -1.
	 */
	public int findId(String tables, String key) {
		if (!isOpen())
			return -1;
		Cursor c = db.query(true, tables, new String[] { "_id", "COL_URI" }, "COL_URI = ?", new String[] { key }, null, null, null, null);
		int ret = -1;
		if (c.moveToFirst()) {
			int columnIndex = c.getColumnIndex("_id");
			ret = c.getInt(columnIndex);
		}
		c.close();
		return ret;
	}

	public boolean contains(String tables, String key) {
		return findId(tables, key) > -1;
	}
	
	public BookmarkStore getBookmarks() {
		return bookmarks;
	}
	
	public FolderHistoryDb getHistory() {
		return history;
	}

	private class DbOpenHelper extends SQLiteOpenHelper {

		public DbOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(LATEST_CREATE_SQL);
			db.execSQL(BookmarkStore.createTableSql);
			db.execSQL(FolderHistoryDb.CREATE_SQL);
		}

		/**
		 * Drop errors are logged and onCreate still runs, so the tables are recreated empty even
		 * if a drop failed.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// drop old database
			try {
				db.execSQL(String.format("DROP TABLE IF EXISTS %s", "TB_LATEST_INFO"));
				db.execSQL(String.format("DROP TABLE IF EXISTS %s", "TB_BOOKMARK_INFO"));
				db.execSQL(String.format("DROP TABLE IF EXISTS %s", "TB_FOLDER_OPEN_HISTORY"));
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			onCreate(db);
		}
	}
}
