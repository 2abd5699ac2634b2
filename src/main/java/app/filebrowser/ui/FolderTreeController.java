package app.filebrowser.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.filelist.task.FileSorter;
import app.mount.StorageHelper;
import fileutil.FilePathUtil;
import fc.app.FolderCompareWrapperAct;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

/**
 * Keeps a folder tree for one side of the compare screen: a background TreeLoader builds a
 * flattened list of TreeNode rows, and the list is handed to TreeAdapter on the UI thread.
 * Clicking the title bar makes this side's panel active.
 */
public class FolderTreeController implements View.OnClickListener 
{
  private ListView treeList;
  private TreeAdapter adapter;
  private ViewGroup titlebarLayout;
  private TextView currentDirTv;
  private TextView dirSizeTv;
  private ProgressBar loadingProgress;
  private HorizontalScrollView titleScroll;
  private WeakReference<FolderCompareWrapperAct> activityRef;
  /**
   * 1 drives the compare activity's left panel; any other value drives the right panel, in both
   * onClick and toggleNode.
   */
  private int mode;
  /**
   * Created and started lazily by loadDirectory on its first call, then reused for every later
   * request.
   */
  private TreeLoader loader;
  /**
   * Used in the ancestor walk in TreeLoader.load as the point where the walk stops, so rootPath
   * itself is never put in the not-loaded chain.
   */
  private String rootPath;
  /**
   * Set true in the constructor, so directory listings keep only subdirectories.
   */
  private boolean dirsOnly;
  private FileSorter sorter;

  /**
   * One row of the flattened tree. depth is 1 for the root's direct children and grows by one per
   * level. childrenLoaded tells a click whether to expand or collapse.
   */
  class TreeNode {
    int depth;
    File file;
    boolean childrenLoaded;
    boolean selected;

    public TreeNode(int depth, File file)
    {
      this.depth = depth;
      this.file = file;
    }
  }
  
  class ViewHolder {
    private TextView nameView;
    private ImageView iconView;
    private View indentView;
  }
  
  class TreeAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ColorStateList textColors;
    private int selectedColor;

    /**
     * The adapter's own copy of the rows; setItems clears it and refills it, so the list passed in
     * is not kept.
     */
    protected ArrayList items = new ArrayList(150);;
    
    public TreeAdapter() {
      inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      selectedColor = Color.parseColor("#4f7500");
    }

    /**
     * Marks only the row at selectedIndex as selected; -1 leaves every row unselected. The scroll
     * is skipped for index 0, is delayed 1000 ms, and is dropped if the activity has gone or is
     * finishing by then.
     */
    public void setItems(ArrayList items, final int selectedIndex, boolean disableAutoScroll)
    {
      this.items.clear();
      this.items.addAll(items);
      
      for (int i=0;i<this.items.size();i++)
      {
        if (selectedIndex == i)
        {
          ((TreeNode) this.items.get(i)).selected = true;
        }
        else
        {
          ((TreeNode) this.items.get(i)).selected = false;
        }
      }
      
      notifyDataSetChanged();

      if (!disableAutoScroll && selectedIndex > 0)
      {

        treeList.postDelayed(new Runnable() {
          @Override
          public void run() {
            if ( activityRef.get() != null && !activityRef.get().isFinishing() ) {
              treeList.setSelectionFromTop(selectedIndex, 100);
            }
          }
        }, 1000);
      }
    }

    public int getCount() {
      return this.items.size();
    }

    public Object getItem(int position) {
      if (position >= 0 && position < this.items.size())
      {
        return items.get(position);
      }
      else
      {
        return null;
      }
    }

    public long getItemId(int position) {
      return position;
    }

    /**
     * Rows are recycled through ViewHolder tags. The text colours of the first inflated row are
     * kept as the default for unselected rows. Indent is (depth - 1) * 10 dp: depth 1 gives 0,
     * depth 3 gives 20 dp.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewGroup v = null;
      ViewHolder holder = null;
      if (convertView == null)
      {
        v = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
        holder = new ViewHolder();
        holder.nameView = (TextView) v.findViewById(R.id.nameTv);
        holder.iconView = (ImageView) v.findViewById(R.id.iconIv);
        holder.indentView = v.findViewById(R.id.indentView);
        v.setTag(holder);
        if (textColors == null)
          textColors = holder.nameView.getTextColors();
      }
      else
      {
        v = (ViewGroup) convertView;
        holder = (ViewHolder) convertView.getTag();
      }
      TreeNode node = (TreeNode) getItem(position);
      if (node != null)
      {
        holder.nameView.setText(node.file.getName());
        if (node.selected)
        {
          holder.nameView.setTextColor(selectedColor);
        }
        else
        {
          holder.nameView.setTextColor(textColors);
        }
        
        int width = (node.depth - 1) * 10;
        if (width > 0)
        {
          AppLog.logDebug("TreeListView", node.file.getName());
        }
        // The width is always reassigned, so a recycled row never keeps the indent of the node it
        // showed before.
        holder.indentView.getLayoutParams().width = (int) DensityUtil.dipToPixel(activityRef.get(), width);
        holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
      }
      return v;
    }
  }
  
  /**
   * A queued tree job. cancelled is set by enqueue when a later request clears the queue, and
   * shouldAbort checks it between steps.
   */
  class LoadRequest {
    String path;
    boolean expand;
    boolean clearPending;
    boolean notifyUi;
    boolean cancelled;
    
    public LoadRequest(String path, boolean expand, boolean clearPending, boolean notifyUi)
    {
      this.path = path;
      this.expand = expand;
      this.clearPending = clearPending;
      this.notifyUi = notifyUi;
      this.cancelled = false;
    }
  }

  public FolderTreeController(FolderCompareWrapperAct actParam, ViewGroup layout, int mode, String rootPath)
  {
    this.activityRef = new WeakReference<>(actParam);
    this.mode = mode;

    this.dirsOnly = true;
    // initViews must run before the first load, because the load's results go through adapter,
    // which initViews creates.
    this.sorter = FileSorter.createSorter(32, true, true, true);
    initViews(layout);

    this.rootPath = rootPath;
    // expand together with clearPending rebuilds the whole list from rootPath's children at depth
    // 1.
    loadDirectory(this.rootPath, true, true, true);
    showPathInfo(this.rootPath);
  }

  private void initViews(ViewGroup layout)
  {
    this.treeList = (ListView) layout.findViewById(R.id.treeList);
    this.titlebarLayout = (ViewGroup) layout.findViewById(R.id.titlebarLayout);
    this.titleScroll = (HorizontalScrollView) layout.findViewById(R.id.titleScroll);
    this.currentDirTv = (TextView) layout.findViewById(R.id.currentDirTv);
    this.dirSizeTv = (TextView) layout.findViewById(R.id.dirSizeTv);
    this.loadingProgress = (ProgressBar) layout.findViewById(R.id.loadingProgress);

    // A row whose children are not loaded is expanded; a row whose children are loaded is
    // collapsed.
    this.treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {
       public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
       {
         TreeNode node = (TreeNode) adapter.getItem(position);
         if (node != null)
         {
           toggleNode(node, !node.childrenLoaded);
         }
       }
    });

    this.adapter = new TreeAdapter();
    this.treeList.setAdapter(adapter);
    
    this.titlebarLayout.setOnClickListener(this);
    this.titleScroll.setOnClickListener(this);
    // Touch release on the scroller is turned into a click so it also activates the panel.
    // Returning false leaves the horizontal scroll handling intact.
    this.titleScroll.setOnTouchListener((v, event) -> onTreeTouch(v, event));
  }

  /**
   * The last shown path is cached as currentDirTv's tag, so repeat calls for the same path skip
   * the storage queries. used is total - free when neither is -1, clamped to 0. The size text
   * appears only if total is positive: 64 GB total with 16 GB free shows 48 GB used out of 64 GB.
   * Otherwise the size text is cleared.
   */
  private void showPathInfo(String path)
  {
    if (!path.equals((String) currentDirTv.getTag()))
    {
      String sizeText = "";
      File f = new File(path);
      long total = StorageHelper.getTotalSize(f);
      long free = StorageHelper.getFreeSize(f);
      long used = -1;
      if (-1 != total && -1 != free)
      {
        used = total - free;
      }
      
      if (-1 != total && total > 0)
      {
        if (used < 0)
          used = 0;
        sizeText = "(" + Formatter.formatFileSize(activityRef.get(), used) + "/" + Formatter.formatFileSize(activityRef.get(), total) + ")";
      }
      currentDirTv.setText(path);
      if (sizeText.length() > 0)
      {
        dirSizeTv.setText(" " + sizeText);
      }
      else
      {
        dirSizeTv.setText("");
      }
      currentDirTv.setTag(path);
    }
  }
  
  private boolean onTreeTouch(View v, MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_UP)
    {
      titleScroll.performClick();
    }
    return false;
  }

  /**
   * Stops the loader thread without waiting for it to end, and drops its queued requests.
   */
  public void cancelLoading()
  {
    if (loader != null)
    {
      loader.stop(false);
    }
  }
  
  /**
   * Called from the loader thread, so the visibility change is posted to the UI thread. The
   * activity is checked again inside the Runnable because it may finish between posting and
   * running.
   */
  public void showLoading(final boolean visible)
  {
    if (activityRef.get() != null && !activityRef.get().isFinishing())
    activityRef.get().runOnUiThread(new Runnable() 
    {
      @Override
      public void run()
      {
        if ( activityRef.get() != null && !activityRef.get().isFinishing() ) {
          try {
            loadingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
          } catch (Exception e) {
            AppLog.logThrowable(e);
          }
        }
      }
    });
  }

  public void showPathOnUi(final String p)
  {
    if (activityRef.get() != null && !activityRef.get().isFinishing())
    activityRef.get().runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        if ( activityRef.get() != null && !activityRef.get().isFinishing() ) {
          try {
            showPathInfo(p);
          } catch (Exception e) {
            AppLog.logThrowable(e);
          }
        }
      }
    });
  }
  
  /**
   * Activation is ignored while the compare activity reports a compare in progress.
   */
  @Override
  public void onClick(View v)
  {
    if (this.titlebarLayout == v || this.titleScroll == v)
    {
      if (this.mode == 1)
      {
        if (activityRef.get() != null && !activityRef.get().getCompareActivity().compareRunning.get())
        {
          activityRef.get().getCompareActivity().leftPanel.setActive(true);
        }
      }
      else
      {
        if (activityRef.get() != null && !activityRef.get().getCompareActivity().compareRunning.get())
        {
          activityRef.get().getCompareActivity().rightPanel.setActive(true);
        }
      }
    }
  }
  
  /**
   * load passes a fresh copy of its node list, so the UI thread never reads the list the loader
   * keeps changing.
   */
  public void updateList(final ArrayList nodes, final int selectedIndex, final boolean disableAutoScroll)
  {
    if (activityRef.get() != null && !activityRef.get().isFinishing())
    activityRef.get().runOnUiThread(new Runnable() 
    {
      @Override
      public void run()
      {
        if ( activityRef.get() != null && !activityRef.get().isFinishing() ) {
          try {
            adapter.setItems(nodes, selectedIndex, disableAutoScroll);
          } catch (Exception e) {
            AppLog.logThrowable(e);
          }
        }
      }
    });
  }
  
  /**
   * Expanding only asks this side's panel to open the directory; no tree request is queued here.
   * Collapsing queues a collapse job without clearing pending work. If the row was not already
   * selected, it also opens that directory in the panel.
   */
  public synchronized void toggleNode(TreeNode node, boolean expand)
  {
    if (this.mode == 1)
    {
      if (expand)
      {
        if (activityRef.get() != null)
        {
          activityRef.get().getCompareActivity().leftPanel.loadDirectory(node.file, null, true);
        }
      }
      else
      {
        if (this.loader != null)
        {
          this.loader.enqueue(new LoadRequest(FilePathUtil.getFullPath(node.file), expand, false, true));
        }

        if (!node.selected)
        {
          if (activityRef.get() != null)
          {
            activityRef.get().getCompareActivity().leftPanel.loadDirectory(node.file, null, true);
          }
        }
      }
    }
    else
    {
      if (expand)
      {
        if (activityRef.get() != null)
        {
          activityRef.get().getCompareActivity().rightPanel.loadDirectory(node.file, null, true);
        }
      }
      else
      {
        if (this.loader != null)
        {
          this.loader.enqueue(new LoadRequest(FilePathUtil.getFullPath(node.file), expand, false, true));
        }

        if (!node.selected)
        {
          if (activityRef.get() != null)
          {
            activityRef.get().getCompareActivity().rightPanel.loadDirectory(node.file, null, true);
          }
        }
      }
    }
  }
  
  /**
   * Synchronized so two callers cannot both see a null loader and start two threads.
   */
  public synchronized void loadDirectory(String path, boolean expand, boolean clearPending, boolean notifyUi)
  {
    if (this.loader == null)
    {
      this.loader = new TreeLoader();
      this.loader.startLoader();
    }
    this.loader.enqueue(new LoadRequest(path, expand, clearPending, notifyUi));
  }

  /**
   * A single worker thread. pending is guarded by this thread object's monitor and woken with
   * notify. nodes is the flattened visible tree and is changed only inside load, on this thread.
   */
  class TreeLoader extends Thread {
    LinkedList pending;
    ArrayList nodes;
    AtomicBoolean running;

    public TreeLoader()
    {
      this.pending = new LinkedList();
      this.nodes = new ArrayList();
      this.running = new AtomicBoolean(false);

      this.setPriority(Thread.NORM_PRIORITY - 1);
    }
    
    /**
     * True once the loader is stopped or this request was cancelled; load checks it after each
     * slow step and then publishes nothing.
     */
    private boolean shouldAbort(LoadRequest loadReq)
    {
      return (!running.get() || loadReq.cancelled);
    }

    /**
     * notify wakes a run loop blocked in wait, so it sees running is false and returns. If asked,
     * the caller waits at most 3000 ms for the thread to end.
     */
    public void stop(boolean waitForEnding)
    {
      synchronized (this)
      {
        running.set(false);
        this.pending.clear();
        this.notify();
      }
      
      if (waitForEnding)
      {
        try {
          this.join(3000);
        } catch (InterruptedException e) {
          AppLog.logThrowable(e);
        }
      }
    }

    /**
     * With clearPending, every queued request is flagged cancelled and dropped before the new one
     * is appended, so only the newest full reload survives.
     */
    public void enqueue(LoadRequest t)
    {
      synchronized (this) {
        if (t.clearPending) {
          for (int i = 0; i < this.pending.size(); i++) {
            LoadRequest toRemove = (LoadRequest) this.pending.get(i);
            toRemove.cancelled = true;
          }
          this.pending.clear();
        }
        this.pending.add(t);
        this.notify();
      }
    }

    /**
     * running must be true before start, or run would return at its first check.
     */
    public void startLoader()
    {
      this.running.set(true);
      this.start();
    }

    /**
     * Does nothing unless the path is an existing directory. Three cases are handled: expand adds
     * children for a chain of folders, expand with clearPending replaces the list with the root's
     * children, and collapse removes a node's descendants.
     */
    public void load(LoadRequest loadReq)
    {
      if (shouldAbort(loadReq))
        return;

      File f = new File(loadReq.path);
      if (f.exists() && f.isDirectory())
      {
        int selectedIndex = -1;
        String filePathName = FilePathUtil.getFullPath(f);
        File finalFile = new File(filePathName);
        // Exceptions while expanding are logged, and the list as built so far is still published
        // below.
        if (loadReq.expand)
        {
          try {
            if (!loadReq.clearPending)
            {
              // find out full paths not loaded yet
              LinkedList notLoaded = new LinkedList();
              // Builds the chain from the topmost missing ancestor down to the target. With
              // rootPath /sdcard and path /sdcard/a/b, notLoaded becomes [/sdcard/a, /sdcard/a/b].
              // The walk also ends at the filesystem root if rootPath is never met.
              File parentFile = finalFile.getParentFile();
              while (parentFile != null && parentFile.exists()) {
                String parentPath = FilePathUtil.getFullPath(parentFile);
                if (rootPath.equals(parentPath))
                {
                  break;
                }
                notLoaded.addFirst(FilePathUtil.getFullPath(parentFile));
                parentFile = parentFile.getParentFile();
              }
              notLoaded.addLast(filePathName);

              int lastFoundIndex = 0;
              while (!notLoaded.isEmpty())
              {
                String notLoadedPath = (String) notLoaded.removeFirst();
                TreeNode foundNode = null;
                // The search starts at the last match, because in the flattened list an ancestor
                // always comes before its descendants.
                for (int i = lastFoundIndex; i < nodes.size(); i++)
                {
                  TreeNode n = (TreeNode) nodes.get(i);
                  String nodePath = FilePathUtil.getFullPath(n.file);
                  if (notLoadedPath.equals(nodePath))
                  {
                    foundNode = n;
                    lastFoundIndex = i;
                    break;
                  }
                }
                
                if (shouldAbort(loadReq))
                  return;

                // A folder that already has its children is not listed again. A path missing from
                // the list is skipped, and lastFoundIndex stays at the last folder found.
                if (foundNode != null && !foundNode.childrenLoaded)
                {
                  File[] children;
                  if (dirsOnly)
                  {
                    children = foundNode.file.listFiles(new FileFilter()
                    {
                      @Override
                      public boolean accept(File pathname)
                      {
                        if (pathname.isDirectory())
                          return true;
                        return false;
                      }
                    });
                  }
                  else
                  {
                    children = foundNode.file.listFiles((FileFilter) null);
                  }

                  if (children != null && children.length > 0)
                  {
                    sorter.sortFiles(children);
                    // Children are inserted in sorted order directly after their parent, one level
                    // deeper, which keeps each subtree together under its parent.
                    int index = lastFoundIndex + 1;
                    int depth = foundNode.depth + 1;
                    for (int i = 0; i < children.length; i++)
                    {
                      TreeNode n = new TreeNode(depth, children[i]);
                      nodes.add(index, n);
                      index = index + 1;
                    }
                  }
                  foundNode.childrenLoaded = true;
                }
                // After the last path is handled, the target's row, or the deepest ancestor found,
                // becomes the selection.
                if (notLoaded.isEmpty())
                {
                  selectedIndex = lastFoundIndex;
                }
              }
            }
            else
            {
              File[] children;
              if (dirsOnly)
              {
                children = finalFile.listFiles(new FileFilter()
                {
                  @Override
                  public boolean accept(File pathname)
                  {
                    if (pathname.isDirectory())
                      return true;
                    return false;
                  }
                });
              }
              else
              {
                children = finalFile.listFiles((FileFilter) null);
              }

              if (shouldAbort(loadReq))
                return;
              
              sorter.sortFiles(children);
              
              if (shouldAbort(loadReq))
                return;
              
              // The old tree is dropped completely, so selectedIndex stays -1 and no row is
              // highlighted.
              nodes.clear();
              ArrayList newList = new ArrayList();

              if (children != null && children.length > 0)
              {
                for (int i = 0; i < children.length; i++)
                {
                  TreeNode n = new TreeNode(1, children[i]);
                  newList.add(n);
                }
              }
              nodes.addAll(newList);
            }

            if (shouldAbort(loadReq))
              return;
          } catch (Exception e) {
            AppLog.logThrowable(e);
          }
        }
        else
        {
          // Resets the folder's childrenLoaded so the next click expands it again, and selects its
          // row.
          boolean found = false;
          for (int i = 0; i < nodes.size(); i++)
          {
            TreeNode node = (TreeNode) nodes.get(i);
            if (!found)
            {
              String compare = FilePathUtil.getFullPath(node.file);
              if (compare.equals(filePathName))
              {
                node.childrenLoaded = false;
                selectedIndex = i;
                found = true;
              }
            }
            else
            {
              String compare = FilePathUtil.getFullPath(node.file);
              // Every later entry whose path lies under the collapsed node's path is removed. i
              // is stepped back so the element shifted into slot i is still checked.
              if (compare.startsWith(filePathName.endsWith(File.separator) ? filePathName : filePathName + File.separator))
              {
                nodes.remove(i);
                i--;
              }
            }
          }
        }

        if (shouldAbort(loadReq))
          return;

        // The last argument reaches setItems as disableAutoScroll.
        updateList(new ArrayList(nodes), selectedIndex, loadReq.notifyUi);
      }
    }

    /**
     * Takes one request at a time under the lock, then runs load outside it, so enqueue is not
     * blocked during disk access. If the thread wakes with the queue still empty, it returns and
     * the loader ends. An exception from load also ends the loop.
     */
    @Override
    public void run() {

      try {
        while (true) {

          LoadRequest loadReq = null;

          synchronized (this) {
            if (!running.get())
              return;

            try {
              if (this.pending.isEmpty())
              {
                this.wait();
              }
            } catch (InterruptedException e) {

            }
            if (!running.get())
              return;

            if (this.pending.isEmpty())
              return;
            loadReq = (LoadRequest) this.pending.removeFirst();
          }

          // The spinner is shown for each request and hidden after it, even when load returns
          // early.
          showLoading(true);
          load(loadReq);
          showLoading(false);
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    }
  }
  
  abstract class AbstractDirFilter implements FileFilter
  {
  }
}
