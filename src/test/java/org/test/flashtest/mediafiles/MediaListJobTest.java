package org.test.flashtest.mediafiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import mediadb.TestMediaStore;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;

import app.bitmapcache.ImageInfo;
import ui.filelist.FileListAdapter;

/** The start page's photo button: the media list shows the media library's photo folders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class MediaListJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static File file(String path, int size) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Test
    public void photoListShowsEachFolderOfPhotosWithItsCount() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        store.add(file("DCIM/Camera/a.jpg", 100), "Camera", 1L);
        store.add(file("DCIM/Camera/b.jpg", 200), "Camera", 2L);
        store.add(file("Pictures/Screenshots/s.png", 50), "Screenshots", 3L);
        store.add(file("Music/song.mp3", 70), "Music", 4L);

        Intent start = new Intent(app, MediaFileListActivity.class)
                .putExtra("media_type", MediaFileListFragment.MediaType.Photo.ordinal());
        MediaFileListActivity screen = Robolectric.buildActivity(MediaFileListActivity.class, start).setup().get();
        RecyclerView list = screen.findViewById(R.id.fileListRv);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null || list.getAdapter().getItemCount() == 0) {
            if (System.currentTimeMillis() > end) break;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("{Camera=2, Screenshots=1}", shown(list));
        for (int i = 0; i < list.getChildCount(); i++) { // a photo folder shows its photo's thumbnail, not a folder
            ImageView thumb = list.getChildAt(i).findViewById(R.id.thumbIv);
            int icon = shadowOf(thumb.getDrawable()).getCreatedFromResId();
            assertTrue(icon != R.drawable.folder_basic && icon != R.drawable.folder_basic__2);
        }

        // A pull to refresh queries the media library again.
        store.add(file("DCIM/Camera/c.jpg", 300), "Camera", 5L);
        ((SwipeRefreshLayout) screen.findViewById(R.id.refreshView)).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) screen.getSupportFragmentManager().findFragmentById(R.id.fragment)).onRefresh();
        end = System.currentTimeMillis() + 10000;
        while (!shown(list).equals("{Camera=3, Screenshots=1}") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("{Camera=3, Screenshots=1}", shown(list));
    }

    private static String shown(RecyclerView list) {
        TreeMap<String, Integer> shown = new TreeMap<>();
        for (Object o : ((FileListAdapter) list.getAdapter()).getItems()) {
            ImageInfo row = (ImageInfo) o;
            shown.put(row.file.getName(), row.itemCount);
        }
        return shown.toString();
    }
}
