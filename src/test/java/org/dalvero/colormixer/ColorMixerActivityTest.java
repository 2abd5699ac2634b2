package org.dalvero.colormixer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import colorname.ColorTracker;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The colour mixer as the photo colour picker's menu opens it: two palette picks mixed 50/50. */
@RunWith(RobolectricTestRunner.class)
public class ColorMixerActivityTest {

    private static void pick(RecyclerView palette, int position) {
        palette.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        palette.layout(0, 0, 1080, palette.getMeasuredHeight());
        palette.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mixingRedAndBlueShowsTheMixedColourAndItsName() {
        ColorMixerActivity activity = Robolectric.buildActivity(ColorMixerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView palette = activity.findViewById(R.id.colorRv);

        pick(palette, 2); // red
        pick(palette, 5); // blue

        String[] names = activity.getResources().getStringArray(R.array.color_names);
        String name = names[new ColorTracker(0xFF7F007F).getColorIndex()];
        assertEquals("#7F007F (" + name + ")", ((TextView) activity.findViewById(R.id.blendedColorTv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectedColorLayout).getVisibility());

        activity.findViewById(R.id.colorResetTv).performClick();
        assertEquals("", ((TextView) activity.findViewById(R.id.blendedColorTv)).getText().toString());
    }
}
