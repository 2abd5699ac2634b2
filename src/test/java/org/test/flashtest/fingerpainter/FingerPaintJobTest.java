package org.test.flashtest.fingerpainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;

/** The finger painter as the start page's tool opens it: a new painting drawn, saved on leaving, listed; a long press deletes one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class FingerPaintJobTest {

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void stroke(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 80, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 80, 0));
    }

    @Test
    public void newPaintingIsSavedAsPictureAndListed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<FingerPaintListActivity> listController = Robolectric.buildActivity(FingerPaintListActivity.class,
                new Intent(app, FingerPaintListActivity.class)).setup();
        FingerPaintListActivity list = listController.get();
        GridView grid = list.findViewById(R.id.paintGrid);
        int count = grid.getAdapter().getCount();
        list.findViewById(R.id.newPaintBtn).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View canvas = paint.findViewById(R.id.paintView);
        stroke(canvas);
        paint.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(paint::isFinishing);

        File saved = new File(FingerPaintListActivity.getPaintDir(), next.getStringExtra("work_filename"));
        assertTrue(saved.exists());
        BufferedImage picture = ImageIO.read(saved);
        assertEquals(canvas.getWidth(), picture.getWidth());
        assertEquals(canvas.getHeight(), picture.getHeight());

        listController.pause().resume();
        assertEquals(count + 1, grid.getAdapter().getCount());
        assertEquals(saved, grid.getAdapter().getItem(0));
    }

    /** The brush just chosen heads the recent brushes, also once the list is full. */
    @Test
    public void newestBrushHeadsAFullHistory() throws Exception {
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class,
                new Intent(RuntimeEnvironment.getApplication(), FingerPaint.class).putExtra("pref_filename", "brushes")
                        .putExtra("work_filename", "brushes.png").putExtra("back_img_filename", "brushes_back.jpg")).setup().get();
        View brush = paint.findViewById(R.id.brushBtn);
        for (int i = 0; i < 10; i++) {
            brush.performClick();
        }
        paint.findViewById(R.id.colorScrollViewContent).findViewWithTag(3).performClick();
        brush.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFFF0000, ((app.paint2.TextStyle) paint.getHistoryAdapter().getItem(0)).fillPaint.getColor());
    }

    @Test
    public void longPressDeletesThePaintingAndItsBackground() throws Exception {
        File picture = new File(FingerPaintListActivity.getPaintDir(), "paint_1.png");
        File back = new File(FingerPaintListActivity.getBackImageDir(), "paint_1_back.jpg");
        picture.getParentFile().mkdirs();
        back.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", back);
        FingerPaintListActivity list = Robolectric.buildActivity(FingerPaintListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FingerPaintListActivity.class)).setup().get();
        GridView grid = list.findViewById(R.id.paintGrid);
        int count = grid.getAdapter().getCount();
        int position = 0;
        while (!picture.equals(grid.getAdapter().getItem(position))) {
            position++;
        }

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count - 1, grid.getAdapter().getCount());
        assertTrue(!picture.exists() && !back.exists());
    }
}
