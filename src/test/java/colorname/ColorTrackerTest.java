package colorname;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The colour pickers name a colour by the nearest RAL colour. */
public class ColorTrackerTest {

    @Test
    public void namesTheNearestRalColour() {
        ColorTracker tracker = new ColorTracker(0xFFFFFFFF);
        assertEquals(9010, tracker.getRalNumber());
        tracker.setColor(0xFFCC0606); // close to traffic red CC0605
        assertEquals(3020, tracker.getRalNumber());
        assertEquals(3020, ColorTracker.RAL_COLORS[tracker.getColorIndex()][0]);
    }
}
