/*
 * Presents a Storage Access Framework document as a java.io.File, so file-oriented code can browse
 * and delete USB storage through a tree URI. The File path comes from the document URI through
 * OtgFileUtils.getTreeRootPath. Name, type, time, size and flags are kept in fields filled from a
 * listing. Permission, existence, delete, child count and listing go to DocumentsHelper queries
 * against the stored URI. listFiles gives each child this object as its cached parent, and
 * getParentFile returns that before trying a path-based lookup.
 */
package app.otg;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract.Document;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.bitmapcache.ViewerSettings;
import app.settings.AppPaths;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.HashUtils;
import org.test.flashtest.util.StringUtils;

public class SafFile extends File implements Serializable
{
    private String name;
    private boolean directory;
    private long lastModifiedTime;
    private long length;
    private int flags;
    private Uri uri;
    private Context context;
    /**
     * Only the listing constructor sets this; clearParentCache drops it so that getParentFile
     * recomputes the parent.
     */
    private SafFile parentCache;
    private String mimeType;

    private boolean lengthCached;

    /**
     * In this constructor, time, size, flags and MIME type stay at their defaults, so lastModified
     * returns 0 and length queries the provider on its first call for a file.
     */
    public SafFile(Context context, Uri sDocumentUri, boolean isDirectory, String displayName)
    {
        super(OtgFileUtils.getTreeRootPath(context, sDocumentUri));
        this.context = context;
        this.uri = sDocumentUri;
        this.directory = isDirectory;
        this.name = displayName;
        parentCache = null;
    }

    /**
     * Used for listed children. The MIME type can raise the directory flag to true but never
     * clears it.
     */
    public SafFile(Context context, SafFile parent, Uri sDocumentUri, boolean isDirectory, String displayName, long lastModifiedTime, String mimeType, long length, int flags) {
        super(OtgFileUtils.getTreeRootPath(context, sDocumentUri));
        this.context = context;
        this.parentCache = parent;
        this.uri = sDocumentUri;
        this.directory = isDirectory;
        this.name = displayName;
        this.lastModifiedTime = lastModifiedTime;
        this.mimeType = mimeType;
        this.length = length;
        this.flags = flags;
        if (Document.MIME_TYPE_DIR.equals(mimeType)) {
            directory = true;
        }
    }

    /**
     * Builds a path in the temporary delete directory from a hash of this file's path plus its
     * lowercased extension. A name without a dot, or one ending in a dot, gets no extension; for
     * example, Photo.JPG gives the hash followed by .jpg. Returns the empty string if hashing
     * throws.
     */
    public String getLocalCopyPath() {
        File diskDir = new File(AppPaths.tempDeleteDir);
        if (!diskDir.exists()) {
            diskDir.mkdirs();
        }
        String srcName = this.getName();
        int dotIdx = srcName.lastIndexOf('.');
        String ext = "";
        if (dotIdx >= 0 && (dotIdx < srcName.length() -1)) {
            ext = srcName.substring(dotIdx + 1).toLowerCase();
        }
        String filename = "";
        try {
            filename = new File(diskDir, HashUtils.toHash(this.getAbsolutePath())).getAbsolutePath();
            if (StringUtils.isNotEmpty(ext)) {
                filename += "." + ext;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return filename;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean canRead() {
        return DocumentsHelper.canReadUri(context, uri, false);
    }

    @Override
    public boolean canWrite() {
        return DocumentsHelper.canWriteUri(context, uri);
    }

    @Override
    public boolean delete() {
        // Only an explicit TRUE counts as success, so a null from a failed reflective call becomes
        // false.
        return Boolean.TRUE.equals(DocumentsHelper.deleteDocument(context.getContentResolver(), uri));
    }

    public int getChildCount() {
        return DocumentsHelper.getChildCount(context, uri);
    }

    @Override
    public boolean exists() {
        return DocumentsHelper.documentExists(context.getContentResolver(), uri);
    }

    public void clearParentCache() {
        this.parentCache = null;
    }

    /**
     * Returns the derived tree path unchanged, without any filesystem resolution; getCanonicalPath
     * does the same.
     */
    @Override
    public String getAbsolutePath() {
        return this.getPath();
    }

    @Override
    public String getCanonicalPath() {
        return this.getPath();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The checks run in order. A cached parent from listFiles wins first. A path equal to a
     * registered USB drive root returns null, so navigation stops at the drive. Otherwise, when
     * the plain filesystem parent is unreadable, it is looked up as a SAF document and wrapped as
     * a directory. If that lookup finds nothing, the ordinary File parent is returned.
     */
    @Override
    public File getParentFile() {
        if (parentCache != null) {
            return parentCache;
        }
        for(File f : (Vector<File>) ViewerSettings.usbDrives) {
            if (getAbsolutePath().equalsIgnoreCase(f.getAbsolutePath())) {
                return null;
            }
        }
        File parentFile = super.getParentFile();
        if (parentFile != null && !parentFile.canRead()) {
            DocumentFile targetDoc = OtgFileUtils.getExistingDocument(context, parentFile);
            if (targetDoc != null) {
                return new SafFile(context, targetDoc.getUri(), true, targetDoc.getName());
            }
        }
        return super.getParentFile();
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isFile() {
        return !directory;
    }

    @Override
    public long lastModified() {
        return lastModifiedTime;
    }

    @Override
    public long length() {
        // A stored length of 0 on a file triggers a single provider size query. lengthCached
        // prevents repeats, so a truly empty document is not queried on every call.
        if (length == 0 && isFile() && !lengthCached)
        {
            lengthCached = true;
            length = DocumentsHelper.getDocumentSize(context, uri);
        }
        return length;
    }

    @Override
    public File[] listFiles() {
        // Each child is wrapped with this object as its parent. Null, rather than an empty array,
        // is returned when no children were read, whether the folder is empty or the query failed.
        ArrayList<File> res = new ArrayList<>();
        DocumentsHelper.DocumentInfo[] docList = DocumentsHelper.listDocuments(context, uri);
        if (docList != null && docList.length > 0) {
            for(DocumentsHelper.DocumentInfo info : docList) {
                SafFile sf = new SafFile(context, this, info.uri, info.isDirectory, info.displayName, info.lastModified, info.mimeType, info.size, info.flags);
                res.add(sf);
            }
            SafFile[] result = new SafFile[res.size()];
            res.toArray(result);
            return result;
        } else {
            return null;
        }
    }

}
