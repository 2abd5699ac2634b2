package bubble;

import java.util.Locale;

/**
 * How the level shows a tilt: as an angle in degrees, as an inclination in percent, or as a roof
 * pitch in rise per 12 of run. Values past a type's largest shown value stay at it.
 */
public enum DisplayType {
    ANGLE("%.1f°", 99.9f), INCLINATION("%.1f%%", 999.9f), ROOF_PITCH("%.2f/12", 99.99f);

    private final String format;
    private final float max;

    DisplayType(String format, float max) {
        this.format = format;
        this.max = max;
    }

    public float convert(float angle) {
        float a = Math.abs(angle);
        float value;
        switch (this) {
            case INCLINATION:
                value = a >= 90 ? max : (float) (Math.tan(Math.toRadians(a)) * 100);
                break;
            case ROOF_PITCH:
                value = a >= 90 ? max : (float) (Math.tan(Math.toRadians(a)) * 12);
                break;
            default:
                value = a;
                break;
        }
        return Math.min(value, max);
    }

    public String format(float angle) {
        return String.format(Locale.US, format, convert(angle));
    }
}
