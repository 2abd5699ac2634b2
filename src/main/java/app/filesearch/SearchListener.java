package app.filesearch;

import java.util.ArrayList;

import org.test.flashtest.browser.search.newsearch.FolderItem;

/**
 * Callbacks for search progress and results.
 */
public interface SearchListener {
    /**
     * Receives single found items, ready batches and progress values during a search.
     */
    void onItemFound(int start, FolderItem item);
    void onBatchReady(ArrayList batch);
    void onProgress(int value);
}
