package editor.thumbnail;

import android.graphics.Bitmap;

import editor.filter.ImageFilter;

/**
 * One preview of the filter strip: its picture, its filter (null for the unfiltered picture) and
 * its name.
 */
public class ThumbnailItem {
    public Bitmap image;
    public ImageFilter imageFilter;
    public String name;
}
