package org.dalvero.zipperplus.photocalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import mediadb.TestMediaStore;
import note.ExifNoteStore;
import tasks.Ui;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;

/** Job 46: the photo calendar's tabs on the media library's photos: by album, by month, by day with notes and the pager. */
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

    /** The photo calendar as the start page's tool opens it, on the tab of that index (0 album, 1 month, 2 calendar). */
    private static Activity tab(int index) throws Exception {
        Ui.allowEmbeddedActivities();
        PhotoAlbumTabActivity tabs = Robolectric.buildActivity(PhotoAlbumTabActivity.class).setup().get();
        tabs.getTabHost().setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getLocalActivityManager().getActivity("tag" + index);
    }

    @Test
    public void monthTabGroupsThePhotosByMonthNewestFirst() throws Exception {
        Activity months = tab(1);
        assertEquals("[2024, 3 month (2), 2023, 12 month (1)]", rows(months, R.id.album_list).toString());

        ListView list = months.findViewById(R.id.album_list);
        list.performItemClick(null, 1, 1);
        Intent grid = shadowOf(months).getNextStartedActivity();
        assertEquals(ShowMonthGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("2024", grid.getStringExtra("Year"));
        assertEquals("3", grid.getStringExtra("Month"));
    }

    /** Opening the photo calendar gives a camera photo the date its EXIF names, in the media library. */
    @Test
    public void openingTakesAPhotosDateFromItsExif() throws Exception {
        File shot = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/shot.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        exif.saveAttributes();
        store.add(shot, "Camera", shot.lastModified() / 1000 * 1000); // no date taken known: the file's time

        Ui.allowEmbeddedActivities();
        PhotoAlbumTabActivity tabs = Robolectric.buildActivity(PhotoAlbumTabActivity.class).setup().get();
        Ui.until("the load", () -> tabs.findViewById(R.id.loadingInfoLayout).getVisibility() == View.GONE);
        Calendar exifDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        exifDate.clear();
        exifDate.set(2020, 0, 2, 3, 4, 5);
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"datetaken"}, "_data = ?", new String[]{shot.getPath()}, null)) {
            c.moveToFirst();
            assertEquals(exifDate.getTimeInMillis(), c.getLong(0));
        }
    }

    @Test
    public void albumTabListsEachAlbumWithItsCount() throws Exception {
        assertEquals("[Camera(2), Trip(1)]", rows(tab(0), R.id.album_list).toString());
    }

    /** The calendar lists the day's photos; a note is written into the photo's EXIF; a tap opens the day's pager. */
    @Test
    public void calendarTabKeepsANoteInThePhotoAndOpensTheDaysPager() throws Exception {
        File today = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/today.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", today);
        ExifInterface camera = new ExifInterface(today.getPath()); // a camera's picture carries EXIF
        camera.setAttribute(ExifInterface.TAG_MAKE, "Camera");
        camera.saveAttributes();
        store.add(today, "Camera", System.currentTimeMillis());

        Activity calendar = tab(2);
        ListView day = calendar.findViewById(R.id.calendar_list);
        Ui.until("today's photo", () -> day.getAdapter().getCount() == 1);
        View row = day.getAdapter().getView(0, null, day);
        row.findViewById(R.id.editBtn).performClick();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.noteEdit)).setText("Birthday");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Birthday", ExifNoteStore.readNote(today.getPath()).message);

        day.performItemClick(null, 0, 0);
        Intent open = shadowOf(calendar).getNextStartedActivity();
        ShowCalendarDetailFastActivity pager = Robolectric.buildActivity(ShowCalendarDetailFastActivity.class, open).setup().get();
        ViewPager photos = pager.findViewById(R.id.gallery);
        Ui.until("pager", () -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1);
    }
}
