/*
 * Shows a folder tree beside the main file browser as a flat ListView of rows, each with a depth
 * and an expanded flag. The constructor wires the views and runs LoadRootsTask on a background
 * executor. That task collects the storage roots and then calls navigateTo on the UI thread.
 * navigateTo picks the root for a path and queues requests through requestList. requestList starts
 * one DirectoryLoader thread the first time it is called. The loader lists and sorts directories
 * and splices their children into its own entries list, then hands a copy to updateList.
 * updateList passes the copy to the adapter on the UI thread. Tapping an unexpanded row, or
 * choosing from the title-bar path menu, calls the activity's navigateTo; a collapse request goes
 * straight to the loader.
 */
package app.filetree;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.filelist.task.FileSorter;
import app.mount.StorageHelper;

import callback.ResultCallback;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import fileutil.FilePathUtil;

import app.folderpicker.FolderPickerDialog;

import rootfile.FileFilter2;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ThemeUtils;
import galvatro.GalvaTroManager;

/**
 * navigateTo, requestList, selectItem and stopLoading share the panel's monitor, so only one of
 * them at a time can create the loader or change currentPath.
 */
public class FileTreePanel implements View.OnClickListener {

    /**
     * Held weakly so the panel and its background work don't keep a destroyed activity alive; most
     * uses null-check get() before casting.
     */
    WeakReference activityRef;
    /**
     * Path of the root whose children are shown at depth 1; the loader's expand walk stops
     * climbing when it reaches this path.
     */
    private String currentPath;
    /**
     * Filled once by loadRootPaths; while it is empty, navigateTo ignores every call.
     */
    private ArrayList<String> rootPaths = new ArrayList<String>();
    /**
     * Orders each directory listing before it becomes rows.
     */
    private FileSorter thumbnailCache;
    /**
     * Null until the first requestList, so a collapse in selectItem before then queues nothing.
     */
    private DirectoryLoader loader;

    private boolean showHidden;
    private DirectoryFilter fileFilter;
    private ListView listView;
    private FileListAdapter adapter;
    private ViewGroup titleBarLayout;
    private TextView currentDirView;
    private TextView dirSizeView;
    private ProgressBar loadingView;
    private ImageView downArrowView;

    public FileTreePanel(RootFileActGroup act, ViewGroup parent, String startPath) {
        activityRef = new WeakReference(act);
        showHidden = ViewerSettings.getInstance().showHiddenFiles;
        fileFilter = new DirectoryFilter();
        thumbnailCache = FileSorter.createSorter(32, true, true, true);

        initUi(parent);
        // Starting at "/" keeps currentPath non-empty, so the first navigateTo to any other root
        // queues that root's listing.
        currentPath = "/";
        // Reading the storage list touches the disk, so it runs off the UI thread; the task posts
        // navigateTo(startPath, false) back to the UI thread when it is done.
        ImageViewerApp.getTaskExecutor().execute(new LoadRootsTask(this, startPath));
    }

    private void initUi(ViewGroup parent) {
        listView = (ListView) parent.findViewById(R.id.treeList);
        titleBarLayout = (ViewGroup) parent.findViewById(R.id.titlebarLayout);
        currentDirView = (TextView) parent.findViewById(R.id.currentDirTv);
        dirSizeView = (TextView) parent.findViewById(R.id.dirSizeTv);
        loadingView = (ProgressBar) parent.findViewById(R.id.loadingProgress);
        downArrowView = (ImageView) parent.findViewById(R.id.downArrowIv);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                FileItem item = (FileItem) adapter.getItem(position);
                if (item != null) {
                    // Passing !item.expanded turns a tap into a toggle: an unexpanded row
                    // navigates there, and an expanded row collapses.
                    selectItem(item, !item.expanded);
                }
            }
        });
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);

        // set title bar onClick Listener
        titleBarLayout.setOnClickListener(this);
    }

    /**
     * Runs on the executor thread; an already filled list returns at once, so a second call adds
     * no duplicates.
     */
    final void loadRootPaths() {
        if (rootPaths.size() > 0) return;

        StorageHelper.updateStorageList();
        for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
            // Only volumes that exist become roots, kept in storageVolumes order.
            if (((File) ViewerSettings.storageVolumes.get(i)).exists())
                rootPaths.add(FilePathUtil.getPath((File) ViewerSettings.storageVolumes.get(i)));
        }
        // "/" goes last, so navigateTo's prefix search tries every storage volume before falling
        // back to "/", which prefixes any absolute path.
        if (!rootPaths.contains("/"))
            rootPaths.add("/");
    }

    /**
     * Expanding is left to the activity. Collapsing queues a request for the row's path with
     * expand false straight to the loader.
     */
    private synchronized void selectItem(FileItem item, boolean expand) {
        if (expand) {
            if (activityRef.get() != null)
				((RootFileActGroup) activityRef.get()).navigateTo(item.file, true);
        } else  {
            if (loader != null)
                loader.enqueue(new FileFilter2(FilePathUtil.getPath(item.file), expand, false, true));
            // Collapsing the row that is already highlighted leaves the activity where it is;
            // collapsing any other row also navigates to it.
            if (!item.selected) {
            	if (activityRef.get() != null)
					((RootFileActGroup) activityRef.get()).navigateTo(item.file, true);
            }
        }
    }

    /**
     * For a new root, the header and currentPath change before the request is queued, so the
     * loader's expand walk already sees the new root.
     */
    private synchronized void requestList(String file, boolean e, boolean isRoot, boolean nav) {
        if (isRoot && !file.equals(currentPath)) {
            updateCurrentDir(file);
            currentPath = file;
        }
        // One loader thread per panel, started on the first request.
        if (loader == null) {
            loader = new DirectoryLoader();
            loader.startLoading();
        }
        loader.enqueue(new FileFilter2(file, e, isRoot, nav));
    }

    /**
     * Ends the loader thread, which otherwise waits for requests forever. The activity calls this
     * when it is destroyed.
     */
    public synchronized void stopLoading() {
        if (loader != null) {
            // notify() needs the loader's monitor; it wakes run() out of wait() so it sees running
            // is false and exits.
            synchronized (loader) {
                // This also makes isStale true for the request being loaded, so loadDirectory
                // drops it at its next check.
                loader.running.set(false);
                loader.notify();
            }
        }
    }

    /**
     * Runs on the UI thread. The tag holds the last directory shown, so a repeat call for the same
     * directory skips the storage size queries.
     */
    private void updateHeader(String currentDir) {
        Object tag = currentDirView.getTag();
        if (!currentDir.equals(tag)) {
            File path = new File(currentDir);
            long total = StorageHelper.getTotalSize(path);
            long free = StorageHelper.getFreeSize(path);
            // -1 means a size is unknown; used stays -1 unless both total and free are known. For
            // example, total 64 GB and free 10 GB give used 54 GB, shown as (used/total).
            long used = -1;
            if (total != -1 && free != -1) {
                used = total - free;
            }
            String sizeText;
            // With an unknown or non-positive total, only the path is shown.
            if (-1 == total || total <= 0)
                sizeText = "";
            else {
                // If free is reported larger than total, used is clamped to 0 instead of showing a
                // negative size.
                if (used < 0) used = 0;
                sizeText = "(" + Formatter.formatFileSize((Context) activityRef.get(), used) + "/"
                        + Formatter.formatFileSize((Context) activityRef.get(), total) + ")";
            }
            //update UI
            currentDirView.setText(currentDir);
            if (sizeText.length() > 0)
                dirSizeView.setText(" " + sizeText);
            else
                dirSizeView.setText("");
            // Set after the texts, so only a completed update makes later calls for this directory
            // return early.
            currentDirView.setTag(currentDir);
        }
    }

    /**
     * Group 1 of the menu lists "/" and then each storage volume; group 2 lists the favorites in
     * their sorted order. The dialog callback maps the picked indexes back to folders.
     */
    public void showPathMenu() {
        if (activityRef.get() == null || ((RootFileActGroup) activityRef.get()).isFinishing())
            return;

        Environment.getExternalStorageDirectory().getAbsolutePath();

        StorageHelper.updateStorageList();
        // With no storage volumes the menu isn't shown at all, not even the "/" entry.
        if (ViewerSettings.storageVolumes.size() == 0) {
            return;
        }
        final ArrayList<CharSequence> menuTitles = new ArrayList<CharSequence>();
        SpannableStringBuilder rootpathInfo = new SpannableStringBuilder("/");
        rootpathInfo.setSpan(new StyleSpan(Typeface.BOLD), 0, rootpathInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        menuTitles.add(rootpathInfo);
        for (File f : (Vector<File>) ViewerSettings.storageVolumes) {
            // The bold span covers only the volume name, not the path on the second line.
            int inx = f.getName().length();
            SpannableStringBuilder info = new SpannableStringBuilder(f.getName() + "\n" + f.getAbsolutePath());
            info.setSpan(new StyleSpan(Typeface.BOLD), 0, inx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuTitles.add(info);
        }

        final String title = ((RootFileActGroup) activityRef.get()).getString(R.string.file_download_openfolder);

        // fdl and favoritePaths are filled in the same loop, so index i names the same favorite in
        // both lists; handleResult depends on this.
        final ArrayList fdl = new ArrayList();
        final ArrayList favoritePaths = new ArrayList();
        // If reading favorites fails, the error is logged and the dialog still opens with whatever
        // favorites were added before the failure.
        try {
            FavoriteDao dao = new FavoriteDao(ImageViewerApp.thumbnailCache);
            Vector<FavoriteItem> ret = dao.getItems(0, 0);
            FavoriteActivity.sortByPreferredOrder(ret);
            for (int i = 0; i < ret.size(); i++) {
                fdl.add(ret.get(i).name);
                favoritePaths.add(ret.get(i).folder);
            }
            ret.clear();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        if (activityRef != null && activityRef.get() != null) {
            // The info icon variant depends on whether the activity uses a light theme.
            int icon_resId = DialogHelper.getInfoIcon(0);
            if (ThemeUtils.isLightTheme((Context) activityRef.get()))
                icon_resId = DialogHelper.getInfoIcon(2);
            Drawable iconDrawable = ResourcesCompat.getDrawable(((RootFileActGroup) activityRef.get()).getResources(), icon_resId, null);
            FolderPickerDialog optDlg = new FolderPickerDialog();
            optDlg.show((Activity) activityRef.get(), title, menuTitles, fdl, iconDrawable, new ResultCallback() {
                // ret is [group, index]. In group 1, index 0 is "/" and index n is storageVolumes[n
                // - 1], because "/" was inserted first. Group 2 indexes favoritePaths, which runs
                // parallel to the titles. Only group 1 picks navigate as a root.
                public void handleResult(int[] ret) {
                    if (ret == null || ret.length != 2)
                        return;
                    try {
                        File rFile = null;
                        boolean isroot = false;
                        if (ret[0] == 1) {
                            // root path
                            if (ret[1] == 0)
                                rFile = new File("/");
                            else
                                rFile = (File) ViewerSettings.storageVolumes.get(ret[1] - 1);
                            isroot = true;
                        } else if (ret[0] == 2) {
                            //favorite
                            rFile = new File((String) favoritePaths.get(ret[1]));
                        }

                        // A pick is ignored unless it is an existing directory, for example a
                        // favorite folder deleted since it was saved. An index outside the lists
                        // throws and is logged by the catch below.
                        if (rFile != null && rFile.exists() && rFile.isDirectory()) {
                            if (activityRef.get() != null)
								((RootFileActGroup) activityRef.get()).navigateTo(rFile, isroot);
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }

                @Override
                public void run(Object ret) {
                    // The dialog delivers its result through run(Object), which forwards it as the
                    // int pair.
                    handleResult((int[]) ret);
                }
            });
        }
    }

    /**
     * Picks a root for file: an exact match first, otherwise the first root that file lies
     * under. Returns until roots have loaded.
     */
    public synchronized void navigateTo(String file, boolean nav) {
        // LoadRootsTask calls this only after loading the roots, so an empty list means the
        // start-up call hasn't happened yet.
        if (rootPaths.size() == 0) return;

        boolean exact = false;
        String root = "";
        for (int i = 0; i < rootPaths.size(); i++) {
            String f = rootPaths.get(i);
            if (f.equals(file)) {
                root = f;
                exact = true;
                break;
            }
        }

        if (!exact) {
            for (int i = 0; i < rootPaths.size(); i++) {
                String f = rootPaths.get(i);
                // The trailing slash keeps a root from matching a sibling with a longer name: root
                // /storage/emulated/0 doesn't claim /storage/emulated/01/x. "/" already ends in a
                // slash, so it isn't doubled.
                if (file.startsWith(f.endsWith("/") ? f : f + "/")) {
                    root = f;
                    break;
                }
            }
        }

        // When currentPath differs from the chosen root, the root listing is requested first. As
        // a root request it cancels everything still queued.
        if ((!TextUtils.isEmpty(currentPath)) && (!TextUtils.isEmpty(root))) {
            if (!currentPath.equals(root)) {
                updateCurrentDir(root);
                requestList(root, true, true, nav);
            }
        }

        // If no root matched, for example a path without a leading "/", root and currentPath both
        // become empty.
        currentPath = root;
        updateCurrentDir(root);

        if ((!nav) && (adapter != null) && (adapter.getCount() == 0) && (!TextUtils.isEmpty(currentPath))) {
            requestList(currentPath, true, true, false);
        }

        // An exact root is listed fresh as a root request; any other path becomes an expand
        // request that the loader resolves by walking up to currentPath.
        requestList(file, true, exact, nav);
    }

    /**
     * Called from the loader thread around each request; the visibility change is posted to the UI
     * thread.
     */
    public void setLoading(final boolean l) {
        if (activityRef.get() == null || ((RootFileActGroup) activityRef.get()).isFinishing())
            return;
        ((RootFileActGroup) activityRef.get()).runOnUiThread(new Runnable() {
            public void run() {
                if (activityRef.get() == null || ((RootFileActGroup) activityRef.get()).isFinishing())
                    return;
                try {
                    loadingView.setVisibility(l ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * Posts the header update to the UI thread, where the size queries run.
     */
    public void updateCurrentDir(final String dir) {
        if (activityRef.get() == null || ((RootFileActGroup) activityRef.get()).isFinishing())
            return;

        ((RootFileActGroup) activityRef.get()).runOnUiThread(new Runnable() {
            public void run() {
                if (activityRef.get() == null || ((RootFileActGroup) activityRef.get()).isFinishing())
                    return;
                try {
                    updateHeader(dir);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (titleBarLayout == v && activityRef.get() != null) {
            showPathMenu();
        }
    }

    /**
     * items is already a copy of the loader's entries; selected is the row to highlight, or -1 for
     * none.
     */
    public void updateList(final ArrayList items, final int selected, final boolean nav) {
        if (activityRef.get() == null || ((RootFileActGroup) activityRef.get()).isFinishing())
            return;

        ((RootFileActGroup) activityRef.get()).runOnUiThread(new Runnable() {
            public void run() {
                if (activityRef.get() == null || ((RootFileActGroup) activityRef.get()).isFinishing())
                    return;
                try {
                    adapter.setItems(items, selected, nav);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * Accepts directories whose name doesn't start with '.'; a null or empty name, as
     * File("/").getName() returns, is accepted.
     */
    class DirectoryFilter implements FileFilter {
        public boolean accept(File file) {
            if (file.isDirectory()) {
                String name = file.getName();
                return name == null || name.length() < 1 || name.charAt(0) != '.';
            }
            return false;
        }
    }

    /**
     * One thread per panel drains a FIFO request queue guarded by its own monitor. entries is the
     * whole flattened tree; only this thread changes it, and the UI always gets a copy.
     */
    class DirectoryLoader extends Thread {
        LinkedList requests = new LinkedList();
        ArrayList entries = new ArrayList();
        /**
         * False until startLoading and again after stopLoading; run() and isStale both read it.
         */
        AtomicBoolean running = new AtomicBoolean(false);

        public DirectoryLoader() {
            // Priority 4 is one step below Thread.NORM_PRIORITY, so listing yields to the UI
            // thread.
            setPriority(4);
        }

        /**
         * True once the loader is stopped or a later root request has cancelled req; checked
         * between the slow steps.
         */
        private boolean isStale(FileFilter2 req) {
            return !running.get() || req.cancelled;
        }

        public void enqueue(FileFilter2 req) {
            synchronized (this) {
                // A root request rebuilds the whole tree, so every request still in the queue is
                // marked cancelled and dropped.
                if (req.isRoot) {
                    for (int i = 0; i < requests.size(); i++) {
                        FileFilter2 cr = (FileFilter2) requests.get(i);
                        cr.cancelled = true;
                    }
                    requests.clear();
                }
                requests.add(req);
                // Wakes run() if it is waiting on an empty queue.
                this.notify();
            }
        }

        /**
         * running is set before start(), so run() doesn't exit at its first check.
         */
        public void startLoading() {
            running.set(true);
            start();
        }

        /**
         * Handles one request on the loader thread: a root expand rebuilds entries, a non-root
         * expand splices children in below their parent, and a collapse removes descendants.
         * lastExpandedIndex becomes the highlighted row.
         */
        public void loadDirectory(FileFilter2 req) {
            AppLog.logInfo(req.path);
            if (isStale(req)) return;
            File f = new File(req.path);
            if (!f.exists() || f.isDirectory()) {
                showHidden = true;
                String dir = f.getPath();
                FileItem item;
                int lastExpandedIndex = -1;
                if (req.expand) {
                    try {
                        if (req.isRoot) {
                            boolean[] isDir = new boolean[1];
                            // isDir is a one-slot out-parameter; when it comes back false, the
                            // request ends without touching entries.
                            File[] files = GalvaTroManager.getInstance().listFiles(f, isDir, req);
                            if (!isDir[0])
                                return;
                            if (isStale(req)) return;
                            thumbnailCache.sortFiles(files);
                            if (isStale(req)) return;
                            // entries is cleared only after listing and sorting succeed and the
                            // request is still current, so a cancelled root request leaves the old
                            // tree in place.
                            this.entries.clear();
                            final ArrayList des = new ArrayList();
                            if (files != null && files.length > 0) {
                                for (int i = 0; i < files.length; i++) {
                                    // Root children get depth 1, which getView draws with no
                                    // indent.
                                    des.add(new FileItem(1, files[i]));
                                }
                            }
                            this.entries.addAll(des);
                        } else {
                            // expand every directory between the current root and the requested one
                            LinkedList q = new LinkedList();
                            // Builds the ancestors from the top down. With currentPath
                            // /storage/emulated/0 and the request .../0/DCIM/Camera, the walk adds
                            // .../0/DCIM, stops at .../0, and then appends Camera, so the queue is
                            // [DCIM, Camera]. Ancestors missing from entries are skipped because
                            // item stays null.
                            File sp = f.getParentFile();
                            while (sp != null) {
                                String deep = FilePathUtil.getPath(sp);
                                if (currentPath.equals(deep)) break;
                                q.addFirst(FilePathUtil.getPath(sp));
                                sp = sp.getParentFile();
                            }
                            q.addLast(dir);
                            // Each queued path lies below the one before it, so its row comes
                            // later in tree order and the search resumes from k; k changes only on
                            // a match.
                            int k = 0;
                            while (!q.isEmpty()) {
                                String s = (String) q.removeFirst();
                                int j = k;
                                item = null;
                                for (; j < this.entries.size(); j++) {
                                    item = (FileItem) this.entries.get(j);
                                    if (s.equals(FilePathUtil.getPath(item.file))) {
                                        k = j;
                                        break;
                                    }
                                    item = null;
                                }
                                if (isStale(req)) return;
                                // An already expanded row isn't listed again, so re-expanding an
                                // open directory only highlights it.
                                if (item != null && !item.expanded) {
                                    boolean[] isDir = new boolean[1];
                                    File[] files = GalvaTroManager.getInstance().listFiles(item.file, isDir, req);
                                    if (isDir[0]) {
                                        if (isStale(req)) return;
                                        if (files != null && files.length > 0) {
                                            thumbnailCache.sortFiles(files);
                                            final int depth = item.depth + 1;
                                            // Children go right after their parent at one depth
                                            // deeper, which keeps the flat list in tree order.
                                            int p = k + 1;
                                            for (int i = 0; i < files.length; i++) {
                                                this.entries.add(p++, new FileItem(depth, files[i]));
                                            }
                                        }
                                        // An empty directory is also marked expanded, so it isn't
                                        // listed again.
                                        item.expanded = true;
                                    }
                                }
                                // The last path is the requested directory. If it wasn't found, k
                                // is still the last matched ancestor, or 0 if nothing matched.
                                if (q.isEmpty()) {
                                    lastExpandedIndex = k;
                                }
                            }
                        }
                        if (isStale(req)) return;

                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                } else {
                    // collapse: drop every entry below the directory
                    boolean found = false;
                    // Descendants follow their directory, so they are removed once its row is
                    // found. Collapsing /a/Music removes /a/Music/x but keeps /a/Music2, because
                    // the test adds "/".
                    for (int i = 0; i < this.entries.size(); i++) {
                        item = (FileItem) this.entries.get(i);
                        if (!found) {
                            if (FilePathUtil.getPath(item.file).equals(dir)) {
                                found = true;
                                item.expanded = false;
                                lastExpandedIndex = i;
                            }
                            continue;
                        } else {
                            if (FilePathUtil.getPath(item.file).startsWith(dir + "/")) {
                                // i-- re-checks the index that the next row shifts into.
                                this.entries.remove(i--);
                            }
                        }
                    }

                }
                if (isStale(req)) return;
                // A copy is sent because this thread keeps changing entries while the UI thread
                // reads the adapter's list.
                updateList(new ArrayList(entries), lastExpandedIndex, req.navigate);
            }
        }

        /**
         * Waits while the queue is empty. It exits when running is false, or when it wakes, for
         * example by an interrupt, and finds nothing queued.
         */
        public void run() {
            try {
                while (true) {
                    FileFilter2 req;
                    synchronized (this) {
                        if (!running.get()) break;
                        try {
                            if (requests.isEmpty()) this.wait();
                        } catch (InterruptedException ex) {
                        }
                        // finishing check
                        if (!running.get()) return;

                        if (requests.isEmpty()) break;
                        req = (FileFilter2) requests.removeFirst();
                    }
                    // The loading indicator and the disk work happen outside the lock, so enqueue
                    // isn't blocked while a directory is listed.
                    setLoading(true);
                    loadDirectory(req);
                    setLoading(false);
                }
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
        }
    }

    /**
     * depth starts at 1 for root children. expanded is set when children are spliced in; selected
     * is set only by the adapter.
     */
    class FileItem {
        File file;
        int depth;
        boolean expanded;
        boolean selected;

        public FileItem(int depth, File f) {
            this.depth = depth;
            file = f;
        }
    }

    class ItemViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private View indentView;

    }

    class FileListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        protected ArrayList items = new ArrayList(150);
        private int selectedColor = Color.parseColor("#4f7500");
        /**
         * Taken from the first inflated row so that recycled rows can return from the highlight
         * color to the theme's colors.
         */
        private ColorStateList defaultTextColors;

        public FileListAdapter() {
            inflater = (LayoutInflater) ((RootFileActGroup) activityRef.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Only the row at selected is highlighted; -1 highlights none.
         */
        public void setItems(ArrayList item, final int selected, boolean nav) {
            items.clear();
            items.addAll(item);
            for (int i = 0; i < items.size(); i++) {
                if (selected == i)
                    ((FileItem) items.get(i)).selected = true;
                else
                    ((FileItem) items.get(i)).selected = false;
            }
            notifyDataSetChanged();
            // When nav is false and the row isn't the first, the list scrolls one second later to
            // put the row 100 px below the top.
            if (!nav && selected > 0)
                listView.postDelayed(new Runnable() {
                    public void run() {
                        if (activityRef.get() == null || ((RootFileActGroup) activityRef.get()).isFinishing()) {
                            return;
                        }
                        listView.setSelectionFromTop(selected, 100);
                    }
                }, 1000);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup itemView;
            ItemViewHolder holder;
            // New rows are inflated and given a holder; recycled rows reuse the holder stored in
            // their tag.
            if (convertView == null) {
                itemView = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                holder = new ItemViewHolder();
                holder.nameView = (TextView) itemView.findViewById(R.id.nameTv);
                holder.iconView = (ImageView) itemView.findViewById(R.id.iconIv);
                holder.indentView = itemView.findViewById(R.id.indentView);
                itemView.setTag(holder);

                if (defaultTextColors == null) {
                    defaultTextColors = holder.nameView.getTextColors();
                }

            } else {
                itemView = (ViewGroup) convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }

            final FileItem item = (FileItem) getItem(position);
            if (item != null) {
                holder.nameView.setText(item.file.getName());
                if (item.selected) {
                    holder.nameView.setTextColor(selectedColor);
                } else {
                    holder.nameView.setTextColor(defaultTextColors);
                }
                // indent
                int indent = (item.depth - 1) * 10;
                if (indent > 0) AppLog.logInfo(item.file.getName());

                // The width is set on every bind because a recycled row keeps the previous row's
                // indent.
                holder.indentView.getLayoutParams().width = (int) DensityUtil.dpToPx((Context) activityRef.get(), indent);
                holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
            }
            return itemView;
        }
    }

}
