/*
 * Opens and closes the SQLite file that holds the reading-history table, creating the table with
 * ComicHistoryDao's SQL. open returns this on success or when already open, and null on failure,
 * resetting the fields so isOpen stays false.
 */
package app.history;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * database wrapper
 */
public class HistoryDatabase {

	private Context context = null;

	private final String dbName = "ComicHistory.db";
	private final int dbVersion = 1;

	private OpenHelper helper = null;
	/**
	 * Public and read directly by ComicHistoryDao's lookups; null whenever the wrapper is closed.
	 */
	public SQLiteDatabase database = null;

	public HistoryDatabase(Context context) {
		this.context = context;
	}

	public void close() {
		if (!isOpen())
			return;
		helper.close();
		helper = null;
		database.close();
		database = null;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public boolean isOpen() {
		if (helper != null && database != null && database.isOpen())
			return true;
		else
			return false;
	}

	/**
	 * Returns null without trying when no context was given.
	 */
	public HistoryDatabase open() {

		if (context == null) {
			return null;
		}

		try {
			if (isOpen()) {
				return this;
			}

			helper = new OpenHelper(context);
			database = helper.getWritableDatabase();

			if (database == null) {
				helper = null;
				return null;
			}
			if (!database.isOpen()) {
				helper = null;
				database = null;
				return null;
			}
		} catch (SQLException e) {
			helper = null;
			database = null;
			return null;
		}
		return this;

	}

	private class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) {
			super(context, dbName, null, dbVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(ComicHistoryDao.createTableSql);
		}

		/**
		 * Any version change drops the history table and recreates it empty, so stored rows are
		 * lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", ComicHistoryDao.TABLE_NAME));
			onCreate(db);
		}

	}

}
