package org.test.flashtest.viewer.hex;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hex viewer's search field takes hex digits only. */
@RunWith(RobolectricTestRunner.class)
public class HexInputFilterTest {

    @Test
    public void typedOrPastedTextKeepsOnlyHexDigits() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new HexInputFilter()});
        field.setText("1g2 Ff");
        assertEquals("12Ff", field.getText().toString());
        field.getText().insert(2, "zz0a");
        assertEquals("120aFf", field.getText().toString());
    }

    @Test
    public void acceptedInputIsLeftAsIs() {
        SpannableStringBuilder dest = new SpannableStringBuilder("00");
        assertEquals(null, new HexInputFilter().filter("cafe", 0, 4, dest, 2, 2));
    }
}
