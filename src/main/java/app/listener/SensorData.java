package app.listener;

/**
 * Which side of the device faces down, as the level reads it from gravity: LANDING lies flat,
 * TOP stands on its bottom edge with the top up, BOTTOM stands on its top edge, LEFT and RIGHT
 * stand on a long side.
 */
public enum SensorData {
    LANDING, TOP, BOTTOM, LEFT, RIGHT;

    /** Flat orientation measures pitch and roll; the upright ones measure the balance angle. */
    public boolean isFlat() {
        return this == LANDING;
    }
}
