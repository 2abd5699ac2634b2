package bubble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level shows a tilt as degrees, percent or rise per 12, and stops at each type's largest value. */
public class DisplayTypeTest {

    @Test
    public void convertsTheTiltAndClampsAtTheLargestShownValue() {
        assertEquals("12.3°", DisplayType.ANGLE.format(-12.34f));
        assertEquals("100.0%", DisplayType.INCLINATION.format(45f));
        assertEquals("12.00/12", DisplayType.ROOF_PITCH.format(45f));
        assertEquals("999.9%", DisplayType.INCLINATION.format(89.99f));
        assertEquals("99.99/12", DisplayType.ROOF_PITCH.format(90f));
    }
}
