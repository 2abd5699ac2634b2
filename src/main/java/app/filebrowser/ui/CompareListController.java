/*
 * Shows two folder listings side by side in one ListView, where each row pairs a left and a right
 * CompareNode with the file details loaded for each. updateList either replaces both node lists
 * (negative depth) or splices a folder's children in after that folder's row. In both cases a
 * CompareLoadTask turns the paired node lists into ComparePair rows on a background thread and
 * hands them to CompareAdapter. leftItems and rightItems are shared by the compare callbacks, the
 * load task and the click handler. The touch listener records the x position that the click
 * handler then uses to decide which side was tapped.
 */
package app.filebrowser.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;
import app.filebrowser.copymove.CachedImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import compare.CompareNode;
import imageoptions.OptionsFactory;
import fc.app.FolderCompare;
import fc.filecomparator.CompareTask2;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.Toasts;

public class CompareListController {

	private LayoutInflater inflater;

	private CompareAdapter listAdapter;

	private ListView listView;

	/**
	 * True from startCompare until reset or clearCompare; while it is set, a row tap only shows a
	 * toast.
	 */
	private boolean comparing;

	private DisplayImageOptions defaultOptions;

	private DisplayImageOptions thumbOptions;

	private DisplayImageOptions iconOptions;

	private BitmapDrawable upIcon;

	private BitmapDrawable folderIcon;

	private BitmapDrawable openFolderIcon;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private FileIcons fileIcons;

	private ProgressBar progressBar;

	private CompareTask2 compareTask;

	private CompareSelection selection;

	/**
	 * Guards the rewriting of leftItems and rightItems in updateList.
	 */
	private Object lock;

	/**
	 * Node list for the left pane; the load task pairs index i here with index i of rightItems to
	 * build row i.
	 */
	private ArrayList leftItems;

	private ArrayList rightItems;

	/**
	 * First visible row, saved before a splice and restored once the rows are reloaded; -1 means
	 * start at the top.
	 */
	private int scrollPosition = 0;

	private int scrollOffset = 0;

	private String leftPath;

	private String rightPath;

	private FolderCompare activity;

	/**
	 * Raw x of the latest touch, written by TouchTracker before the click listener reads it.
	 */
	private int touchX;

	private int screenWidth;

	/**
	 * Load task started by an expand in updateList; it is stopped before a new one starts, so only
	 * the latest splice fills the adapter.
	 */
	private CompareLoadTask taskRef;

	private ProgressDialog progressDialog;

	private int nameDisplayMode;

	/**
	 * Builds the three image loader option sets once, with memory and disk caching and EXIF
	 * orientation for the default set; defaultOptions serves as the guard, so later calls do
	 * nothing.
	 */
	private void initOptions() {
		if (defaultOptions == null) {
			defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
			thumbOptions = OptionsFactory.createVideoOptions();
			iconOptions = OptionsFactory.createAudioOptions();
		}
	}

	/**
	 * activity must be assigned before init, because setupListView reads the window manager
	 * through it straight away.
	 */
	public CompareListController(FolderCompare activity, CompareSelection s, Handler handler) {
		this.activity = activity;
		selection = s;
		lock = new Object();
		leftItems = new ArrayList();
		rightItems = new ArrayList();
		init(activity);

		ViewerSettings viewerSettings = ViewerSettings.getInstance();
		// fileNameDisplayType is passed to fillFileItem as the name display mode.
		nameDisplayMode = viewerSettings.fileNameDisplayType;
	}

	// collects the rows below index whose parent id matches, recursing into their children
	private void collectChildren(int index, int parentId, ArrayList li) {
		for (int i = index + 1; i < listAdapter.getCount(); i++) {
			ComparePair pair = (ComparePair) listAdapter.getItem(i);
			if (pair == null) {
				continue;
			}
			// Rows with a null node on either side are skipped.
			if (pair.leftEntry == null || pair.rightEntry == null) {
				continue;
			}
			// Both sides must name parentId as their parent; the recursion then scans on from the
			// child's row with the child's id, so grandchildren are gathered too.
			if (pair.leftEntry.getParentId() != parentId || pair.rightEntry.getParentId() != parentId) {
				continue;
			}
			li.add(pair);
			collectChildren(i, pair.leftEntry.getId(), li);
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void setupListView() {
		// TouchTracker returns false, so the touch still reaches the list and produces the click
		// handled below.
		this.listView.setOnTouchListener(new TouchTracker());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (comparing) {
					Toasts.showToastDuration(activity, activity.getString(R.string.msg_it_is_comparing),
							Toast.LENGTH_SHORT);
					return;
				}
				ComparePair cmpPair = (ComparePair) listAdapter.getItem(position);
				if (cmpPair == null) {
					return;
				}
				CompareNode leftEntry;
				CompareNode rightEntry;
				// A tap on the right half swaps the nodes, so leftEntry is the tapped side; e.g.
				// with screenWidth 1080, a touchX of 700 is at or past 540 and counts as the right
				// side.
				if (touchX < screenWidth / 2) {
					leftEntry = cmpPair.leftEntry;
					rightEntry = cmpPair.rightEntry;
				} else {
					leftEntry = cmpPair.rightEntry;
					rightEntry = cmpPair.leftEntry;
				}
				// A row with a null or missing node on either side has nothing to browse or
				// collapse.
				if (leftEntry == null || rightEntry == null) {
					return;
				}
				if (leftEntry.isMissing() || rightEntry.isMissing()) {
					return;
				}

				// Acts only when both sides are folders; whether child rows are found under it
				// decides between collapsing and a deeper compare.
				if (leftEntry.getFile().isDirectory() && (rightEntry.getFile().isDirectory())) {
					ArrayList comparePairlist = new ArrayList();
					// Uses the unswapped cmpPair.leftEntry, so the parent id is always the left
					// node's.
					collectChildren(position, cmpPair.leftEntry.getId(), comparePairlist);
					if (comparePairlist.size() > 0) {
						// collapse the children list
						leftEntry.setExpanded(false);
						rightEntry.setExpanded(false);
						// Children are removed from both node lists as well as from the adapter
						// rows, which keeps all three in step.
						for (int i = 0; i < comparePairlist.size(); i++) {
							ComparePair x = (ComparePair) comparePairlist.get(i);
							if (x.leftEntry != null) {
								leftItems.remove(x.leftEntry);
							}
							if (x.rightEntry != null) {
								rightItems.remove(x.rightEntry);
							}
						}
						listAdapter.removeItems(comparePairlist);
					} else {
						// browse inside the child folder
						activity.startCompare(cmpPair.leftEntry.getPath(), cmpPair.rightEntry.getPath(), cmpPair.leftEntry.getId(),
								cmpPair.leftEntry.getDepth() + 1);
					}
				} else if (leftEntry.getFile().isFile() && (rightEntry.getFile().isFile())) {
				}
			}
		});

		// get the screen width
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// Read once here; both TouchTracker and the click handler compare touchX against half of
		// it.
		screenWidth = displayMetrics.widthPixels;

	}

	private void resetScroll() {
		// -1 tells onPostExecute to scroll to row 0.
		scrollPosition = -1;
		scrollOffset = 0;
	}

	private void saveScroll() {
		// getTop of the first child keeps a partly scrolled row at the same pixel offset when the
		// scroll is restored.
		scrollPosition = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		scrollOffset = (v == null) ? 0 : v.getTop();
	}

	public void init(Context context) {
		this.fileIcons = FileIcons.create(context);
		this.upIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_up);
		this.folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_folder);
		this.openFolderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_folder_open);
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listView = (ListView) activity.findViewById(R.id.cmp_list);
		this.progressBar = (ProgressBar) activity.findViewById(R.id.cmp_progress);
		setupListView();
		initOptions();
	}

	public void reset() {
		this.comparing = false;
		this.compareTask = null;
	}

	public void showProgress(boolean show) {
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	public void notifyChanged() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * release(false) stops the adapter's load task and marks it dirty, and setItems then empties
	 * the same row list in place.
	 */
	public void stopCompare() {
		imageLoader.stop();
		if (listAdapter != null) {
			listAdapter.release(false);
			listAdapter.setItems(new ArrayList());
		}
		if (taskRef != null) {
			taskRef.stopTask();
		}
		dismissProgress();
	}

	public void clearCompare() {
		this.comparing = false;
		this.compareTask = null;
	}

	public void startCompare(CompareTask2 t) {
		compareTask = t;
		comparing = true;
	}

	/**
	 * release(true) swaps in an empty row list and drops the old pairs' bitmap references on a
	 * helper thread.
	 */
	public void pauseCompare() {
		imageLoader.stop();
		if (listAdapter != null) {
			listAdapter.release(true);
		}
		if (taskRef != null) {
			taskRef.stopTask();
		}
		dismissProgress();
	}

	/**
	 * depth has two uses: a negative value means a fresh root listing, otherwise it is the id of
	 * the folder node whose children are held in l1 and l2.
	 */
	public void updateList(ArrayList l1, ArrayList l2, int depth) {
		synchronized (lock) {
			if (depth < 0) {
				leftItems.clear();
				// A ".." node heads each side, so row 0 is the up entry, which bindRow draws with
				// the up icon.
				leftItems.add(new CompareNode("..", leftPath));
				leftItems.addAll(l1);
				rightItems.clear();
				rightItems.add(new CompareNode("..", rightPath));
				rightItems.addAll(l2);
				resetScroll();
				// The adapter swap runs on the UI thread because the ListView is touched there;
				// the new CompareAdapter starts its own load task in its constructor.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (taskRef != null) {
							taskRef.stopTask();
						}
						if (listAdapter != null) {
							listAdapter.release(true);
						}
						// The adapter's task keeps references to leftItems and rightItems, so it
						// reads whatever the lists hold when it runs.
						listAdapter = new CompareAdapter(leftItems, rightItems);
						listView.setAdapter(listAdapter);
						listAdapter.setSelectedRow(depth);
					}
				});
			} else {
				// An empty list on either side ends the splice and leaves the folder unexpanded.
				if (l1.size() == 0 || l2.size() == 0) {
					return;
				}
				// find the row of the parent directory
				int posParent = -1;
				// posParent is one past the parent's row, which is where the first child goes;
				// e.g. a parent at index 3 gives 4, and it stays -1 when no node has that id.
				for (int i = 0; i < leftItems.size(); i++) {
					if (((CompareNode) leftItems.get(i)).getId() == depth) {
						posParent = i + 1;
						break;
					}
				}
				if (posParent <= 0) {
					return;
				}

				final int parentRow = posParent - 1;
				((CompareNode) leftItems.get(posParent - 1)).setExpanded(true);
				((CompareNode) rightItems.get(posParent - 1)).setExpanded(true);

				int i1 = 0;
				int i2 = 0;
				int index1 = posParent;
				int index2 = posParent;

				// Each child either replaces the node at the same index when the paths match or is
				// inserted there, or it is appended past the end. E.g. [.., A, B] with A at 1 and
				// children [A/x, A/y]: A/x is inserted at 2 and A/y at 3, giving [.., A, A/x, A/y,
				// B].
				while (i1 < l1.size()) {
					if (index1 >= leftItems.size()) {
						leftItems.add((CompareNode) l1.get(i1));
					} else {
						if (((CompareNode) l1.get(i1)).getPath().equals(((CompareNode) leftItems.get(index1)).getPath())) {
							leftItems.set(index1, (CompareNode) l1.get(i1));
						} else {
							leftItems.add(index1, (CompareNode) l1.get(i1));
						}
					}
					i1++;
					index1++;
				}
				// The right side is spliced the same way from the same start index, so the right
				// children land on the same rows as the left ones.
				while (i2 < l2.size()) {
					if (index2 >= rightItems.size()) {
						rightItems.add((CompareNode) l2.get(i2));
					} else {
						if (((CompareNode) l2.get(i2)).getPath().equals(((CompareNode) rightItems.get(index2)).getPath())) {
							rightItems.set(index2, (CompareNode) l2.get(i2));
						} else {
							rightItems.add(index2, (CompareNode) l2.get(i2));
						}
					}
					i2++;
					index2++;
				}
				// The scroll is saved here and restored by onPostExecute once the new rows are
				// set.
				saveScroll();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (listAdapter != null) {
							// Highlights the expanded parent row; the existing adapter is then
							// refilled by a fresh load task over both spliced lists.
							listAdapter.setSelectedRow(parentRow);
							if (taskRef != null) {
								taskRef.stopTask();
							}
							taskRef = new CompareLoadTask(listAdapter, leftItems, rightItems);
							taskRef.startTask(new Void[] { null });
						}
					}
				});
			}
		}
	}

	public void setRootPaths(String path1, String path2) {
		leftPath = path1;
		rightPath = path2;
	}

	/**
	 * One list row: the two nodes plus the file details loaded for each; a file field stays null
	 * when its node is missing.
	 */
	class ComparePair {
		CompareNode leftEntry;

		CompareNode rightEntry;

		CachedImage leftFile;

		CachedImage rightFile;

		ComparePair(CompareNode l, CompareNode r, CachedImage leftFile, CachedImage rightFile) {
			this.leftEntry = l;
			this.rightEntry = r;
			this.leftFile = leftFile;
			this.rightFile = rightFile;
		}
	}

	/**
	 * Builds ComparePair rows off the UI thread and passes them to its adapter only if it has not
	 * been stopped.
	 */
	class CompareLoadTask extends CommonTask<Void, Void, Void> {

		ArrayList results = new ArrayList();

		@SuppressWarnings("rawtypes")
		ArrayList leftList;

		@SuppressWarnings("rawtypes")
		ArrayList rightList;

		CompareAdapter adapter;

		/**
		 * The task's own stop flag, checked after each row in doInBackground and also set when a
		 * row throws.
		 */
		boolean cancelled = false;

		@SuppressWarnings("rawtypes")
		public CompareLoadTask(CompareAdapter adapter, ArrayList leftList, ArrayList rightList) {
			this.adapter = adapter;
			this.leftList = leftList;
			this.rightList = rightList;
		}

		@Override
		protected void onCancelled() {
			showProgress(false);
			super.onCancelled();
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		/**
		 * cancel(false) does not interrupt the thread; the flag makes the loop end after the
		 * current row and makes onPostExecute drop the results.
		 */
		public void stopTask() {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
			}
		}

		protected Void doInBackground(Void... params) {
			try {
				if (cancelled) {
					return null;
				}
				// Pairs the nodes by index and stops at the shorter list, so extra nodes on one
				// side get no row.
				for (int i = 0; i < leftList.size() && i < rightList.size(); i++) {
					CompareNode e1 = (CompareNode) leftList.get(i);
					CompareNode e2 = (CompareNode) rightList.get(i);
					CachedImage leftFile = null;
					CachedImage rightFile = null;
					// A missing node gets no CachedImage; bindRow returns early for a missing
					// entry before it looks at the file.
					if (!e1.isMissing()) {
						leftFile = new CachedImage(e1.getFile());
						// entryType 1 marks a file and 2 a directory; anything else keeps its entryType.
						if (leftFile.file.isFile()) {
							leftFile.entryType = 1;
						} else if (leftFile.file.isDirectory()) {
							leftFile.entryType = 2;
							// Children are counted here, off the UI thread, so bindRow only shows
							// the stored count.
							FileUtils2.countChildren(activity, leftFile);
						}
					}
					if (!e2.isMissing()) {
						rightFile = new CachedImage(e2.getFile());
						if (rightFile.file.isFile()) {
							rightFile.entryType = 1;
						} else if (rightFile.file.isDirectory()) {
							rightFile.entryType = 2;
							FileUtils2.countChildren(activity, rightFile);
						}
					}
					results.add(new ComparePair(e1, e2, leftFile, rightFile));
					if (cancelled) {
						return null;
					}
				}
			} catch (Exception e) {
				// Any failure stops the task, and onPostExecute then discards the partial results
				// because cancelled is set.
				this.cancelled = true;
				AppLog.logThrowable(e);
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			showProgress(false);
			if (cancelled || isCancelled()) {
				return;
			}
			// setItems copies the results into the adapter's own list while holding the adapter's
			// monitor.
			adapter.setItems(results);

			// Restores the saved scroll now and again 100 ms later, after the list has laid out
			// the new rows; a negative position becomes 0.
			listView.setSelectionFromTop(scrollPosition >= 0 ? scrollPosition : 0, scrollOffset);
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing()) {
						return;
					}
					listView.setSelectionFromTop(scrollPosition < 0 ? 0 : scrollPosition, scrollOffset);
				}
			}, 100);
		}
	};

	/**
	 * Row adapter over ComparePair items; its constructor starts a load task over the given node
	 * lists, so it has no rows until that task finishes.
	 */
	class CompareAdapter extends BaseAdapter {

		ArrayList items = new ArrayList();

		/**
		 * Row whose name is tinted; -1 for none.
		 */
		int selectedRow = -1;

		/**
		 * Default name colours taken from the first inflated row, used to undo the highlight on
		 * recycled rows.
		 */
		ColorStateList textColors;

		CompareLoadTask loadTask;

		/**
		 * Set by release; the next getCount clears it and calls notifyDataSetChanged.
		 */
		private AtomicBoolean dirty = new AtomicBoolean(false);

		boolean released = false;

		CompareAdapter(@SuppressWarnings("rawtypes") ArrayList leftList,
				@SuppressWarnings("rawtypes") ArrayList rightList) {
			loadTask = new CompareLoadTask(this, leftList, rightList);
			loadTask.startTask(new Void[] { null });
		}

		/**
		 * With clearItems, the adapter switches to a new empty list at once, and the old pairs'
		 * bitmap references are dropped on a separate thread so the ListView never sees the old
		 * list again.
		 */
		public void release(boolean clearItems) {
			this.released = true;
			if (loadTask != null) {
				loadTask.stopTask();
			}
			if (clearItems) {
				final ArrayList oldItems = items;
				items = new ArrayList();
				notifyDataSetChanged();
				new Thread() {
					public void run() {
						for (int i = 0; i < oldItems.size(); i++) {
							ComparePair pair = (ComparePair) oldItems.get(i);
							if (pair.leftFile != null) {
								if (pair.leftFile.bitmap != null) {
									pair.leftFile.bitmap = null;
								}
							}
							if (pair.rightFile != null) {
								if (pair.rightFile.bitmap != null) {
									pair.rightFile.bitmap = null;
								}
							}
						}
						oldItems.clear();
					}
				}.start();
			}
			setDirty(true);
		}

		@SuppressWarnings("rawtypes")
		public void removeItems(ArrayList t) {
			// Each pair is removed by identity because ComparePair defines no equals; t is then
			// emptied, so the caller's list is used up.
			synchronized (this) {
				for (int i = 0; i < t.size(); i++) {
					items.remove(t.get(i));
				}
				t.clear();
				this.selectedRow = -1;
				this.notifyDataSetChanged();
			}
		}

		public void setSelectedRow(int pos) {
			this.selectedRow = pos;
		}

		public void setItems(ArrayList list) {
			synchronized (this) {
				items.clear();
				items.addAll(list);
				this.notifyDataSetChanged();
			}
		}

		public void setDirty(boolean b) {
			dirty.set(b);
		}

		@Override
		public int getCount() {
			// The flag is cleared before notifying, so the getCount calls that the notification
			// causes do not notify again.
			if (dirty.get()) {
				dirty.set(false);
				this.notifyDataSetChanged();
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end return null, which getView and the click handler treat as no
			// row.
			if (position < items.size()) {
				return items.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Keeps the row's child views in the view tag, so recycled rows skip findViewById.
		 */
		class RowViewHolder {
			TextView nameLeft, subtitleLeft, nameRight, subtitleRight;
			ImageView iconLeft, iconRight, divider, depthLeft, depthRight;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowViewHolder holder;
			View v;
			if (convertView == null) {
				v = inflater.inflate(R.layout.fc_cmp_item, parent, false);
				holder = new RowViewHolder();
				holder.nameLeft = (TextView) v.findViewById(R.id.top_view_left);
				holder.subtitleLeft = (TextView) v.findViewById(R.id.bottom_view_left);
				holder.iconLeft = (ImageView) v.findViewById(R.id.row_image_left);
				holder.depthLeft = (ImageView) v.findViewById(R.id.depthMarkLeftIv);
				holder.nameRight = (TextView) v.findViewById(R.id.top_view_right);
				holder.subtitleRight = (TextView) v.findViewById(R.id.bottom_view_right);
				holder.iconRight = (ImageView) v.findViewById(R.id.row_image_right);
				holder.depthRight = (ImageView) v.findViewById(R.id.depthMarkRightIv);
				holder.divider = (ImageView) v.findViewById(R.id.divider_cmp);
				v.setTag(holder);
				if (textColors == null) {
					textColors = holder.nameLeft.getTextColors();
				}
			} else {
				v = convertView;
				holder = (RowViewHolder) v.getTag();
			}
			ComparePair cmpEntry = (ComparePair) getItem(position);
			if (cmpEntry == null) {
				return v;
			}

			// Both sides share holder.divider and the row background, so the right side, bound
			// second, decides them.
			bindRow(v, holder, cmpEntry, true, position);
			bindRow(v, holder, cmpEntry, false, position);

			return v;
		}

		/**
		 * Binds one side of a row chosen by bLeft, setting the depth arrow, name colour, subtitle,
		 * icon, divider sign and background in that order; ".." and missing entries return early.
		 */
		private void bindRow(View v, RowViewHolder holder, ComparePair cmpEntry, boolean bLeft, int pos) {
			CompareNode entry;
			CachedImage item;
			if (bLeft) {
				entry = cmpEntry.leftEntry;
				item = cmpEntry.leftFile;
			} else {
				entry = cmpEntry.rightEntry;
				item = cmpEntry.rightFile;
			}
			String name = entry.getName();
			TextView subtitle = bLeft ? holder.subtitleLeft : holder.subtitleRight;
			TextView nametv = bLeft ? holder.nameLeft : holder.nameRight;
			ImageView iv = bLeft ? holder.iconLeft : holder.iconRight;
			ImageView depthIv = bLeft ? holder.depthLeft : holder.depthRight;
			// Depths 0 and 1 share the first arrow and anything above 4 uses the last; e.g. depth
			// 3 shows fc_depth_arrow_two.
			if (entry.isChild()) {
				depthIv.setVisibility(View.VISIBLE);
				int depth = entry.getDepth();
				switch (depth) {
				case 0:
				case 1:
					depthIv.setImageResource(R.drawable.fc_depth_arrow_zero);
					break;
				case 2:
					depthIv.setImageResource(R.drawable.fc_depth_arrow_one);
					break;
				case 3:
					depthIv.setImageResource(R.drawable.fc_depth_arrow_two);
					break;
				case 4:
					depthIv.setImageResource(R.drawable.fc_depth_arrow_three);
					break;
				default:
					depthIv.setImageResource(R.drawable.fc_depth_arrow_four);
					break;
				}
			} else {
				depthIv.setVisibility(View.GONE);
			}

			if (selectedRow == pos) {
				nametv.setTextColor(0xffc0aa2c);
			} else {
				nametv.setTextColor(textColors);
			}

			String imageUri;
			if (name.equals("..")) {
				subtitle.setText("");
				nametv.setText(name);
				iv.setImageDrawable(upIcon);
				v.setBackgroundColor(Color.BLACK);
				holder.divider.setImageBitmap(null);
				return;
			}
			if (entry.isMissing()) {
				subtitle.setText("");
				nametv.setText("");
				iv.setImageDrawable(null);
				v.setBackgroundColor(Color.BLACK);
				holder.divider.setImageResource(R.drawable.fc_unequal_sign);
				return;
			}
			String top = "";
			if (item != null) {
				iv.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(pos));
				// Filling happens lazily here, and only while item.filled is false.
				if (!item.filled) {
					FileUtils2.fillFileItem(activity, item, true, nameDisplayMode);
				}
				// For a directory, a negative childCount adds nothing before the title.
				if (item.entryType == 2) {
					// E.g. childCount 5 and title T give the subtitle "5" and "T" on two lines.
					int cs = item.childCount;
					top = top + ((cs < 0) ? "" : String.valueOf(cs));
					top = top + "\n" + item.title;
				} else {
					top = item.subtitle + "\n" + item.title;
				}
				if (item.entryType == 1) {
					// The type icon is set first and stays unless a branch below replaces it.
					fileIcons.showIcon(iv, item.fileType);
					// The high nibble of fileType selects the loader: 16 image, 64 thumbnail, 48
					// icon. 35 is matched exactly, since 35 & 0xf0 is 32. Only fileType 16 itself
					// skips files over 1048576 bytes (1 MiB) and keeps just the type icon.
					if ((item.fileType & 0xf0) == 16) {
						if (item.bitmap != null) {
							iv.setImageBitmap(item.bitmap);
						} else if (item.fileType != 16 || item.file.length() <= 1048576) {
							imageUri = Uri.fromFile(item.file).toString();
							imageLoader.displayImage(imageUri, iv, defaultOptions, null);
						}
					} else if ((item.fileType & 0xf0) == 64) {
						// Thumbnails load only when thumbOptions was created.
						if (thumbOptions != null) {
							imageUri = Uri.fromFile(item.file).toString();
							imageLoader.displayImage(imageUri, iv, thumbOptions, null);
						}
					} else if ((item.fileType & 0xf0) == 48) {
						if (item.bitmap != null) {
							iv.setImageBitmap(item.bitmap);
						} else {
							imageUri = Uri.fromFile(item.file).toString();
							imageLoader.displayImage(imageUri, iv, iconOptions, null);
						}
					} else if (item.fileType == 35) {
						// apk icon
						if (item.drawable != null) {
							iv.setImageDrawable(item.drawable);
						} else {
							imageLoader.displayImage(Uri.fromFile(new File(item.absolutePath)).toString(), iv,
									defaultOptions, null);
						}
					}
				} else if (item.entryType == 2) {
					if (item.name.equals("..")) {
						iv.setImageDrawable(upIcon);
					} else if (entry.isExpanded()) {
						iv.setImageDrawable(openFolderIcon);
					} else {
						iv.setImageDrawable(folderIcon);
					}
				} else {
					// Any entryType other than 1 or 2 gets the generic unknown icon.
					iv.setImageDrawable(fileIcons.unknownIcon);
				}
			}
			subtitle.setText(top);
			nametv.setText(name);

			// Compared entries show an equal or unequal sign; uncompared ones show a question sign
			// when undetermined, and otherwise a comparing sign on the equalFiles colour.
			if (entry.isCompared()) {
				if (entry.isEqual()) {
					holder.divider.setImageResource(R.drawable.fc_equal_sign);
				} else {
					holder.divider.setImageResource(R.drawable.fc_unequal_sign);
				}
				v.setBackgroundColor(Color.BLACK);
			} else {
				if (entry.isUndetermined()) {
					holder.divider.setImageResource(R.drawable.fc_question_sign);
					v.setBackgroundColor(Color.BLACK);
				} else {
					holder.divider.setImageResource(R.drawable.fc_comparing_sign2);
					v.setBackgroundColor(activity.getResources().getColor(R.color.equalFiles));
				}
			}
		}
	}

	/**
	 * Splits the screen at half its width, the same test the click handler uses to pick the tapped
	 * side.
	 */
	private class TouchTracker implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Raw x is in screen coordinates, which matches screenWidth taken from the display
			// metrics.
			touchX = (int) event.getRawX();
			// 1: left side, 2: right side
			if (touchX < screenWidth / 2) {
				selection.selectSide(1);
			} else {
				selection.selectSide(2);
			}
			return false;
		}
	}

}
