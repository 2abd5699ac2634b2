package showcase;

/**
 * Hook the image viewer calls when its tutorial ends. It reported the event to analytics, which
 * this build has no service for, so it does nothing.
 */
public class ShowcaseHelper {

    public static void track() {
    }
}
