package ftp.remotesite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ftp.db.FtpServerDao;

/**
 * Opens the database of the FTP client's saved servers (FtpServerDao's table), as the app's other
 * setting databases do.
 */
public class DatabaseHolder {
    private static final String DATABASE_NAME = "FtpServer.db";
    /**
     * Raising the version runs onUpgrade, which drops the table and loses every saved server.
     */
    private static final int VERSION = 1;

    private final Context context;
    private OpenHelper helper = null;
    private SQLiteDatabase database = null;

    public DatabaseHolder(Context context) {
        this.context = context;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public boolean isOpen() {
        return helper != null && database != null && database.isOpen();
    }

    /**
     * This holder when open; null when the database can't be opened.
     */
    public DatabaseHolder open() {
        if (isOpen()) {
            return this;
        }
        try {
            helper = new OpenHelper(context);
            database = helper.getWritableDatabase();
            return this;
        } catch (SQLException e) {
            helper = null;
            database = null;
            return null;
        }
    }

    public void close() {
        if (!isOpen()) {
            return;
        }
        helper.close();
        helper = null;
        database = null;
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(FtpServerDao.createTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS TB_FTP_SERVER_INFO");
            onCreate(db);
        }
    }
}
