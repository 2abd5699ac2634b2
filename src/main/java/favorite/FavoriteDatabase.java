package favorite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the helper and SQLiteDatabase for the favorites table. FavoriteDao takes getDatabase() when
 * it is built, so open this first.
 */
public class FavoriteDatabase {
    /**
     * The database name
     */
    private final String databaseName = "Favoriate.db";
    /**
     * The database version
     */
    private final int databaseVersion = 1;
    private DbHelper helper = null;
    private SQLiteDatabase database = null;
    private Context context = null;

    /**
     * a constructor
     *
     * @param context
     *            the context to open the database
     */
    public FavoriteDatabase(Context context) {
        super();
        this.context = context;
    }

    /**
     * a method to close this
     */
    public void close() {
        // Closing twice, or before open, does nothing.
        if (!isOpen())
            return;

        helper.close();
        helper = null;
        database.close();
        database = null;
    }

    /**
     * a method to get the SQLiteDatabase
     *
     * @return the SQLiteDatabase
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * a method to check this is opened
     *
     * @return true if this is opened, false otherwise
     */
    public boolean isOpen() {
        // Counts as open only when both fields are set and the SQLite handle itself still reports
        // open.
        if (helper == null || database == null || !database.isOpen())
            return false;

        return true;
    }

    /**
     * a method to open this
     *
     * @return this if opened, null otherwise
     */
    public FavoriteDatabase open() {
        // Without a context nothing can be opened, and callers get null instead of this.
        if (context == null)
            return null;
        try {
            // Reuses the open handle instead of creating a second helper.
            if (isOpen())
                return this;

            helper = new DbHelper(context);
            database = helper.getWritableDatabase();
            // Every failure path resets the fields, so isOpen stays false and a later open can try
            // again.
            if (database == null) {
                helper = null;
                return null;
            } else if (!database.isOpen()) {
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

    private class DbHelper extends SQLiteOpenHelper {

        /**
         * a constructor
         *
         * @param context
         *            the context to open the database
         *
         */
        public DbHelper(Context context) {
            super(context, databaseName, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(FavoriteDao.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change drops the table and recreates it, so stored favorites are lost.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", FavoriteDao.TABLE_NAME));
            this.onCreate(db);
        }

    }
}
