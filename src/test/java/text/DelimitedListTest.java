package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Folder lists and basket entries are stored joined with "/##/" or "||". */
public class DelimitedListTest {

    @Test
    public void splitsOnTheWholeSeparatorAndKeepsEmptyValues() {
        DelimitedList list = new DelimitedList("/sdcard/a/##//sdcard/b/##/", "/##/");
        assertEquals(3, list.size());
        assertEquals("/sdcard/a", list.nextToken());
        assertEquals("/sdcard/b", list.nextToken());
        assertEquals("", list.nextToken());
        assertFalse(list.hasMoreTokens());
        assertEquals("x|y", new DelimitedList("x|y||z", "||").get(0));
    }

    @Test
    public void emptyTextHoldsNothing() {
        assertEquals(0, new DelimitedList("", "||").getCount());
    }
}
