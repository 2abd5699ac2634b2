/*
 * Shows a folder tree in a ListView as a flat list of rows, each row carrying a depth that sets
 * its indentation. Taps and navigateTo go through openItem or requestLoad, which queue LoadRequest
 * objects for one background LoaderThread. That thread lists subfolders, edits its own
 * visibleItems list and hands a copy to the UI thread through updateList and TreeAdapter.setItems.
 * The constructor collects the root paths on the app's task executor and only then calls
 * navigateTo on the UI thread, because navigateTo does nothing while rootPaths is empty. The title
 * bar opens a picker of storage roots and favorites, and stopLoader ends the loader thread.
 */
package app.filetree2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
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

import app.bitmapcache.ViewerSettings;
import callback.ResultCallback;
import app.dialog.DialogHelper;
import app.filelist.task.FileSorter;
import fileutil.FilePathUtil;
import app.folderpicker.FolderPickerDialog;
import app.mount.StorageHelper;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

public class FileTreeView implements View.OnClickListener {
    private FileSorter fileIconCache;
    /**
     * Held weakly; each UI step re-reads get() and checks for null and isFinishing before touching
     * the activity.
     */
    WeakReference activityRef;

    private ViewGroup titleBarLayout;
    private TextView currentDirView, dirSizeView;
    private ProgressBar loadingBar;
    private ImageView downArrowView;

    private ListView treeListView;

    /**
     * Storage volumes, USB folders and "/", filled once by loadRootPaths; navigateTo matches paths
     * against these in list order.
     */
    private ArrayList rootPaths = new ArrayList();
    private TreeAdapter adapter;
    private LoaderThread loader;

    /**
     * Root the tree currently shows, or "" before navigateTo first sets it; the loader's parent
     * walk stops when it reaches this path.
     */
    private String currentPath;
    /**
     * Re-read from the settings on each request; when true, folders starting with '.' are listed
     * too.
     */
    private boolean showAllDirs;
    private NonHiddenDirFilter hiddenFilter;

    private boolean lightTheme = false;

    /**
     * Row views cached as the row's tag, so a recycled row skips the findViewById lookups.
     */
    class ItemViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private View indentView;
    }

    /**
     * One list row. Children of the root have depth 1 and each level below adds one. Expanded
     * marks a row whose children follow it directly in the list; selected is set only by setItems.
     */
    class TreeItem {
        int depth;
        File file;
        boolean expanded;
        boolean selected;

        public TreeItem(int depth, File file) {
            this.depth = depth;
            this.file = file;
        }
    }

    /**
     * expandParents true asks to load or expand, false asks to collapse. replaceAll rebuilds the
     * list from the path's children and drops queued requests. keepScroll skips the delayed
     * scroll. cancelled is set by enqueue under the loader's lock.
     */
    class LoadRequest {
        String path;
        boolean expandParents;
        boolean replaceAll;
        boolean keepScroll;
        boolean cancelled;

        public LoadRequest(String path, boolean expandParents, boolean replaceAll, boolean keepScroll) {
            this.path = path;
            this.expandParents = expandParents;
            this.replaceAll = replaceAll;
            this.keepScroll = keepScroll;
            this.cancelled = false;
        }
    }

    class NonHiddenDirFilter implements FileFilter {
        public boolean accept(File f) {
            if (f.isDirectory()) {
                String name = f.getName();
                // Only folders pass, minus those whose name starts with '.': ".cache" is rejected,
                // "DCIM" accepted, and any plain file rejected.
                if (name != null && name.length() >= 1 && name.charAt(0) == '.')
                    return false;
                return true;
            }
            return false;
        }
    }

    class TreeAdapter extends BaseAdapter {
        /**
         * Replaced as a whole by setItems on the UI thread; the loader never touches this list.
         */
        protected ArrayList items = new ArrayList(150);
        private LayoutInflater inflater;
        /**
         * Opaque ARGB color applied to the selected row's name.
         */
        private int highlightColor = 0xFF4DB6AC;

        public TreeAdapter() {
            inflater = (LayoutInflater) ((ScrollableTabActivity) activityRef.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Marks only the row at selectedIndex as selected; -1, as sent after a full reload,
         * selects none.
         */
        public void setItems(ArrayList list, final int selectedIndex, final boolean keepScroll) {
            items.clear();
            items.addAll(list);
            for (int i = 0; i < items.size(); i++) {
                if (selectedIndex == i) {
                    ((TreeItem) items.get(i)).selected = true;
                } else {
                    ((TreeItem) items.get(i)).selected = false;
                }
            }

            notifyDataSetChanged();

            // Index 0 is already at the top, so only later rows scroll. The scroll runs a second
            // later, after the list has laid out the new rows, so the activity is checked again;
            // it puts the row 100 px below the top.
            if (!keepScroll && selectedIndex > 0) {
                treeListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activityRef.get() == null || ((ScrollableTabActivity) activityRef.get()).isFinishing())
                            return;

                        treeListView.setSelectionFromTop(selectedIndex, 100);
                    }
                }, 1000);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            ViewGroup layout;
            if (convertView == null) {
                if (lightTheme) {
                    layout = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item_light, parent, false);
                } else {
                    layout = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                }

                holder = new ItemViewHolder();
                holder.nameView = (TextView) layout.findViewById(R.id.nameTv);
                holder.iconView = (ImageView) layout.findViewById(R.id.iconIv);
                holder.indentView = layout.findViewById(R.id.indentView);
                layout.setTag(holder);
            } else {
                layout = (ViewGroup) convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }

            // getItem gives null for positions outside the list, and such a row keeps whatever it
            // showed before.
            TreeItem item = (TreeItem) getItem(position);
            if (item != null) {
                if (item.selected) {
                    SpannableString sstr = new SpannableString(item.file.getName());
                    sstr.setSpan(new ForegroundColorSpan(highlightColor), 0, item.file.getName().length(), 0);
                    holder.nameView.setText(sstr);
                } else {
                    holder.nameView.setText(item.file.getName());
                }
                // 10 dp per level after the first: depth 3 gives (3 - 1) * 100 / 10 = 20 dp, depth
                // 1 gives 0. The dp value is converted to pixels below.
                int width = (item.depth - 1) * 100;
                width /= 10;
                if (width > 0) {
                    AppLog.logInfo(item.file.getName());
                }
                holder.indentView.getLayoutParams().width = (int) DensityUtil.dipToPixel((Context) activityRef.get(), width);
                // Setting the same params object again makes the view lay out with the changed
                // width.
                holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
            }

            return layout;
        }

    }

    /**
     * Single worker. pending is guarded by this thread object's monitor, while visibleItems is
     * read and changed only on this thread. stopped is true while the loader should keep running.
     */
    class LoaderThread extends Thread {
        LinkedList pending = new LinkedList();
        ArrayList visibleItems = new ArrayList();
        AtomicBoolean stopped = new AtomicBoolean(false);

        public LoaderThread() {
            // Just below normal priority, so folder listing gives way to the UI thread.
            setPriority(Thread.NORM_PRIORITY - 1);
        }

        /**
         * Stale once stopLoader has set the flag to false or a later replaceAll request cancelled
         * this one; checked between steps so such a request never reaches the list.
         */
        private boolean isStale(LoadRequest req) {
            return !stopped.get() || req.cancelled;
        }

        public void enqueue(LoadRequest ld) {
            synchronized (this) {
                // Every queued request is marked cancelled and dropped, so only this reload and
                // later requests run. A request already taken off the queue is not in pending, is
                // not marked, and runs to its end.
                if (ld.replaceAll) {
                    for (int i = 0; i < pending.size(); i++) {
                        ((LoadRequest) pending.get(i)).cancelled = true;
                    }
                    pending.clear();
                }
                pending.add(ld);
                // Wakes run() if it is waiting on an empty queue.
                notify();
            }
        }

        public void startLoader() {
            // The flag must be true before start, or run() would leave its loop at the first
            // check.
            stopped.set(true);
            this.start();
        }

        /**
         * Three cases: expand (expandParents without replaceAll), reload (both set) and collapse
         * (expandParents false). A path that does not exist or is not a folder changes nothing and
         * sends no update.
         */
        public void processRequest(LoadRequest req) {
            AppLog.logInfo(req.path);
            if (isStale(req))
                return;
            File ld = new File(req.path);
            String path;

            if (ld.exists() && ld.isDirectory()) {
                showAllDirs = ViewerSettings.getInstance().showHiddenFiles;
                path = FilePathUtil.getPath(ld);
                File path_folder = new File(path);
                int selectedIndex = -1;

                if (req.expandParents) {
                    try {
                        if (!req.replaceAll) {
                            // Collects the ancestors between currentPath and the target, outermost
                            // first, then the target itself. With currentPath "/sdcard" and path
                            // "/sdcard/a/b" the list becomes "/sdcard/a", "/sdcard/a/b". If
                            // currentPath is no ancestor, the walk goes up to the filesystem root.
                            LinkedList parentPaths = new LinkedList();
                            File parent = path_folder.getParentFile();
                            while (parent != null && parent.exists()) {
                                String pp = FilePathUtil.getPath(parent);
                                if (currentPath.equals(pp))
                                    break;
                                parentPaths.addFirst(FilePathUtil.getPath(parent));
                                parent = parent.getParentFile();
                            }
                            parentPaths.addLast(path);
                            int insertIndex = 0;

                            // Each path is searched from the previous match onward, so a child is
                            // looked for only after its parent's row. A path with no row is
                            // skipped without expanding, and insertIndex stays at the last match.
                            while (parentPaths.isEmpty() == false) {
                                String p = (String) parentPaths.removeFirst();
                                int k;
                                TreeItem item = null;
                                for (k = insertIndex; k < visibleItems.size(); k++) {
                                    TreeItem i = (TreeItem) visibleItems.get(k);
                                    if (p.equals(FilePathUtil.getPath(i.file))) {
                                        item = i;
                                        insertIndex = k;
                                        break;
                                    }
                                }

                                if (isStale(req)) {
                                    return;
                                }

                                // A row already expanded is not listed again, which keeps its
                                // children from being inserted twice.
                                if (item != null && item.expanded == false) {
                                    File[] parent_subfiles;
                                    if (showAllDirs) {
                                        parent_subfiles = item.file.listFiles(new FileFilter() {
                                            @Override
                                            public boolean accept(File file) {
                                                if (file.isDirectory()) {
                                                    return true;
                                                } else {
                                                    return false;
                                                }
                                            }
                                        });
                                    } else {
                                        parent_subfiles = item.file.listFiles(hiddenFilter);
                                    }

                                    if (parent_subfiles != null && parent_subfiles.length > 0) {
                                        fileIconCache.sortFiles(parent_subfiles);
                                        int depth = item.depth + 1;
                                        // children go right below their parent
                                        for (int j = 0, l = insertIndex + 1; j < parent_subfiles.length; j++, l++) {
                                            visibleItems.add(l, new TreeItem(depth, parent_subfiles[j]));
                                        }
                                    }
                                    // Marked even when the folder has no subfolders, so later
                                    // requests do not list it again.
                                    item.expanded = true;
                                }

                                // After the target path, insertIndex is its row, or the last
                                // matched ancestor's row (0 if none) when the target had no row.
                                if (parentPaths.isEmpty()) {
                                    selectedIndex = insertIndex;
                                }
                            }
                        } else {
                            // Full reload: the path's direct subfolders at depth 1 replace every
                            // row.
                            File[] subfiles;
                            if (showAllDirs) {
                                // get all sub directories
                                subfiles = path_folder.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File file) {
                                        if (file.isDirectory()) {
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    }
                                });
                            } else {
                                subfiles = path_folder.listFiles(hiddenFilter);
                            }
                            if (isStale(req)) {
                                return;
                            }
                            fileIconCache.sortFiles(subfiles);
                            if (isStale(req)) {
                                return;
                            }
                            // visibleItems is cleared only after listing and sorting, so a request
                            // that turns stale earlier leaves the current rows unchanged.
                            visibleItems.clear();
                            ArrayList items = new ArrayList();
                            if (subfiles != null && subfiles.length > 0) {
                                int depth = 1;
                                for (int j = 0; j < subfiles.length; j++) {
                                    items.add(new TreeItem(depth, subfiles[j]));
                                }
                            }
                            visibleItems.addAll(items);
                        }

                        if (isStale(req)) {
                            return;
                        }

                    } catch (Exception e) {
                        // The error is logged and the method goes on, sending the rows in whatever
                        // state they reached.
                        AppLog.logThrowable(e);
                    }
                } else {
                    // Collapse: the row for path loses its expanded mark. Every later row whose
                    // path lies under path is removed, and the index steps back so the next row
                    // is not skipped.
                    boolean selected = false;
                    for (int i = 0; i < visibleItems.size(); i++) {
                        TreeItem item = (TreeItem) visibleItems.get(i);
                        if (!selected) {
                            String p = FilePathUtil.getPath(item.file);
                            if (p.equals(path)) {
                                selected = true;
                                selectedIndex = i;
                                item.expanded = false;
                            }
                        } else {
                            // check if the selected is ancestor of item or not
                            String p = FilePathUtil.getPath(item.file);
                            // Adding "/" keeps a sibling such as "/sdcard/ab" from counting as
                            // under "/sdcard/a".
                            if (p.startsWith(path.endsWith("/") ? path : path + "/")) {
                                visibleItems.remove(i);
                                i--;
                            }
                        }
                    }
                }

                if (isStale(req)) {
                    return;
                }

                // Passes a copy of visibleItems, so later edits on this thread do not race the UI thread.
                updateList(new ArrayList(visibleItems), selectedIndex, req.keepScroll);
            }
        }

        /**
         * Waits while the queue is empty and checks the flag before and after waiting, so
         * stopLoader's notify ends the loop. An empty queue after waking also ends it.
         */
        @Override
        public void run() {
            try {
                LoadRequest req = null;
                while (true) {
                    synchronized (this) {

                        if (!stopped.get())
                            break;

                        try {
                            if (pending.isEmpty())
                                this.wait();
                        } catch (InterruptedException e) {
                        }
                        // make thread stop when needed
                        if (!stopped.get())
                            break;

                        if (pending.isEmpty())
                            break;
                        req = (LoadRequest) pending.removeFirst();
                    }
                    // Called outside the lock, so enqueue is not blocked while a folder is listed.
                    showLoading(true);
                    processRequest(req);
                    showLoading(false);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Constructor
     *
     * @param parent
     * @param rootView
     */
    public FileTreeView(ScrollableTabActivity parent, ViewGroup rootView, final String initialPath, boolean lightTheme) {
        // A weak reference lets the activity be collected after it is destroyed, while this view
        // and its loader thread still exist.
        this.activityRef = new java.lang.ref.WeakReference(parent);

        this.lightTheme = lightTheme;

        showAllDirs = ViewerSettings.getInstance().showHiddenFiles;
        hiddenFilter = new NonHiddenDirFilter();
        fileIconCache = FileSorter.createSorter(32, true, true, true);

        bindViews(rootView);
        // "" means no root yet, so navigateTo's first check for a changed root is skipped.
        currentPath = "";
        // Storage roots are queried off the UI thread; navigateTo is posted only after rootPaths
        // is filled.
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (activityRef.get() == null || ((ScrollableTabActivity) activityRef.get()).isFinishing())
                    return;
                loadRootPaths();
                ((ScrollableTabActivity) activityRef.get()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        navigateTo(initialPath, false);
                    }
                });
            }
        });
    }

    private void bindViews(ViewGroup rootView) {
        treeListView = (ListView) rootView.findViewById(R.id.treeList);
        titleBarLayout = (ViewGroup) rootView.findViewById(R.id.titlebarLayout);
        currentDirView = (TextView) rootView.findViewById(R.id.currentDirTv);
        dirSizeView = (TextView) rootView.findViewById(R.id.dirSizeTv);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loadingProgress);
        downArrowView = (ImageView) rootView.findViewById(R.id.downArrowIv);

        // A tap on a collapsed row passes true to openItem, a tap on an expanded row false.
        // adapter is created just below, before any tap can arrive.
        treeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                TreeItem item = (TreeItem) adapter.getItem(position);
                if (item != null) {
                    openItem(item, !item.expanded);
                }
            }
        });

        adapter = new TreeAdapter();
        treeListView.setAdapter(adapter);
        titleBarLayout.setOnClickListener(this);
    }

    /**
     * Runs once: a filled list returns at once. Order is existing storage volumes, then readable
     * USB folders, then "/" if absent. navigateTo takes the first root that matches, so
     * "/storage/emulated/0/x" matches its volume before "/", which is a prefix of every absolute
     * path.
     */
    final void loadRootPaths() {
        if (rootPaths.size() > 0) {
            return;
        }

        StorageHelper.updateStorageFolders();

        Vector<File> recentFolders = ViewerSettings.storageVolumes;

        for (File folder : recentFolders) {
            if (folder.exists()) {
                rootPaths.add(FilePathUtil.getPath(folder));
            }
        }

        Vector<File> list = ViewerSettings.usbDrives;

        for (File folder : list) {
            if (folder.isDirectory() && folder.canRead()) {
                String abpath = FilePathUtil.getPath(folder);
                rootPaths.add(abpath);
            }
        }

        if (rootPaths.contains("/") == false) {
            rootPaths.add("/");
        }
    }

    /**
     * True (row collapsed) only opens the folder in the browser and queues nothing. False (row
     * expanded) queues a collapse with keepScroll and also opens the folder, unless the row is the
     * selected one. Synchronized on this view, like requestLoad and navigateTo.
     */
    private synchronized void openItem(TreeItem item, boolean doubleClicked) {
        if (doubleClicked) {
            if (activityRef.get() != null) {
                ((ScrollableTabActivity) activityRef.get()).openFolderInBrowser(item.file, true);
            }
        } else {
            boolean finalPath = item.selected;
            if (loader != null) {
                loader.enqueue(new LoadRequest(FilePathUtil.getPath(item.file), doubleClicked, false, true));
            }
            if (!finalPath && activityRef.get() != null) {
                ((ScrollableTabActivity) activityRef.get()).openFolderInBrowser(item.file, true);
            }
        }
    }

    private synchronized void requestLoad(String path, boolean expandTree, boolean replaceAll, boolean keepScroll) {
        // A new root updates the label and currentPath before queueing, so the loader's parent
        // walk already stops at the new root.
        if (replaceAll && !path.equals(currentPath)) {
            updatePathLabel(path);
            currentPath = path;
        }

        // The loader thread is created and started on the first request only.
        if (loader == null) {
            loader = new LoaderThread();
            loader.startLoader();
        }

        loader.enqueue(new LoadRequest(path, expandTree, replaceAll, keepScroll));
    }

    /**
     * Ends the loader thread, which otherwise waits for requests forever. The activity calls this
     * when it is destroyed. The flag named stopped is true while the loader runs, so false ends it.
     */
    public synchronized void stopLoader() {
        if (loader != null) {
            // notify needs the loader's monitor, the same one run() waits on.
            synchronized (loader) {
                loader.stopped.set(false);
                loader.notify();
            }
        }
    }

    private void updateHeader(String path) {
        // The label's tag holds the last path shown, so the same path skips the storage queries.
        if (path.equals(currentDirView.getTag()) == false) {
            File f = new File(path);
            long totalSpace = StorageHelper.getTotalSpace(f);
            long freeSpace = StorageHelper.getFreeSpace(f);
            long usedSpace = -1;
            // -1 from either query means unknown; used space is total minus free, clamped at 0.
            // With 32 GB total and 8 GB free the label shows used 24 GB over 32 GB, each formatted
            // by Formatter.formatFileSize. No size is shown when total is unknown or 0.
            if (totalSpace != -1 && freeSpace != -1) {
                usedSpace = totalSpace - freeSpace;
            }
            String strSize = "";
            if (-1 != totalSpace && totalSpace > 0) {
                if (usedSpace < 0)
                    usedSpace = 0;
                strSize = "(" + Formatter.formatFileSize(((Context) activityRef.get()), usedSpace) + "/" + Formatter.formatFileSize(((Context) activityRef.get()), totalSpace) + ")";
            }

            currentDirView.setText(path);
            currentDirView.setTag(path);

            if (strSize.length() > 0) {
                dirSizeView.setText(" " + strSize);
            } else {
                dirSizeView.setText("");
            }
        }
    }

    /**
     * updateList after clicking an item
     *
     * @param list
     * @param selectedIndex
     * @param keepScroll
     */
    public void updateList(final ArrayList list, final int selectedIndex, final boolean keepScroll) {
        // Called from the loader thread. The activity is checked before posting and again when the
        // runnable runs, since it may finish in between.
        if (activityRef.get() == null || ((ScrollableTabActivity) activityRef.get()).isFinishing())
            return;

        ((ScrollableTabActivity) activityRef.get()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityRef.get() == null || ((ScrollableTabActivity) activityRef.get()).isFinishing())
                    return;
                try {
                    adapter.setItems(list, selectedIndex, keepScroll);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * showFolderMenu when clicking on the top direction of Left Tree
     */
    public void showFolderMenu() {
        if (activityRef.get() == null || ((ScrollableTabActivity) activityRef.get()).isFinishing())
            return;

        StorageHelper.updateStorageFolders();

        final ArrayList items = new ArrayList();
        final ArrayList labels = new ArrayList();

        // Label 0 is "/", so storage label n matches items.get(n - 1).
        SpannableStringBuilder sb = new SpannableStringBuilder("/");
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        labels.add(sb);
        Vector<File> folders;
        int len;
        folders = ViewerSettings.storageVolumes;

        // Volumes are listed without an existence check, while USB folders below must be readable
        // folders.
        for (File folder : folders) {
            String name = folder.getName();
            len = name.length();
            sb = new SpannableStringBuilder(name + "\n" + folder.getAbsolutePath());
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            labels.add(sb);
            items.add(folder);
        }

        folders = ViewerSettings.usbDrives;

        for (File folder : folders) {
            if (folder.isDirectory() && folder.canRead()) {
                String name = folder.getName();
                len = name.length();
                sb = new SpannableStringBuilder(name + "\n" + folder.getAbsolutePath());
                sb.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                labels.add(sb);
                items.add(folder);
            }
        }

        final String title = ((ScrollableTabActivity) activityRef.get()).getString(R.string.file_download_openfolder);
        ArrayList<String> favoriteNames = new ArrayList();
        final ArrayList<String> favoritePaths = new ArrayList();
        // If reading favorites fails, the error is logged and the dialog shows whatever names were
        // read before it.
        try {
            FavoriteDao favDao = new FavoriteDao(ImageViewerApp.thumbnailCache);
            Vector favList = favDao.getItems(0, 0);
            FavoriteActivity.sortByPreferredOrder(favList);
            for (int i = 0; i < favList.size(); i++) {
                favoriteNames.add(((FavoriteItem) favList.get(i)).name);
                favoritePaths.add(((FavoriteItem) favList.get(i)).folder);
            }
            favList.clear();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // Checked again because the activity may have gone during the favorites read.
        if (activityRef == null || activityRef.get() == null)
            return;

        int iconId;
        if (lightTheme) {
            iconId = DialogHelper.getInfoIcon(2);
        } else {
            iconId = DialogHelper.getInfoIcon(0);
        }

        Drawable icon = ((ScrollableTabActivity) activityRef.get()).getResources().getDrawable(iconId);
        FolderPickerDialog custDialog = new FolderPickerDialog();
        custDialog.show((Activity) activityRef.get(), title, labels, favoriteNames, icon, new ResultCallback() {

            public void onResult(int[] result) {
                if (result == null || result.length != 2) {
                    return;
                }
                try {
                    File clickedFile = null;
                    boolean flag = false;
                    // result[0] 1 picks a storage row, with result[1] indexing the labels: 0 is
                    // "/", n is items.get(n - 1). result[0] 2 picks favoritePaths.get(result[1]).
                    // Only storage picks pass true to openFolderInBrowser.
                    if (result[0] == 1) {
                        if (result[1] == 0) {
                            clickedFile = new File("/");
                        } else {
                            clickedFile = (File) items.get(result[1] - 1);
                        }
                        flag = true;
                    } else if (result[0] == 2) {
                        clickedFile = new File(favoritePaths.get(result[1]));
                    }

                    // A pick that no longer exists or is not a folder is ignored.
                    if (clickedFile != null && clickedFile.exists() && clickedFile.isDirectory()) {
                        if (activityRef.get() != null) {
                            ((ScrollableTabActivity) activityRef.get()).openFolderInBrowser(clickedFile, flag);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

            /**
             * 캐스팅함수
             */
            @Override
            public void run(Object v) {
                // The untyped dialog result is cast to int[] and handled by onResult.
                onResult((int[]) v);
            }

        });
    }

    /**
     * navigate to path Tree using Path and keepScroll
     *
     * @param path
     * @param keepScroll
     */
    public synchronized void navigateTo(final String path, final boolean keepScroll) {
        // Returns until the constructor's background scan has filled rootPaths.
        if (rootPaths.size() == 0)
            return;

        String rootPath = "";
        boolean isRootPath = false;
        // An exact root match first; otherwise below, the first root that is a prefix followed by
        // "/". A path under no root leaves rootPath "".
        for (int i = 0; i < rootPaths.size(); i++) {
            String p = (String) rootPaths.get(i);
            if (p.equals(path)) {
                isRootPath = true;
                rootPath = p;
                break;
            }
        }

        // next check if path is descendant of any root path
        if (!isRootPath) {
            for (int i = 0; i < rootPaths.size(); i++) {
                String p = (String) rootPaths.get(i);
                if (path.startsWith(p.endsWith("/") ? p : p + "/")) {
                    rootPath = p;
                    break;
                }
            }
        }

        // current path differs from the root path: reload from the root
        if (!TextUtils.isEmpty(currentPath) && !TextUtils.isEmpty(rootPath) && !currentPath.equals(rootPath)) {
            // When the tree was showing a folder other than the matched root, the root is
            // reloaded so the tree restarts there.
            updatePathLabel(rootPath);
            requestLoad(rootPath, true, true, keepScroll);
        }

        currentPath = rootPath;
        updatePathLabel(rootPath);

        // An empty tree first gets a reload of the root. The loader runs requests in order, so the
        // root's rows exist before the next request walks down from them.
        if (!keepScroll && adapter != null && adapter.getCount() == 0 && !TextUtils.isEmpty(currentPath)) {
            // tree is still empty: load the root path first
            requestLoad(currentPath, true, true, false);
        }
        // then navigate to the path itself
        requestLoad(path, true, isRootPath, keepScroll);
    }

    /**
     * show Loading when selecting to one node of Left Tree
     */
    public void showLoading(final boolean loading) {
        // Called from the loader thread around each request; the visibility change is posted to
        // the UI thread.
        if (activityRef.get() == null || ((ScrollableTabActivity) activityRef.get()).isFinishing())
            return;

        ((ScrollableTabActivity) activityRef.get()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (activityRef.get() == null || ((ScrollableTabActivity) activityRef.get()).isFinishing())
                    return;

                try {
                    loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

        });
    }

    /**
     * Safe to call from any thread: updateHeader always runs on the UI thread after a second
     * activity check.
     */
    public void updatePathLabel(final String path) {
        if (activityRef.get() == null || ((ScrollableTabActivity) activityRef.get()).isFinishing())
            return;

        ((ScrollableTabActivity) activityRef.get()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (activityRef.get() == null || ((ScrollableTabActivity) activityRef.get()).isFinishing())
                    return;

                try {
                    updateHeader(path);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        // Only taps on the title bar open the folder picker.
        if (titleBarLayout == v && activityRef.get() != null) {
            showFolderMenu();
        }
    }
}
