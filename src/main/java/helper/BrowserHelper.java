package helper;

/**
 * Per-screen helper of the file browser. It holds no resources of its own; release() is called
 * when the screen is destroyed.
 */
public class BrowserHelper {

    public void release() {
    }
}
