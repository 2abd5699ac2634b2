/*
 * Holds one row of a file list: the file, its names and path, type codes, display flags, and the
 * loaded image as a bitmap, soft and weak references and a drawable. One constructor takes the row
 * values as arguments and the other derives path and names from the file; recycle drops all image
 * state.
 */
package app.filebrowser.copymove;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import app.otg.SafFile;

public class CachedImage
{
    public File file;
    public String name = "";
    public String displayName = "";
    public int fileType = 0;
    public int entryType = 0;
    public int depth;
    /**
     * Starts at -1 until a child count is stored; position below likewise starts at -1.
     */
    public int childCount = -1;
    public boolean hideCheckbox;
    public String extension  = "";
    public String note = "";
    public boolean selected = false;
    public boolean highlighted = false;
    public boolean dropTarget = false;
    public boolean matched = false;
    public boolean parentRow = false;
    public int position = -1;
    
    public String title = "";
    public String subtitle = "";
    public long lastModified = 0;
    public String absolutePath = "";

    public BitmapDrawable drawable;
    public Bitmap bitmap;
    public SoftReference softBitmapRef;
    public WeakReference weakBitmapRef;
    public boolean filled = false;

    /** entryType is the row kind (1 file, 2 folder), as every caller passes it first; fileType the file type. */
    public CachedImage(File file, int entryType, int fileType, boolean hideCheckbox, String name) {
        this.file = file;
        this.fileType = fileType;
        this.entryType = entryType;
        this.hideCheckbox = hideCheckbox;
        // The name argument is stored as name and displayName; the extension field keeps its empty
        // default.
        this.name = name;
        this.displayName = name;
    }
    
    /**
     * file must not be null, since its path and name are read at once; only this constructor fills
     * absolutePath, which the other leaves empty.
     */
    public CachedImage(File file) {
        this.file = file;
        this.absolutePath = this.file.getAbsolutePath();
        this.name = this.file.getName();
        this.displayName = this.name;
    }

    /** Releases the bitmap, its references and the drawable. */
    public void recycle() {
        // A SafFile also gets its parent cache cleared; each reference is cleared before being
        // dropped, so its referent is released even where another holder keeps the reference
        // object.
        if (file != null && file instanceof SafFile) {
            ((SafFile)file).clearParentCache();
        }
        bitmap= null;
        if (softBitmapRef != null)
            softBitmapRef.clear();
        softBitmapRef = null;
        if (weakBitmapRef != null) {
            weakBitmapRef.clear();
        }
        weakBitmapRef = null;
        drawable = null;
    }

}
