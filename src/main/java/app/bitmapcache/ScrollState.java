package app.bitmapcache;

/**
 * A list's scroll position, pushed when a folder is entered and popped on the way back: the first
 * visible row, that row's top offset in pixels, and the row that was tapped (-1 when none).
 */
public class ScrollState {
    public final int position;
    public final int offset;
    public final int clickedIndex;

    public ScrollState(int position, int offset) {
        this(position, offset, -1);
    }

    public ScrollState(int position, int offset, int clickedIndex) {
        this.position = position;
        this.offset = offset;
        this.clickedIndex = clickedIndex;
    }
}
