package org.test.flashtest.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.BrowserHost;
import org.test.flashtest.browser.FileBrowserActivity;

/** Job 4: a favourite folder added on the favourites screen is listed there and opens from the browser's favourites. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteJobTest {

    @Test
    public void anAddedFavouriteFolderOpensFromTheBrowser() throws Exception {
        File root = BrowserHost.storage("favs");
        BrowserHost.file(new File(root, "Trips"), "map.txt", "m");
        FileBrowserActivity browser = BrowserHost.open(root, root);
        Activity host = browser.getParent();
        host.findViewById(R.id.favoriateSettingIv).performClick();
        FavoriteActivity screen = Robolectric.buildActivity(FavoriteActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        BrowserHost.settle();

        screen.findViewById(R.id.addBtn).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(add.getWindow().getDecorView(), EditText.class)).setText("My trips");
        withText(add.getWindow().getDecorView(), screen.getString(R.string.fav_sel_folder)).performClick();
        BrowserHost.settle();
        View folders = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        openFolder(folders, "favs");
        openFolder(folders, "Trips");
        folders.findViewById(R.id.ok).performClick();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserHost.settle();

        ListView list = screen.findViewById(R.id.list);
        FavoriteItem added = (FavoriteItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("My trips", added.name);
        assertEquals(new File(root, "Trips").getPath(), added.folder);

        host.findViewById(R.id.favoriateTv).performClick();
        AlertDialog favourites = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = favourites.getListView();
        int at = -1;
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            if ("My trips".equals(names.getAdapter().getItem(i).toString())) at = i;
        }
        assertTrue(at >= 0);
        names.performItemClick(null, at, at);
        BrowserHost.settle();
        assertEquals(Arrays.asList("..", "map.txt"), BrowserHost.shown(browser));
    }

    /** A row's Modify renames the favourite and its Delete removes it, in the store as on screen. */
    @Test
    public void aFavouriteIsRenamedThenDeleted() throws Exception {
        File trips = BrowserHost.storage("Trips");
        new FavoriteDao(ImageViewerApp.thumbnailCache).add("Trips", trips.getPath());
        FavoriteActivity screen = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        BrowserHost.settle();
        ListView list = screen.findViewById(R.id.list);
        int last = list.getAdapter().getCount() - 1;

        list.getAdapter().getView(last, null, list).findViewById(R.id.changeBtn).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(edit.getWindow().getDecorView(), EditText.class)).setText("Holidays");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserHost.settle();
        assertEquals("Holidays", ((FavoriteItem) list.getAdapter().getItem(last)).name);

        list.getAdapter().getView(last, null, list).findViewById(R.id.deleteBtn).performClick();
        BrowserHost.settle();
        assertEquals(last, list.getAdapter().getCount());
        assertEquals(last, new FavoriteDao(ImageViewerApp.thumbnailCache).getItems(0, 0).size());
    }

    /** Taps the folder of that name in the folder picker's grid once it is shown, and waits for its listing. */
    private static void openFolder(View picker, String name) {
        GridView grid = picker.findViewById(R.id.gridview);
        View[] row = new View[1];
        BrowserHost.waitFor(() -> (row[0] = shownRow(picker, grid, name)) != null);
        if (row[0] == null) throw new AssertionError("folder " + name + " not shown");
        grid.performItemClick(row[0], grid.getFirstVisiblePosition() + grid.indexOfChild(row[0]), 0);
        BrowserHost.waitFor(() -> shownRow(picker, grid, name) == null);
    }

    private static View shownRow(View picker, GridView grid, String name) {
        picker.measure(0, 0);
        picker.layout(0, 0, 480, 800);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.folderName);
            if (name.contentEquals(label.getText())) return grid.getChildAt(i);
        }
        return null;
    }

    private static View find(View root, Class<?> type) {
        ArrayList<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (type.isInstance(v)) return v;
            if (v instanceof android.view.ViewGroup) {
                for (int c = 0; c < ((android.view.ViewGroup) v).getChildCount(); c++) all.add(((android.view.ViewGroup) v).getChildAt(c));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
