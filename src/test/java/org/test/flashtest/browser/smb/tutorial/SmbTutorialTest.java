package org.test.flashtest.browser.smb.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.smb.SmbSelectAccountAct;

/** The SMB tutorial: shown on the first visit to the account screen only, paged, closed from its last page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class SmbTutorialTest {
    @Test
    public void firstVisitShowsTheTutorialWhichClosesFromItsLastPage() {
        SmbSelectAccountAct first = Robolectric.buildActivity(SmbSelectAccountAct.class).setup().get();
        Intent tutorial = shadowOf(first).getNextStartedActivity();
        assertEquals(SmbTutorialAct.class.getName(), tutorial.getComponent().getClassName());
        SmbSelectAccountAct second = Robolectric.buildActivity(SmbSelectAccountAct.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());

        SmbTutorialAct screen = Robolectric.buildActivity(SmbTutorialAct.class, tutorial).setup().get();
        ViewPager pager = screen.findViewById(R.id.pager);
        int pages = pager.getAdapter().getCount();
        assertTrue(pages > 1);
        assertTrue(((TextView) pager.findViewById(R.id.expTv)).getText().length() > 0);
        pager.setCurrentItem(pages - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View close = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View c = pager.getChildAt(i).findViewById(R.id.closeButton);
            if (c != null && c.getVisibility() == View.VISIBLE) {
                close = c;
            }
        }
        close.performClick();
        assertTrue(screen.isFinishing());
    }
}
