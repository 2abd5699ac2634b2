/*
 * Shows an SMB directory tree in a ListView. A background TreeLoader thread takes queued
 * SmbListTask requests one at a time and lists directories through TaskThread. It keeps a flat,
 * depth-first list of TreeNode rows, where depth drives the indentation. After each request, the
 * loader passes a copy of that list to showTree, which posts to the UI thread so TreeAdapter can
 * mark the selected row and redraw. The activity is held only through a weak reference, so every
 * UI step first checks that it still exists and is not finishing.
 */
package app.smb.tree;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import jcifs.smb.NtlmPasswordAuthentication;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.smb.SmbFileBrowserWrapperAct;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import app.imageload.BlockingTask;
import app.imageload.SmbFileItem;
import app.imageload.SmbListTask;
import app.imageload.SmbSession;
import tasks.TaskThread;
import app.sort.FileSorter;

/**
 * activityRef is not declared here, so it comes from ListDialogHelper. All UI work goes through it
 * and is dropped once the activity is gone.
 */
public class SmbTreeView extends ListDialogHelper implements OnClickListener {
	private int depthLimit;
	private ViewGroup titleBarLayout;
	private ListView treeListView;
	private TextView currentDirView;
	private TextView dirSizeView;
	private ProgressBar loadingProgress;
	private ImageView downArrowView;

	private boolean attached;

	private TreeAdapter adapter;
	/**
	 * Sorts each directory listing before nodes are built, so children appear in sorted order
	 * under their parent.
	 */
	private FileSorter cacheHelper;

	/**
	 * Null until the first queueRequest creates and starts it. The collapse branch of toggleNode
	 * relies on that null check.
	 */
	private TreeLoader loader;

	private String rootPath;

	public SmbTreeView(SmbFileBrowserWrapperAct act, ViewGroup rootView, int depthLimit, String rootPath) {
		this.activityRef = new WeakReference<>(act);
		this.depthLimit = depthLimit;
		attached = true;
		cacheHelper = FileSorter.create(32, true, true, true);

		bindViews(rootView);

		this.rootPath = rootPath;
		try {
			NtlmPasswordAuthentication authentication = SmbSession.getInstance().getAuth();
			SmbFileItem fileItem = new SmbFileItem(authentication, rootPath, 2, 0, true, rootPath);
			// The root listing is queued as soon as the view exists. Any exception while building
			// it is only logged, which leaves the tree empty.
			queueRequest(fileItem, true, true, true);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		// Runs outside the try block, so the title shows the root path even if queuing failed.
		setCurrentDir(this.rootPath);
	}

	private void bindViews(ViewGroup rootView) {
		treeListView = (ListView) rootView.findViewById(R.id.treeList);
		titleBarLayout = (ViewGroup) rootView.findViewById(R.id.titlebarLayout);
		currentDirView = (TextView) rootView.findViewById(R.id.currentDirTv);
		dirSizeView = (TextView) rootView.findViewById(R.id.dirSizeTv);
		loadingProgress = (ProgressBar) rootView.findViewById(R.id.loadingProgress);
		downArrowView = (ImageView) rootView.findViewById(R.id.downArrowIv);

		// A click asks toggleNode for the opposite of the node's current expanded state. A null
		// from getItem, for a position out of range, is ignored.
		treeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				TreeNode node = (TreeNode) adapter.getItem(position);
				if (node != null) {
					toggleNode(node, !node.expanded);
				}
			}
		});

		adapter = new TreeAdapter();
		treeListView.setAdapter(adapter);
		titleBarLayout.setOnClickListener(this);
	}

	/**
	 * The tag holds the last path shown, so repeating the same path skips setText. p must not be
	 * null because equals is called on it.
	 */
	private void setCurrentDir(String p) {
		if (!p.equals(currentDirView.getTag())) {
			currentDirView.setText(p);
			currentDirView.setTag(p);
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Called from the loader thread, so the adapter update is posted to the UI thread. The
	 * activity check is repeated inside the Runnable because the activity can finish between
	 * posting and running.
	 */
	public void showTree(final ArrayList nodes, final int selectedIndex, final boolean recursive) {
		if (activityRef.get() == null || activityRef.get().isFinishing())
			return;

		activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing())
					return;

				try {
					adapter.setItems(nodes, selectedIndex, recursive);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		});
	}

	/**
	 * Expanding does not queue a listing here; it has the browser's left panel show the directory.
	 * Collapsing queues a request only if the loader already exists, and it also navigates the
	 * panel when the node was not the selected row. This method is synchronized with queueRequest,
	 * so the two cannot race on creating the loader.
	 */
	public synchronized void toggleNode(TreeNode node, boolean expand) {
		if (expand) {

			if (this.activityRef.get() != null) {
				this.activityRef.get().getSmbBrowser().leftPanel.showDirectoryInternal(node.file, null, true);
			}

		} else {
			if (loader != null) {
				SmbListTask request = new SmbListTask(node.file, expand, false, true);
				loader.enqueue(request);
			}

			if (!node.selected) {
				if (this.activityRef.get() != null) {
					this.activityRef.get().getSmbBrowser().leftPanel.showDirectoryInternal(node.file, null, true);
				}
			}
		}
	}

	/**
	 * Creates and starts the single loader lazily on the first call. Later calls reuse it.
	 */
	public synchronized void queueRequest(SmbFileItem file, boolean expand, boolean folder, boolean select) {
		if (loader == null) {
			loader = new TreeLoader();
			loader.startLoader();
		}
		SmbListTask request = new SmbListTask(file, expand, folder, select);
		loader.enqueue(request);
	}

	public void cancelLoading() {
		if (loader != null) {
			// Passing false stops the loader without joining it, so this returns at once. The
			// thread exits at its next check of running.
			loader.cancelAndWait(false);
		}
	}

	public void showLoading(final boolean visible) {
		if (this.activityRef.get() == null || this.activityRef.get().isFinishing())
			return;

		this.activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing())
					return;
				try {
					loadingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		});
	}

	public void updateCurrentDir(final String dir) {
		if (this.activityRef.get() == null || this.activityRef.get().isFinishing())
			return;

		this.activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing())
					return;

				try {
					setCurrentDir(dir);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		});
	}

	/**
	 * depth is 1 for top-level directories. expanded means the node's subdirectories already sit
	 * directly after it in loadedNodes. selected is written only by TreeAdapter.setItems.
	 */
	class TreeNode {

		public TreeNode(int depth, SmbFileItem file) {
			this.depth = depth;
			this.file = file;
		}

		public int depth;
		public SmbFileItem file;
		public boolean expanded;
		public boolean selected;
	}

	/**
	 * pendingRequests is guarded by this thread's monitor. loadedNodes is changed only inside
	 * processRequest on this thread and is copied before it reaches the UI.
	 */
	class TreeLoader extends Thread {
		LinkedList pendingRequests = new LinkedList();

		ArrayList loadedNodes = new ArrayList();

		AtomicBoolean running = new AtomicBoolean(false);

		public TreeLoader() {
			setPriority(Thread.NORM_PRIORITY - 1);
		}

		private boolean isCancelled(BlockingTask request) {
			// True when the loader has been stopped or a newer request has discarded this one.
			return !running.get() || request.cancelled;
		}

		/**
		 * Clearing the queue and notifying wakes a waiting run loop, which then sees running false
		 * and exits. With force set, it waits up to three seconds for the thread to end.
		 */
		public void cancelAndWait(boolean force) {
			synchronized (this) {
				running.set(false);
				pendingRequests.clear();
				this.notify();
			}
			if (force) {
				try {
					join(3000);
				} catch (InterruptedException e) {
					AppLog.logThrowable(e);
				}
			}
		}

		public void enqueue(SmbListTask request) {
			synchronized (this) {
				// A request with showHidden set rebuilds the whole tree, so every queued request
				// is marked cancelled and dropped first. The request already being processed is
				// not in the queue and is unaffected.
				if (request.showHidden) {
					// discard pending requests
					for (int i = 0; i < pendingRequests.size(); i++) {
						BlockingTask r = (BlockingTask) pendingRequests.get(i);
						r.cancelled = true;
					}
					pendingRequests.clear();
				}
				pendingRequests.add(request);
				this.notify();
			}
		}

		public void startLoader() {
			// running must be true before start, or run would exit at its first check.
			running.set(true);
			start();
		}

		public void processRequest(final SmbListTask request) {
			AppLog.logInfo(request.parent.url);
			if (isCancelled(request))
				return;

			String currentPath = request.parent.url;
			int selectedIndex = -1;

			if (request.includeDirs) {
				// expand the subdirs list of the parent node
				try {

					SmbFileItem[] files = null;

					if (request.showHidden) {
						TaskThread.getInstance().enqueue(request);
						// get blocks until TaskThread finishes the listing. Only a result of 1
						// supplies files; any other result leaves files null and the rebuilt tree
						// empty.
						if (1 == request.get()) {
							files = request.files;
						}

						if (isCancelled(request))
							return;

						cacheHelper.sort(files);

						if (isCancelled(request))
							return;

						// rebuild the tree from the top level dirs
						loadedNodes.clear();
						ArrayList topNodes = new ArrayList();
						if (files != null && files.length > 0) {
							for (int k = 0; k < files.length; k++) {
								SmbFileItem f = files[k];
								// Only entries with isDirectory set become tree nodes.
								if (f.isDirectory) {
									topNodes.add(new TreeNode(1, f));
								}
							}
						}
						loadedNodes.addAll(topNodes);
					} else {
						// The request's own path is handled first, then its parent URL if one is
						// set. Each path is searched forward from the previous match position.
						LinkedList requestingDirs = new LinkedList();
						requestingDirs.addLast(currentPath);
						if (!TextUtils.isEmpty(request.parent.parentUrl)) {
							requestingDirs.addLast(request.parent.parentUrl);
						}
						int index = 0;
						TreeNode node = null;
						while (!requestingDirs.isEmpty()) {
							String requestPath = (String) requestingDirs.removeFirst();
							node = null;
							for (int i = index; i < loadedNodes.size(); i++) {
								TreeNode n = (TreeNode) loadedNodes.get(i);
								if (requestPath.equals(n.file.url)) {
									node = n;
									index = i;
									break;
								}
							}

							if (isCancelled(request))
								return;

							if (node != null) {
								// Example: loadedNodes [A, B] at depth 1, and the request is for
								// B. B is found at index 1 and its listing yields sorted dirs x
								// and y. They are inserted at indexes 2 and 3 with depth 2, giving
								// [A, B, x, y].
								if (!node.expanded) {
									SmbListTask tasker = new SmbListTask(node.file, true, false, true);
									TaskThread.getInstance().enqueue(tasker);
									files = null;
									if (1 == tasker.get()) {
										files = tasker.files;
									}

									if (isCancelled(request))
										return;

									if (files != null && files.length > 0) {
										cacheHelper.sort(files);
										// Inserting directly after the parent keeps each subtree
										// contiguous in depth-first order. idx advances only for
										// directories, so plain files leave no gaps.
										int idx = index + 1;
										int depth = node.depth + 1;
										for (int k = 0; k < files.length; k++) {
											SmbFileItem f = files[k];
											if (f.isDirectory) {
												loadedNodes.add(idx, new TreeNode(depth, f));
												idx++;
											}
										}
									}
									// Set even when the listing failed or was empty, so that node
									// is not listed again on a later request.
									node.expanded = true;
								}
							}

							// Only the last path processed sets the selection. If that path was
							// not found, index keeps the previous match, or 0 if nothing matched.
							if (requestingDirs.isEmpty())
								selectedIndex = index;
						}
					}

					if (isCancelled(request))
						return;

				} catch (Exception e) {
					AppLog.logThrowable(e);
				}

			} else {
				// collapse the subdirs list of the parent node
				boolean found = false;
				// Finds the node for currentPath, clears its expanded flag and selects it. It then
				// removes every later node whose URL starts with currentPath; i-- makes up for the
				// shift after each removal.
				for (int i = 0; i < loadedNodes.size(); i++) {
					TreeNode n = (TreeNode) loadedNodes.get(i);
					if (!found) {
						if (n.file.url.equals(currentPath)) {
							n.expanded = false;
							selectedIndex = i;
							found = true;
						}
					} else {
						if (n.file.url.startsWith(currentPath)) {
							loadedNodes.remove(i);
							i--;
						}
					}
				}
			}

			if (isCancelled(request))
				return;

			// update the tree ui
			showTree(new ArrayList(loadedNodes), selectedIndex, request.recursive);
		}

		@Override
		public void run() {
			try {

				BlockingTask nextRequest;
				while (true) {
					synchronized (this) {
						if (!running.get()) {
							break;
						}

						try {
							if (pendingRequests.isEmpty())
								this.wait();
						} catch (InterruptedException e) {
						}

						if (!running.get()) {
							break;
						}

						if (pendingRequests.isEmpty()) {
							// we can release the thread now
							break;
						}
						nextRequest = (BlockingTask) pendingRequests.removeFirst();
					}

					showLoading(true);
					this.processRequest((SmbListTask) nextRequest);
					showLoading(false);
				}

			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	class TreeAdapter extends BaseAdapter {
		protected ArrayList items = new ArrayList(150);

		private LayoutInflater inflater;

		private int selectedTextColor;
		private ColorStateList defaultTextColor;

		public TreeAdapter() {
			// Built in bindViews, so the activity must still be present when the view is
			// constructed.
			inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			selectedTextColor = Color.parseColor("#4f7500");
		}

		/**
		 * index -1 leaves every row unselected. Scrolling happens only for non-recursive updates
		 * with index above 0. It is delayed one second and places the row 100 pixels from the top,
		 * after checking the activity again.
		 */
		public void setItems(ArrayList nds, final int index, boolean recursive) {
			items.clear();
			items.addAll(nds);
			// mark only the item at index as selected
			for (int i = 0; i < items.size(); i++) {
				if (index == i)
					((TreeNode) items.get(i)).selected = true;
				else
					((TreeNode) items.get(i)).selected = false;
			}

			notifyDataSetChanged();

			if (!recursive) {
				if (index > 0) {
					treeListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (activityRef.get() == null || activityRef.get().isFinishing())
								return;
							treeListView.setSelectionFromTop(index, 100);
						}
					}, 1000);
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int location) {
			// Returns null out of range instead of throwing, which the click listener relies on.
			if (location < 0 || location >= items.size())
				return null;

			return items.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view;
			ViewHolder holder;
			if (convertView == null) {
				view = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.nameTv);
				holder.iconView = (ImageView) view.findViewById(R.id.iconIv);
				holder.indentView = view.findViewById(R.id.indentView);
				view.setTag(holder);

				if (defaultTextColor == null) {
					defaultTextColor = holder.nameView.getTextColors();
				}
			} else {
				view = (ViewGroup) convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			TreeNode node = (TreeNode) getItem(position);
			if (node != null) {
				holder.nameView.setText(node.file.name);

				if (node.selected) {
					holder.nameView.setTextColor(selectedTextColor);
				} else {
					holder.nameView.setTextColor(defaultTextColor);
				}

				// 10 dp per level below the top: depth 1 gives 0 dp and depth 3 gives 20 dp,
				// converted to pixels for the indent view's width.
				int indentWidth = (node.depth - 1) * 10;
				if (indentWidth > 0)
					AppLog.logInfo(node.file.name);
				holder.indentView.getLayoutParams().width = (int) DensityUtil.dpToPx((Context) activityRef.get(), indentWidth);
				holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
			}

			return view;
		}
	}

	/**
	 * Holds a row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		private TextView nameView;
		private ImageView iconView;
		private View indentView;
	}
}
