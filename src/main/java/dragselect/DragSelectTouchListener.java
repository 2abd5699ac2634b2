package dragselect;

/**
 * Drag selection over the browser's list: the listener hears when the selection is cleared.
 */
public class DragSelectTouchListener {

    public interface Listener {
        void onClear();
    }
}
