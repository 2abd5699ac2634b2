/*
 * Finds recently modified files under a root and groups them by folder. collectRecent walks
 * visible folders from each of the root's subfolders down four levels, following only the 50
 * newest subfolders of each folder; buildRecentList adds the root itself, pickRecentFiles keeps up
 * to 4 recent files per folder and the 150 newest overall, and the result is split into per-folder
 * ImageInfo lists wrapped in FileSizeItem. Every set is a TreeSet ordered by the comparator passed
 * in, which buildRecentList gives as byTime.
 */
package app.popup;

import app.bitmapcache.ImageInfo;
import app.model2.FileSizeItem;
import app.settings.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.test.flashtest.util.FileUtils2;

/**
 * Scans folders below a root for files modified within the last 7 days and
 * groups the results by parent folder.
 */
public class RecentFileScanner {

    private final int maxFiles;
    final int maxDepth    = 4;
    final int maxResults  = 150;
    /**
     * 604800000 ms is 7 × 24 × 3600 × 1000, one week; the cutoff is fixed when the scanner is
     * built, so reusing an old scanner measures the week from that moment.
     */
    final long cutoffTime = System.currentTimeMillis() - 604800000L;

    private final Comparator byTime;

    public RecentFileScanner() {
        this.maxFiles    = 50;
        // This orders newest first, and equal lastModified by path, so a TreeSet ordered this way
        // keeps every file and folder.
        this.byTime      = (Comparator<File>) (File lhs,File rhs) -> compareByModified(lhs,rhs);
    }

    /**
     * Each folder is added before the depth test, so with start depth 1 and maxDepth 4 the root's
     * subfolders and three levels beneath them are collected, but only the first three levels are
     * listed.
     */
    private void scanDirs(File dir, TreeSet set, Comparator cmp, int currentDepth, int maxDepth) {
        set.add(dir);
        if (currentDepth >= maxDepth) return;
        File[] top = listTopDirs(dir,maxFiles,cmp);
        if (top == null || top.length == 0) return;
        for (File f : top) scanDirs(f,set,cmp,currentDepth + 1, maxDepth);
    }

    private boolean isRecent(File f) {
        return f.isFile() && !f.isHidden() && f.lastModified() > cutoffTime;
    }

    /**
     * Also skips the folder at AppPaths.zipperRootDir, matched by equal path, when it is listed
     * directly under the root.
     */
    private static boolean isVisibleChildOf(File parent, File f) {
        return f.isDirectory() && !f.isHidden() && !f.equals(parent.getAbsoluteFile());
    }

    private static boolean isVisibleDir(File f) {
        return f.isDirectory() && !f.isHidden();
    }

    private static int compareByModified(File lhs, File rhs) {
        long l = lhs.lastModified();
        long r = rhs.lastModified();
        if (l > r) return -1;
        if (r > l) return 1;
        return lhs.compareTo(rhs);
    }

    private File[] listSubdirs(File dir) {
        if (dir == null || !dir.isDirectory()) return new File[0];
        File rootDir = new File(AppPaths.zipperRootDir);
        File[] result = dir.listFiles(f ->  isVisibleChildOf(rootDir,f));
        if (result != null) return result;
        return new File[0];
    }

    private File[] listTopDirs(File dir, int max, Comparator cmp) {
        if (dir == null || !dir.isDirectory()) return new File[0];
        File[] result = dir.listFiles(f ->  isVisibleDir(f));
        if (result == null || result.length == 0) return new File[0];
        // Sorted by cmp before trimming, so with byTime a folder with 80 subfolders keeps its 50
        // most recently modified.
        Arrays.sort(result, cmp);
        if (result.length <= max) return result;
        File[] trimmed = new File[max];
        System.arraycopy(result, 0, trimmed, 0, max);
        return trimmed;
    }

    /**
     * Collects the visible folders below the root's subfolders, up to 4 levels
     * deep and at most 50 folders per level, ordered by the given comparator.
     */
    public TreeSet collectRecent(File root, Comparator cmp) {
        TreeSet allFolders = new TreeSet(cmp);
        if (root == null || !root.isDirectory()) return allFolders;
        File[] roots = listSubdirs(root);
        if (roots == null || roots.length == 0) return allFolders;

        for (final File startDir : roots) {
            scanDirs(startDir,allFolders,cmp,1, maxDepth);
        }

        return allFolders;
    }

    /**
     * Takes up to 4 recent files from each of the given folders and returns
     * up to maxResults of them, ordered by the given comparator.
     */
    public TreeSet pickRecentFiles(TreeSet allFolders, Comparator cmp) {
        final int MAX_FILES_PER_FOLDER = 4;
        TreeSet recentFiles = new TreeSet(cmp);

        Iterator iterator = allFolders.iterator();
        while (iterator.hasNext()) {
            File folder = (File)iterator.next();
            if (!folder.isDirectory()) continue;

            File[] children = folder.listFiles(f -> isRecent(f));

            if (children == null || children.length == 0) continue;

            List fileList = Arrays.asList(children);
            // Arrays.asList wraps the listed array, so sorting orders it in place; the loop then
            // takes its first four, the four newest with byTime.
            Collections.sort(fileList, cmp);

            int count = 0;
            while (count < Math.min(MAX_FILES_PER_FOLDER, fileList.size())) {
                recentFiles.add((File)fileList.get(count));
                count++;
            }
        }

        TreeSet topFileList = new TreeSet(cmp);
        Iterator recentIterator = recentFiles.iterator();
        int amount = 0;

        // recentFiles is already in cmp order, so the first maxResults are kept; with 60 folders
        // of 4 recent files, 240 candidates shrink to the 150 newest.
        while (recentIterator.hasNext() && amount < maxResults) {
            amount++;
            topFileList.add((File)recentIterator.next());
        }

        return topFileList;
    }


    /**
     * Runs the full recent-files scan:
     *   1. Collects candidate folders below the root, plus the root itself.
     *   2. Calls pickRecentFiles for up to maxResults recent files.
     *   3. Groups the recent files by parent folder.
     *   4. Wraps each group in a FileSizeItem and adds it to the output list.
     */
    public void buildRecentList(File root, List outputList)
    {
        final File rootDir = root;

        TreeSet folders = collectRecent(rootDir, byTime);
        // The root is searched for files too, though collectRecent only adds folders below it.
        folders.add(rootDir);

        TreeSet autoFiles = pickRecentFiles(folders, byTime);
        List autoGroups = new ArrayList();

        if (autoFiles.size() > 0) {
            File prevParent = ((File)autoFiles.first()).getParentFile();
            // A first file with no parent skips grouping, leaving outputList unchanged.
            if (prevParent != null) {
                ArrayList currentGroup = new ArrayList();
                // Maps a folder path to its group, so a folder's files join one list even when
                // other folders' files come between them. With a/1 at time 9, b/2 at 8 and a/3 at
                // 7, the groups are [1, 3] then [2], ordered by each folder's newest file.
                HashMap groupMap = new HashMap();
                autoGroups.add(currentGroup);
                groupMap.put(prevParent.getAbsolutePath(), currentGroup);
                Iterator fileIterator = autoFiles.iterator();

                while (fileIterator.hasNext()) {
                    File file = (File)fileIterator.next();
                    File parentFile = file.getParentFile();
                    if (!parentFile.equals(prevParent)) {
                        currentGroup = (ArrayList)groupMap.get(parentFile.getAbsolutePath());
                        if (currentGroup == null) {
                            currentGroup = new ArrayList();
                            groupMap.put(parentFile.getAbsolutePath(), currentGroup);
                            autoGroups.add(currentGroup);
                        }
                        prevParent = parentFile;
                    }
                    ImageInfo imageInfo = new ImageInfo(null, file, file.getName(), file.getAbsolutePath(), "");
                    imageInfo.fileType = FileUtils2.getFileType(imageInfo.file);
                    currentGroup.add(imageInfo);
                }
                groupMap.clear();
            }
        }

        int j = 0;
        while (j < autoGroups.size())
        {
            List groupList = (List)autoGroups.get(j);
            if (groupList.size() > 0)
            {
                File firstFile = ((ImageInfo)groupList.get(0)).file;
                File groupFolder   = firstFile.getParentFile();
                // The first entry is the folder's newest file, so its time dates the group;
                // outputList is appended to, not cleared.
                outputList.add(new FileSizeItem(groupFolder, firstFile.lastModified(), groupList));
            }
            j++;
        }
        autoGroups.clear();
    }

}
