/*
 * Callback interface for range changes, per-item loads, cached-item queries, clearing and release.
 */
package app.filebrowser.copymove;

public interface CacheCallback
{
    void onRangeChanged(int start, int end);
    void onItemLoaded(final int i);
    boolean isItemCached(int i);
    void onClear();
    void onRelease();
};
