/*
 * Builds recycle-bin or hidden-zone entries for files and provides helpers to its
 * TrashNameResolver and RecycleBinScanner, which the constructor creates with a reference back to
 * this manager. createTrashEntry resolves the file's real path, maps it to a trash root through
 * the recyclebin settings singleton, and then picks the entry type from the mode. Other methods
 * test whether a path is on external storage and remove files or folders through FileOps.
 */
package app.storage2;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import k6.HiddenZoneEntry;

import recyclebin.AbstractRecycleTarget;
import recyclebin.RecycleTarget;
import recyclebin.RecycledFile;

import fileops.FileOps;

import zone.StorageMode;

public class RecycleBinManager {

    private recyclebin.RecycleBinManager trashSettings;

    private TrashNameResolver nameResolver;

    private RecycleBinScanner binScanner;

    public RecycleBinManager() {
        trashSettings = recyclebin.RecycleBinManager.getInstance();
        nameResolver = new TrashNameResolver(this);
        binScanner = new RecycleBinScanner(this, trashSettings);
    }

    /**
     * Returns null for any mode other than RECYCLE_BIN and HIDDEN_ZONE. Given metadata is reused;
     * otherwise the resolver may supply a name, and a null name falls back to the constructor
     * without one.
     */
    public RecycleTarget createTrashEntry(StorageMode.ModeKind trashMode, File originFile, RecycleTarget metadata) {
        AbstractRecycleTarget recycleTarget = null;

        String resolvedOrg = getRootPath(originFile);
        File incomeFile = new File(resolvedOrg);
        String recycleRoot = toTrashName(resolvedOrg);

        switch (trashMode) {
            case RECYCLE_BIN: {
                if (metadata != null) {
                    recycleTarget = new RecycledFile(incomeFile, metadata);
                } else {
                    String recycledName = nameResolver.resolveName(incomeFile, recycleRoot);
                    if (recycledName == null) {
                        recycleTarget = new RecycledFile(incomeFile, recycleRoot);
                    } else {
                        recycleTarget = new RecycledFile(incomeFile, recycleRoot, recycledName);
                    }
                }
                break;
            }
            case HIDDEN_ZONE: {
                // Metadata of any other type is ignored here, and a fresh entry is built from the
                // trash root.
                if (metadata != null && metadata instanceof HiddenZoneEntry) {
                    recycleTarget = new HiddenZoneEntry(incomeFile, (HiddenZoneEntry) metadata);
                } else {
                    recycleTarget = new HiddenZoneEntry(incomeFile, recycleRoot);
                }
                break;
            }
            default: {
                break;
            }
        }
        return recycleTarget;
    }

    /**
     * Falls back to the unresolved pathname when canonicalization throws IOException, so the
     * result may be relative or non-canonical.
     */
    public String getRootPath(File ambiguous) {
        String fullPath = null;
        try {
            fullPath = FileUtils.getRealPath(ambiguous);
        } catch (IOException e) {
            // Avoid if error, at least we got the "pathname".
            fullPath = ambiguous.getPath();
        }
        return fullPath;
    }

    public TrashNameResolver getNameResolver() {
        return nameResolver;
    }

    public RecycleBinScanner getBinScanner() {
        return binScanner;
    }

    public String toTrashName(String pckg) {
        return trashSettings.getRootFor(pckg);
    }

    /**
     * This is a plain string-prefix test: if the root is "/storage/emulated/0", then
     * "/storage/emulated/01/x" also matches.
     */
    public boolean isOnExternalStorage(String absoluteFilepath) {
        String ext = Environment.getExternalStorageDirectory().getPath();
        return absoluteFilepath.startsWith(ext);
    }

    public void removeFileOrFolder(File toDeleteFile) throws IOException {
        // Missing paths go to FileOps.removeMissing; existing paths are routed by whether they are
        // a directory or a file.
        if (!toDeleteFile.exists()) {
            FileOps.removeMissing(toDeleteFile);
        } else {
            if (toDeleteFile.isDirectory())
                FileOps.removeFolder(toDeleteFile);
            else
                FileOps.removeFile(toDeleteFile);
        }
    }
}
