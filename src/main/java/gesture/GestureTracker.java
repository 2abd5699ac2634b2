package gesture;

/**
 * Where the current touch went down, so that the lift can be told apart as a swipe or a tap.
 */
public class GestureTracker {
    private float downX;
    private float downY;

    public GestureTracker(float downX, float downY) {
        this.downX = downX;
        this.downY = downY;
    }

    public void setDownPoint(float x, float y) {
        downX = x;
        downY = y;
    }

    public float getDownX() {
        return downX;
    }

    public float getDownY() {
        return downY;
    }
}
