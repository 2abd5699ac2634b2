package accessory;

import android.app.Activity;

import app.accessory.AccessoryListLoader;
import app.callback.ResultCallback;

/**
 * Loads the tools of the start page drawer: the saved tool order with hidden tools left out. The
 * callback receives the list of drawer.DrawerIconItem on the main thread.
 */
public class ListDialogHelper {

    private AccessoryListLoader loader;

    public void load(Activity activity, ResultCallback callback) {
        loader = new AccessoryListLoader(activity);
        loader.startLoading(callback);
    }
}
