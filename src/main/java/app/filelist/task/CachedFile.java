/*
 * Wraps a java.io.File so that the directory test, file test, modification time, length and
 * lowercased name are each computed at most once per instance and then served from a field. Each
 * getter pairs a private loaded flag with a public cached value. The values never refresh after
 * the first read, so a file that changes later keeps the answers it gave first.
 */
package app.filelist.task;

import java.io.File;
import java.io.Serializable;

public class CachedFile extends File implements Serializable {

    private boolean lengthLoaded = false;
    private boolean isDirectoryLoaded = false;
    private boolean isFileLoaded = false;
    private boolean lastModifiedLoaded = false;
    private boolean nameLoaded = false;

    /**
     * These public fields are filled lazily by the matching getters. Reading them before the
     * getter has run gives these defaults, not the file's real state.
     */
    public long cachedLength = 0;
    public boolean cachedIsDirectory = false;
    public boolean cachedIsFile = false;
    public long cachedLastModified = 0;
    public String lowerName = "";

    public CachedFile(File dir, String name) {
        super(dir, name);
    }

    public String getLowerName() {
        if (!nameLoaded) {
            nameLoaded = true;
            // The no-argument toLowerCase uses the default locale.
            lowerName = super.getName().toLowerCase();
        }
        return lowerName;
    }

    @Override
    public boolean isDirectory() {
        if (!isDirectoryLoaded) {
            isDirectoryLoaded = true;
            cachedIsDirectory = super.isDirectory();
        }
        return cachedIsDirectory;
    }

    @Override
    public boolean isFile() {
        if (!isFileLoaded) {
            isFileLoaded = true;
            cachedIsFile = super.isFile();
        }
        return cachedIsFile;
    }

    @Override
    public long lastModified() {
        if (!lastModifiedLoaded) {
            lastModifiedLoaded = true;
            cachedLastModified = super.lastModified();
        }
        return cachedLastModified;
    }

    @Override
    public long length() {
        if (!lengthLoaded) {
            lengthLoaded = true;
            cachedLength = super.length();
            // A negative length is clamped to zero, so callers that compare or add sizes never see
            // a value below zero.
            if (cachedLength < 0) {
                cachedLength = 0;
            }
        }
        return cachedLength;
    }
}
