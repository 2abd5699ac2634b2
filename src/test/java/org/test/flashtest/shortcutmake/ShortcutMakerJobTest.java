package org.test.flashtest.shortcutmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import app.settings.AppPaths;
import app.shortcut.ActivityListFragment;
import app.shortcut.AppListFragment;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageJobTest;

/** Job 56: a launcher shortcut made for an installed app's activity. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutMakerJobTest {

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
    }

    @Test
    public void pickedAppGetsAPinnedShortcutThatStartsIt() {
        CreateShortCutActivity maker = Robolectric.buildActivity(CreateShortCutActivity.class).setup().get();
        StartPageJobTest.waitFor(() -> maker.findViewById(R.id.appListview) != null
                && ((ListView) maker.findViewById(R.id.appListview)).getAdapter().getCount() > 0);
        ListView apps = maker.findViewById(R.id.appListview);
        ListAdapter rows = apps.getAdapter();
        apps.performItemClick(rows.getView(0, null, apps), 0, rows.getItemId(0));

        Intent edit = shadowOf(maker).getNextStartedActivity();
        assertEquals(StartPageActivity.class.getName(), edit.getStringExtra("extra_class_path"));
        CreateShortCutEditActivity editor = Robolectric.buildActivity(CreateShortCutEditActivity.class, edit).setup().get();
        StartPageJobTest.waitFor(() -> true);
        editor.findViewById(R.id.createBtn).performClick();

        List<ShortcutInfo> pinned = editor.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(editor.getString(R.string.app_name), pinned.get(0).getShortLabel().toString());
        assertEquals(StartPageActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }

    /** Waits until the maker lists the apps, then gives the view of its page of the given type. */
    private static View listedPage(CreateShortCutActivity maker, Class<?> pageType) {
        StartPageJobTest.waitFor(() -> maker.findViewById(R.id.appListview) != null
                && ((ListView) maker.findViewById(R.id.appListview)).getAdapter().getCount() > 0);
        View page = null;
        for (Fragment f : maker.getSupportFragmentManager().getFragments()) {
            if (pageType.isInstance(f)) page = f.getView();
        }
        return page;
    }

    /** Search finds the app; stepping to the match and closing the search at once leaves the list showing. */
    @Test
    public void searchClosedRightAfterSteppingToAMatch() {
        CreateShortCutActivity maker = Robolectric.buildActivity(CreateShortCutActivity.class).setup().get();
        View page = listedPage(maker, AppListFragment.class);
        maker.findViewById(R.id.btn_search).performClick();
        ((EditText) page.findViewById(R.id.edtSearchWord)).setText(maker.getString(R.string.app_name));
        StartPageJobTest.waitFor(() -> true);

        page.findViewById(R.id.btnForward).performClick();
        page.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, page.findViewById(R.id.searchLayout).getVisibility());
    }

    /** On the activities page: stepping to a match and then clearing the search text at once leaves the search open. */
    @Test
    public void activitySearchClearedRightAfterSteppingToAMatch() {
        CreateShortCutActivity maker = Robolectric.buildActivity(CreateShortCutActivity.class).setup().get();
        View page = listedPage(maker, ActivityListFragment.class);
        maker.getViewPager().setCurrentItem(1);
        maker.findViewById(R.id.btn_search).performClick();
        EditText search = page.findViewById(R.id.edtSearchWord);
        search.setText(maker.getString(R.string.app_name));
        StartPageJobTest.waitFor(() -> true);

        page.findViewById(R.id.btnForward).performClick();
        search.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, page.findViewById(R.id.searchLayout).getVisibility());
    }

    /** A crop app that answers OK with no intent, having only written its output file: that file goes on to the rotate preview. */
    @Test
    public void cropAnsweredWithoutAnIntentGoesOnToThePreview() throws Exception {
        CreateShortCutActivity maker = Robolectric.buildActivity(CreateShortCutActivity.class).setup().get();
        StartPageJobTest.waitFor(() -> maker.findViewById(R.id.appListview) != null
                && ((ListView) maker.findViewById(R.id.appListview)).getAdapter().getCount() > 0);
        ListView apps = maker.findViewById(R.id.appListview);
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, apps.getAdapter().getItemId(0));
        Intent edit = shadowOf(maker).getNextStartedActivity();
        CreateShortCutEditActivity editor = Robolectric.buildActivity(CreateShortCutEditActivity.class, edit).setup().get();

        File crop = new File(AppPaths.tempDeleteDir, "temp_shortcut_1234.jpg");
        crop.getParentFile().mkdirs();
        Files.copy(Paths.get(edit.getStringExtra("extra_image_file_path")), crop.toPath());
        editor.onActivityResult(3, Activity.RESULT_OK, null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.previewIv));
    }
}
