package transfer;

import android.content.Context;

public abstract class AppContext {

    /**
     * Until their setters run, the root path is null, the label is empty and enabled is false.
     */
    private static String rootPath = null;
    private static String label = "";
    private static boolean enabled = false;

    public static String getLabel() {
        return AppContext.label;
    }

    /**
     * Null until setContext receives a non-null context.
     */
    private static Context context = null;

    public static Context getContext() {
        return context;
    }

    public static String getRootPath() {
        return rootPath;
    }

    public static boolean isEnabled() {
        return AppContext.enabled;
    }


    /**
     * Set the label.
     *
     * @param label The label to store.
     */
    public static void setLabel (String label) {
        AppContext.label = label;
    }

    /**
     * Set the Android context.
     *
     * @param context The context to store; null is ignored.
     */
    public static void setContext (Context context) {
        // A null argument leaves the stored context as it was, so this setter cannot clear it.
        if (context != null)
            AppContext.context = context;
    }

    /**
     * Sets the enabled flag.
     *
     * @param enabled the new value.
     * @see #isEnabled
     */
    public static void setEnabled (boolean enabled) {
        AppContext.enabled = enabled;
    }

    /**
     * Sets the root path.
     *
     * @param rootPath the new root path.
     * @see #getRootPath
     */
    public static void setRootPath (String rootPath) {
        AppContext.rootPath = rootPath;
    }

}
