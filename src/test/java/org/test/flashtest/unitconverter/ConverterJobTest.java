package org.test.flashtest.unitconverter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;

/** The unit converter as the start page's tool opens it: pick temperature, key in a value, read it converted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ConverterJobTest {

    private static String result(ConverterDetailActivity d) {
        return ((TextView) d.findViewById(R.id.converter_result)).getText().toString();
    }

    @Test
    public void temperatureKeyedInIsShownInTheChosenUnit() {
        ConverterMainActivity main = Robolectric.buildActivity(ConverterMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConverterMainActivity.class)).setup().get();
        ListView list = main.findViewById(R.id.unitListview);
        list.performItemClick(null, 2, 2);
        Intent next = shadowOf(main).getNextStartedActivity();
        ConverterDetailActivity d = Robolectric.buildActivity(ConverterDetailActivity.class, next).setup().get();
        assertEquals(main.getString(R.string.converter_type_temperature), d.getTitle().toString());

        d.findViewById(R.id.button1).performClick();
        d.findViewById(R.id.button0).performClick();
        d.findViewById(R.id.button0).performClick();
        assertEquals("212", result(d));

        d.findViewById(R.id.buttonInv).performClick();
        assertEquals("-100", ((TextView) d.findViewById(R.id.converter_value)).getText().toString());
        assertEquals("-148", result(d));

        Spinner target = d.findViewById(R.id.converter_unit_select_target);
        target.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.converter_unit_k), target.getSelectedItem());
        assertEquals("173.15", result(d));
    }

    /** Mileage: a negative zero reads 0 (no division by zero), and mpg (UK) turns into about 0.83 mpg (US). */
    @Test
    public void mileageTakesNegativeZeroAndConvertsUkToUsGallons() {
        ConverterMainActivity main = Robolectric.buildActivity(ConverterMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConverterMainActivity.class)).setup().get();
        ((ListView) main.findViewById(R.id.unitListview)).performItemClick(null, 9, 9);
        ConverterDetailActivity d = Robolectric.buildActivity(ConverterDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(main.getString(R.string.converter_type_mileage), d.getTitle().toString());

        d.findViewById(R.id.buttonInv).performClick();
        d.findViewById(R.id.button0).performClick();
        assertEquals("0", result(d));

        ((Spinner) d.findViewById(R.id.converter_unit_select_source)).setSelection(1);
        ((Spinner) d.findViewById(R.id.converter_unit_select_target)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        d.findViewById(R.id.buttonC).performClick();
        d.findViewById(R.id.button1).performClick();
        d.findViewById(R.id.button0).performClick();
        assertEquals("8.326757", result(d));
    }

    /** A value with a zero after the point, as 1.05, is keyed in as typed. */
    @Test
    public void zeroAfterThePointIsKept() {
        ConverterMainActivity main = Robolectric.buildActivity(ConverterMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConverterMainActivity.class)).setup().get();
        ((ListView) main.findViewById(R.id.unitListview)).performItemClick(null, 2, 2);
        ConverterDetailActivity d = Robolectric.buildActivity(ConverterDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (int id : new int[] {R.id.button1, R.id.buttonPoint, R.id.button0, R.id.button5}) {
            d.findViewById(id).performClick();
        }
        assertEquals("1.05", ((TextView) d.findViewById(R.id.converter_value)).getText().toString());
        assertEquals("33.89", result(d));
    }
}
