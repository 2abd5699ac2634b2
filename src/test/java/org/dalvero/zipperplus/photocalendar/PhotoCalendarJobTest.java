package org.dalvero.zipperplus.photocalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mediadb.TestMediaStore;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;

/** The photo calendar's tabs: the media library's photos grouped by month and by album. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class PhotoCalendarJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestMediaStore store;

    private static long taken(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis();
    }

    private File photo(String path) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[16]);
        }
        return f;
    }

    @Before
    public void photos() throws IOException {
        store = TestMediaStore.install();
        store.add(photo("DCIM/Camera/a.png"), "Camera", taken(2024, 3, 5));
        store.add(photo("DCIM/Camera/b.png"), "Camera", taken(2024, 3, 20));
        store.add(photo("Pictures/Trip/c.png"), "Trip", taken(2023, 12, 25));
    }

    /** Waits until the list of the screen has an adapter, then lists each row's shown texts. */
    private static List<String> rows(Activity screen, int listId) throws InterruptedException {
        ListView list = screen.findViewById(listId);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = list.getAdapter();
        assertNotNull("no list shown", adapter);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.separatorBar, R.id.name, R.id.size}) {
                TextView t = row.findViewById(id);
                if (t != null) text.append(t.getText());
            }
            shown.add(text.toString());
        }
        return shown;
    }

    /**
     * The month tab, started with the intent the tab host (PhotoAlbumTabActivity) gives it; the host
     * itself can't be started here, as Robolectric's TabActivity hands out an empty TabHost.
     */
    @Test
    public void monthTabGroupsThePhotosByMonthNewestFirst() throws Exception {
        Activity months = Robolectric.buildActivity(ShowMonthActivity.class, new Intent(app, ShowMonthActivity.class)).setup().get();

        assertEquals("[2024, 3 month (2), 2023, 12 month (1)]", rows(months, R.id.album_list).toString());

        ListView list = months.findViewById(R.id.album_list);
        list.performItemClick(null, 1, 1);
        Intent grid = shadowOf(months).getNextStartedActivity();
        assertEquals(ShowMonthGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("2024", grid.getStringExtra("Year"));
        assertEquals("3", grid.getStringExtra("Month"));
    }

    @Test
    public void albumTabListsEachAlbumWithItsCount() throws Exception {
        Activity albums = Robolectric.buildActivity(ShowAlbumActivity.class, new Intent(app, ShowAlbumActivity.class)).setup().get();
        assertEquals("[Camera(2), Trip(1)]", rows(albums, R.id.album_list).toString());
    }
}
