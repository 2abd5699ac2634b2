package editor.thumbnail;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the previews of the filter strip and renders each through its filter.
 */
public class ThumbnailBuilder {

    private final List<ThumbnailItem> items = new ArrayList<ThumbnailItem>();

    public void addThumbnail(ThumbnailItem item) {
        items.add(item);
    }

    /** Returns the collected previews with their pictures filtered, and starts a new collection. */
    public List<ThumbnailItem> processThumbnails(Context context) {
        List<ThumbnailItem> result = new ArrayList<ThumbnailItem>(items);
        for (ThumbnailItem item : result) {
            if (item.imageFilter != null && item.image != null) {
                item.image = item.imageFilter.processFilter(item.image);
            }
        }
        items.clear();
        return result;
    }
}
