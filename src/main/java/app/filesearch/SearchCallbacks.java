/*
 * Offers a static item-found hook that ignores its listener, count and item.
 */
package app.filesearch;

import org.test.flashtest.browser.search.newsearch.FolderItem;

public abstract class SearchCallbacks {

    // Does nothing.
    public static void notifyItemFound(SearchListener listener, int count, FolderItem item) {
    }
}
