/*
 * Shows a directory tree as a flat, indented list beside one panel of the SMB browser activity,
 * and keeps it in step with that panel. A single background LoadThread takes queued LoadRequests,
 * rebuilds or edits its own list of TreeNodes, and posts a copy to the UI thread through setItems,
 * where TreeAdapter renders each node indented by its depth. Item clicks go through openNode,
 * which either navigates the matching panel or queues a collapse request. The title bar activates
 * the panel, using the left one when mode is 1 and the right one otherwise. Storage usage for the
 * shown directory is read in updateDirInfo.
 */
package app.smb.tree;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import fileutil.FilePathUtil;
import app.mount.StorageHelper;
import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.smb.SmbFileBrowserWrapperAct;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import app.filelist.task.FileSorter;

/**
 * TreeView
 */
public class FileTreeView extends ListDialogHelper implements View.OnClickListener {

    /**
     * currentDirTv's tag holds the path last displayed, and titlebarLayout doubles as the click
     * target handled in onClick.
     */
    private ViewGroup titlebarLayout;
    private TextView currentDirTv;
    private TextView dirSizeTv;
    private ImageView downArrow;
    private ProgressBar loadingProgress;

    private ListView listView;
    /**
     * rootPath bounds the ancestor walk in processRequest, and dirsOnly makes every listing keep
     * directories only.
     */
    private String rootPath;
    private int mode;
    private boolean dirsOnly;

    /**
     * The loader is created lazily by loadDirectory and serves every later request, and the
     * adapter is changed only inside runnables posted to the UI thread.
     */
    private TreeAdapter adapter;
    private LoadThread loader;
    private FileSorter fileSorter;

    /** Filter used when all files are listed; never assigned, so no filtering takes place. */
    private BaseFileFilter dummyFilter;

    /**
     * constructor
     * 
     * @param act
     * @param root
     */
    public FileTreeView(SmbFileBrowserWrapperAct act, ViewGroup anchor, int mode, String root) {
        // The activity is held weakly, so every later use re-reads activityRef.get() and skips its
        // work when it returns null.
        activityRef = new WeakReference<>(act);
        this.mode = mode;
        dirsOnly = true;
        // One sorter is reused for every listing, and it is only called from the loader thread.
        fileSorter = FileSorter.createSorter(32, true, true, true);
        // activityRef must be set before this call because the TreeAdapter constructor reads it,
        // and the adapter must exist before any loaded items are posted to it.
        bindViews(anchor);

        rootPath = root;
        // The first request is a full reload of the root, which replaces all nodes with the root's
        // children at depth 1.
        loadDirectory(rootPath, true, true, true);
        // The root's path and usage are shown at once, while the listing is still loading in the
        // background.
        updateDirInfo(rootPath);
    }

    /**
     * 뷰들을 바인드한다.
     * 
     * @param anchor
     */
    private void bindViews(ViewGroup anchor) {
        listView = (ListView) anchor.findViewById(R.id.treeList);

        titlebarLayout = (ViewGroup) anchor.findViewById(R.id.titlebarLayout);
        currentDirTv = (TextView) anchor.findViewById(R.id.currentDirTv);
        dirSizeTv = (TextView) anchor.findViewById(R.id.dirSizeTv);
        loadingProgress = (ProgressBar) anchor.findViewById(R.id.loadingProgress);
        downArrow = (ImageView) anchor.findViewById(R.id.downArrowIv);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // getItem returns null for an out-of-range position. A click toggles the row: an
                // expanded node is asked to collapse, and any other node to expand.
                TreeNode node = (TreeNode) (adapter.getItem(pos));
                if (node != null) {
                    openNode(node, !node.expanded);
                }
            }
        });
        adapter = new TreeAdapter();
        listView.setAdapter(adapter);

        // Title bar clicks are handled in onClick below.
        titlebarLayout.setOnClickListener(this);
    }

    /**
     * 디렉토리에 대한 사용량/크기 정보를 화면에 설정한다.
     * 
     * @param path
     *            현재 디렉토리 전체 경로명
     */
    private void updateDirInfo(String path) {
        // If the path matches the one already shown, the two storage queries and the text updates
        // are skipped.
        if (!path.equals(currentDirTv.getTag())) {
            File xFile = new File(path);
            long[] info = new long[2];
            info[0] = StorageHelper.getTotalSpace(xFile);
            info[1] = StorageHelper.getFreeSpace(xFile);
            long totalSpace = -1L;
            long freeSpace = -1L;
            long usedSpace = -1L;
            totalSpace = info[0];
            freeSpace = info[1];
            // A -1 from either query means the value is unknown, so used space is only computed
            // when both are known. For example, a total of 64 GB with 16 GB free gives 48 GB used,
            // which is shown as used/total in parentheses.
            if (totalSpace != -1 && freeSpace != -1)
                usedSpace = totalSpace - freeSpace;
            String storageInfo = "";
            if (-1L != totalSpace && totalSpace > 0) {
                // If free space is reported above the total, the negative difference is clamped to
                // 0.
                if (usedSpace < 0) {
                    usedSpace = 0;
                }
                storageInfo = "(" + Formatter.formatFileSize(activityRef.get(), usedSpace) + "/" + Formatter.formatFileSize(activityRef.get(), totalSpace)
                        + ")";
            }

            currentDirTv.setText(path);

            // When there is no usage info, the text is cleared so that figures from a previous
            // directory do not remain.
            if (storageInfo.length() > 0) {
                dirSizeTv.setText(" " + storageInfo);
            } else {
                dirSizeTv.setText("");
            }
            // The tag is stored last, so if an earlier step throws, the same path is tried again
            // on the next call.
            currentDirTv.setTag(path);
        }
    }

    @Override
    public void onClick(View v) {
        if (titlebarLayout == v) {
            // Mode 1 maps to the left panel, and every other value maps to the right panel.
            if (mode == 1) {
                if (activityRef.get() != null)
                    activityRef.get().getSmbBrowser().leftPanel.setActive(true);
            } else {
                if (activityRef.get() != null)
                    activityRef.get().getSmbBrowser().rightPanel.setActive(true);
            }
        }
    }

    /**
     * 트리뷰의 항목들을 설정한다.
     * 
     * @param items
     * @param selectedIndex
     * @param keepScrollPosition
     */
    public void setItems(final ArrayList items, final int selectedIndex, final boolean keepScrollPosition) {
        // This is called from the loader thread. The runnable checks the activity again because it
        // may finish between posting and running. Exceptions are logged, not rethrown.
        // processRequest passes a copy of its list, so the loader can keep editing its own list
        // afterwards.
        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            activityRef.get().runOnUiThread(new Runnable() {
                public void run() {
                    if (activityRef.get() == null || activityRef.get().isFinishing()) {
                        return;
                    }
                    try {
                        adapter.replaceItems(items, selectedIndex, keepScrollPosition);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            });
        }
    }

    /**
     * 디렉토리에 대한 정보를 읽어 목록으로 표시한다.
     * 
     * @param path
     * @param recursive
     *            선택되지 않은 트리 구조의 디렉토리에 대해 전개할지의 여부
     * @param fullReload
     * @param keepScrollPosition
     */
    public synchronized void loadDirectory(String path, boolean recursive, boolean fullReload, boolean keepScrollPosition) {
        // Synchronized so that two callers cannot each create a loader thread. The thread is
        // created on the first request and reused afterwards.
        if (loader == null) {
            loader = new LoadThread();
            loader.startLoader();
        }
        // A fullReload request makes enqueue cancel and drop every request still queued.
        LoadRequest request = new LoadRequest(path, recursive, fullReload, keepScrollPosition);
        loader.enqueue(request);
    }

    /**
     * 노드를 선택한다.
     * 
     * @param node
     * @param expand
     */
    public synchronized void openNode(TreeNode node, boolean expand) {
        // Expanding only navigates the matching panel to the node's directory, and nothing is
        // queued here. Collapsing queues a non-recursive request that removes the node's
        // descendants, and it also navigates when the node is not the selected row.
        if (mode == 1) {
            if (expand) {
                if (activityRef.get() != null)
                    activityRef.get().getSmbBrowser().leftPanel.navigateToDir(node.file, null, true);
            } else {
                if (loader != null) {
                    // With expand false, recursive is false, so processRequest takes the collapse
                    // branch. Because fullReload is false, requests already queued are kept.
                    LoadRequest request = new LoadRequest(FilePathUtil.getPath(node.file), expand, false, true);
                    loader.enqueue(request);
                }
                if (!node.selected) {
                    if (activityRef.get() != null)
                        activityRef.get().getSmbBrowser().leftPanel.navigateToDir(node.file, null, true);
                }
            }
        } else {
            if (expand) {
                if (activityRef.get() != null)
                    activityRef.get().getSmbBrowser().rightPanel.navigateToDir(node.file, null, true);
            } else {
                if (loader != null) {
                    LoadRequest request = new LoadRequest(FilePathUtil.getPath(node.file), expand, false, true);
                    loader.enqueue(request);
                }
                if (!node.selected) {
                    if (activityRef.get() != null)
                        activityRef.get().getSmbBrowser().rightPanel.navigateToDir(node.file, null, true);
                }
            }
        }
    }

    /**
     * 디렉토리에 대해 읽어들이는 작업을 중단한다.
     */
    public void cancelLoading() {
        if (loader != null) {
            // This does not wait for the thread: it clears the queue and clears running. A request
            // already in progress stops at its next isCancelled check.
            loader.stop(false);
        }
    }

    /**
     * 로딩바의 보여짐 여부를 설정한다.
     * 
     * @param visible
     */
    public void setLoadingVisible(final boolean visible) {
        // The loader calls this before and after each request to show or hide the spinner on the
        // UI thread.
        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            activityRef.get().runOnUiThread(new Runnable() {
                public void run() {
                    if (activityRef.get() == null || activityRef.get().isFinishing()) {
                        return;
                    }
                    try {
                        loadingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            });
        }
    }

    /**
     * 지정한 디렉토리에 대한 정보를 표시한다.
     * 
     * @param path
     */
    public void showDirInfo(final String path) {
        // This lets code running off the UI thread have updateDirInfo run on the UI thread.
        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            activityRef.get().runOnUiThread(new Runnable() {
                public void run() {
                    if (activityRef.get() == null || activityRef.get().isFinishing()) {
                        return;
                    }
                    try {
                        updateDirInfo(path);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            });
        }
    }

    /**
     * One row of the flattened tree; the root's children have depth 1. expanded means the node's
     * children are already in the list directly after it. selected is set by replaceItems.
     */
    class TreeNode {
        /** 트리의 깊이 */
        public int depth;
        /** 해당 객체 */
        public File file;
        /** 해당 객체의 전개 상태 */
        public boolean expanded;
        /** 선택 여부 */
        public boolean selected;

        public TreeNode(int depth, File file) {
            this.depth = depth;
            this.file = file;
        }
    }

    /**
     * The queue is guarded by this thread's own monitor. nodes is only read and changed inside
     * processRequest, which run calls on this thread.
     */
    class LoadThread extends Thread {
        LinkedList requests = new LinkedList();
        ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
        AtomicBoolean running = new AtomicBoolean(false);

        public LoadThread() {
            // Runs one step below normal priority so that directory listing competes less with the
            // UI thread.
            setPriority(Thread.NORM_PRIORITY - 1);
        }

        /**
         * A request counts as cancelled when the whole loader has stopped or when a later full
         * reload has flagged it.
         */
        private boolean isCancelled(LoadRequest request) {
            if (running.get() == false || request.cancelled) {
                return true;
            }
            return false;
        }

        /**
         * notify wakes run if it is waiting, and it then sees running as false and returns. When
         * join is true, the caller waits at most 3000 ms for the thread to end.
         */
        public void stop(boolean join) {
            synchronized (this) {
                running.set(false);
                requests.clear();
                notify();
            }
            if (join) {
                try {
                    join(3000);
                } catch (InterruptedException ex) {
                    AppLog.logThrowable(ex);
                }
            }
        }

        public void enqueue(LoadRequest request) {
            synchronized (this) {
                // A full reload rebuilds nodes from scratch, so requests still queued are flagged
                // as cancelled and removed.
                if (request.fullReload) {
                    for (int i = 0; i < requests.size(); i++) {
                        ((LoadRequest) requests.get(i)).cancelled = true;
                    }
                    requests.clear();
                }
                requests.add(request);
                notify();
            }
        }

        public void startLoader() {
            // running is set before start so that the first check in run passes.
            running.set(true);
            start();
        }

        public void processRequest(LoadRequest request) {
            if (TextUtils.isEmpty(request.path)) {
                return;
            }
            AppLog.logInfo(request.path);
            if (isCancelled(request)) {
                return;
            }
            // A missing path, or one that is not a directory, is ignored without any UI update.
            File dir = new File(request.path);
            if (!dir.exists() || !dir.isDirectory()) {
                return;
            }
            // The path is normalised with FilePathUtil.getPath so it compares equal to node paths,
            // which are built with the same call.
            String path = FilePathUtil.getPath(dir);
            dir = new File(path);
            int selectedIndex = -1;
            if (request.recursive) {
                try {
                    if (!request.fullReload) {
                        // This builds the chain from the topmost ancestor below rootPath down to
                        // the target. For example, with root /a and request /a/b/c, /a/b is added
                        // and the walk stops at /a, giving [/a/b, /a/b/c].
                        LinkedList pathList = new LinkedList();
                        File parent = dir.getParentFile();
                        while (parent != null && parent.exists()) {
                            String _path = FilePathUtil.getPath(parent);
                            if (rootPath.equals(_path)) {
                                break;
                            }
                            pathList.addFirst(FilePathUtil.getPath(parent));
                            parent = parent.getParentFile();
                        }
                        pathList.addLast(path);
                        String _path = null;
                        int searchIndex = 0;
                        int insertIndex = 0;
                        TreeNode node = null;
                        File[] files = null;
                        // Each path is searched forward from the previous match, because a child
                        // sits after its parent in the flat list. A match that is not yet expanded
                        // gets its children listed and inserted.
                        while (!pathList.isEmpty()) {
                            _path = (String) pathList.removeFirst();
                            insertIndex = searchIndex;
                            node = null;
                            for (int i = insertIndex; i < nodes.size(); i++) {
                                TreeNode candidate = nodes.get(i);
                                if (_path.equals(FilePathUtil.getPath(candidate.file))) {
                                    node = candidate;
                                    searchIndex = i;
                                    break;
                                }
                            }
                            if (isCancelled(request)) {
                                return;
                            }
                            if (node != null && !node.expanded) {
                                files = null;
                                if (dirsOnly) {
                                    files = node.file.listFiles(new FileFilter() {
                                        public boolean accept(File file) {
                                            if (file.isDirectory()) {
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                                } else {
                                    files = node.file.listFiles(dummyFilter);
                                }
                                if (files != null && files.length > 0) {
                                    fileSorter.sortFiles(files);
                                    // Children are inserted right after their parent, one level
                                    // deeper. For example, a depth-1 node at index 3 with two
                                    // subdirectories gets children at indexes 4 and 5 with depth
                                    // 2, and the row that was at index 4 moves to 6.
                                    int pos = searchIndex + 1;
                                    int depth = node.depth + 1;
                                    for (int i = 0; i < files.length; i++) {
                                        nodes.add(pos, new TreeNode(depth, files[i]));
                                        pos++;
                                    }
                                }
                                // The node is marked expanded even when it has no children, so it
                                // is not listed again on later requests.
                                node.expanded = true;
                            }
                            // The last path is the target. Its index becomes the selection; if it
                            // was not found, the last matched ancestor's index is used instead.
                            if (pathList.isEmpty()) {
                                selectedIndex = searchIndex;
                            }
                        }

                    } else {
                        // A full reload lists the requested directory itself and makes its
                        // children the new top-level nodes at depth 1.
                        File[] files = null;
                        if (dirsOnly) {
                            files = dir.listFiles(new FileFilter() {
                                public boolean accept(File file) {
                                    if (file.isDirectory()) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        } else {
                            files = dir.listFiles(dummyFilter);
                        }
                        if (isCancelled(request)) {
                            return;
                        }
                        fileSorter.sortFiles(files);
                        if (isCancelled(request)) {
                            return;
                        }
                        // Nodes are cleared only after listing and sorting pass the cancel checks,
                        // so a cancelled reload leaves the previous tree in place.
                        nodes.clear();
                        ArrayList<TreeNode> tmplist = new ArrayList<TreeNode>();
                        if (files != null && files.length > 0) {
                            for (int i = 0; i < files.length; i++) {
                                tmplist.add(new TreeNode(1, files[i]));
                            }
                        }
                        nodes.addAll(tmplist);
                    }
                    if (isCancelled(request)) {
                        return;
                    }
                } catch (Exception ex) {
                    // Listing errors are logged, and the current nodes are still published below.
                    AppLog.logThrowable(ex);
                }
            } else {
                // The collapse path finds the node with this path, marks it collapsed, selects it
                // and removes its descendants. For example, collapsing /a/b at depth 1 with /a/b/x
                // and /a/b/y at depth 2, followed by /a/c at depth 1, removes both children and
                // stops at /a/c.
                boolean found = false;
                int collapsedDepth = 0;
                for (int i = 0; i < nodes.size(); i++) {
                    TreeNode node = nodes.get(i);
                    if (!found) {
                        if (FilePathUtil.getPath(node.file).equals(path)) {
                            node.expanded = false;
                            collapsedDepth = node.depth;
                            selectedIndex = i;
                            found = true;
                        }
                    } else {
                        // Following nodes whose path starts with the collapsed path are dropped
                        // until one at the collapsed node's depth or shallower is reached; i is
                        // stepped back so the node that moved into slot i is still checked.
                        if (node.depth <= collapsedDepth) {
                            break;
                        }
                        if (FilePathUtil.getPath(node.file).startsWith(path)) {
                            nodes.remove(i);
                            i--;
                        }
                    }
                }
            }
            if (isCancelled(request)) {
                return;
            }
            // Only the list is copied, so the TreeNode objects stay shared with the adapter. A
            // selectedIndex of -1 leaves no row selected.
            setItems(new ArrayList<TreeNode>(nodes), selectedIndex, request.keepScrollPosition);
        }

        /**
         * The thread waits only when the queue is empty. The second running check catches a stop
         * that arrives during the wait. If woken with nothing queued, run returns and the thread
         * ends.
         */
        public void run() {
            try {
                while (true) {
                    LoadRequest request = null;
                    synchronized (this) {
                        if (!running.get()) {
                            return;
                        }
                        try {
                            if (requests.isEmpty())
                                wait();
                        } catch (InterruptedException e) {
                        }
                        if (!running.get()) {
                            return;
                        }
                        if (requests.isEmpty()) {
                            return;
                        }
                        // The request is taken under the lock, but it is processed outside it, so
                        // enqueue and stop are not blocked while files are being listed.
                        request = (LoadRequest) requests.removeFirst();
                    }
                    setLoadingVisible(true);
                    processRequest(request);
                    setLoadingVisible(false);
                }
            } catch (Exception ex) {
                // Any exception that reaches here ends the loop, and with it the thread, after
                // being logged.
                AppLog.logThrowable(ex);
            }
        }
    }

    /**
     * The filter type used by the non-directory-only listings; it declares no members of its own.
     */
    abstract class BaseFileFilter implements FileFilter {
    }

    /**
     * recursive chooses between the expand path and the collapse path. fullReload chooses between
     * rebuilding the list and editing it in place. cancelled is set by enqueue when a later full
     * reload arrives.
     */
    class LoadRequest {
        public String path;
        public boolean recursive;
        public boolean fullReload;
        public boolean keepScrollPosition;
        public boolean cancelled;

        public LoadRequest(String path, boolean recursive, boolean fullReload, boolean keepScrollPosition) {
            this.path = path;
            this.recursive = recursive;
            this.fullReload = fullReload;
            this.keepScrollPosition = keepScrollPosition;
            this.cancelled = false;
        }
    }

    /**
     * TreeView Adapter
     */
    class TreeAdapter extends BaseAdapter {
        /**
         * The adapter keeps its own list, which replaceItems replaces wholesale. 150 is only the
         * initial capacity.
         */
        protected ArrayList items = new ArrayList(150);
        private LayoutInflater inflater;
        private int selectedColor;
        private ColorStateList textColors;

        /**
         * constructor
         */
        public TreeAdapter() {
            // Reads the activity without a null check, so the adapter must be built while the
            // activity is present.
            inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            selectedColor = Color.parseColor("#4f7500");
        }

        /**
         * Only the row at selectedIndex is flagged, and -1 flags none. The flag is written on node
         * objects shared with the loader's list.
         */
        public void replaceItems(ArrayList treeNodes, int selectedIndex, boolean keepScrollPosition) {
            items.clear();
            items.addAll(treeNodes);
            for (int i = 0; i < items.size(); i++) {
                if (selectedIndex == i) {
                    ((TreeNode) items.get(i)).selected = true;
                } else {
                    ((TreeNode) items.get(i)).selected = false;
                }
            }
            notifyDataSetChanged();
            // When scroll position is not kept and the selection is below the first row, the
            // selected row is placed 100 px from the top after a one-second delay.
            if (!keepScrollPosition && selectedIndex > 0) {
                listView.postDelayed(new Runnable() {
                    public void run() {
                        if (activityRef.get() == null || activityRef.get().isFinishing()) {
                            return;
                        }
                        listView.setSelectionFromTop(selectedIndex, 100);
                    }
                }, 1000L);
            }
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int pos) {
            if (pos >= 0 && pos < items.size()) {
                return items.get(pos);
            } else {
                return null;
            }
        }

        /**
         * The row position doubles as the item id.
         */
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Uses the view-holder pattern on the row tag. The first inflated row's default colours
         * are saved so that recycled rows can be reset after showing the selected colour.
         */
        public View getView(int pos, View v, ViewGroup parent) {
            ViewHolder vh;
            if (v == null) {
                v = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                vh = new ViewHolder();
                vh.nameView = (TextView) v.findViewById(R.id.nameTv);
                vh.iconView = (ImageView) v.findViewById(R.id.iconIv);
                vh.indentView = (View) v.findViewById(R.id.indentView);
                v.setTag(vh);
                if (textColors == null) {
                    textColors = vh.nameView.getTextColors();
                }
            } else {
                v = (ViewGroup) v;
                vh = (ViewHolder) v.getTag();
            }
            TreeNode node = (TreeNode) (getItem(pos));
            if (node != null) {
                vh.nameView.setText(node.file.getName());
                if (node.selected) {
                    vh.nameView.setTextColor(selectedColor);
                } else {
                    vh.nameView.setTextColor(textColors);
                }
                // The indent is 10 dp per level below the first. For example, depth 1 gives 0 and
                // depth 3 gives 20 dp.
                int depth = (node.depth - 1) * 10;
                if (depth > 0) {
                    AppLog.logInfo(node.file.getName());
                }
                // The layout params are changed in place and set again so the row picks up the new
                // width.
                vh.indentView.getLayoutParams().width = (int) DensityUtil.dpToPx(activityRef.get(), depth);
                vh.indentView.setLayoutParams(vh.indentView.getLayoutParams());
            }
            return v;
        }
    }

    /**
     * Child views of one row, cached in the row's tag by getView.
     */
    class ViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private View indentView;
    }
}
