// Stand-in for the DBViewer screen of the aSQLiteManager app, which the root browser opens on an
// SQLite file (no registry serves the app): lists the tables of the database given in the "db"
// extra with their row counts, under the "file_caption" extra as title.
package dk.andsen.asqlitemanager;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class DBViewer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String caption = getIntent().getStringExtra("file_caption");
        setTitle(caption != null ? caption : getIntent().getStringExtra("db"));
        ArrayList<String> rows = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(getIntent().getStringExtra("db"), null, SQLiteDatabase.OPEN_READONLY);
            ArrayList<String> tables = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"})) {
                while (c.moveToNext()) {
                    tables.add(c.getString(0));
                }
            }
            for (String table : tables) {
                try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM \"" + table.replace("\"", "\"\"") + "\"", null)) {
                    rows.add(table + " (" + (c.moveToFirst() ? c.getLong(0) : 0) + ")");
                }
            }
        } catch (Exception e) {
            rows.add(String.valueOf(e.getMessage()));
        } finally {
            if (db != null) {
                db.close();
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
