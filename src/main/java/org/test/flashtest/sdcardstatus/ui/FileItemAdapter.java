/*
 * Android list adapter that shows a folder's entries with their size, their share of used storage,
 * and a type icon or thumbnail. The constructor caches drawables, strings and image-loader
 * options. The first time each FileItem is drawn, getView fills in its cached metadata and
 * percentage. In check mode each row shows a checkbox; clicks on it come back through onClick,
 * which flips the item's selected flag, tells the OnItemCheckedListener and redraws. Callers can
 * defer a redraw with setRefreshPending, which fires on the next getCount call, and can replace
 * the percentage base with setTotalSize.
 */
package org.test.flashtest.sdcardstatus.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.IconSet;

import app.mount.StorageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.ImageLoader;

import imageoptions.OptionsFactory;


import wf.FileItem;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class FileItemAdapter extends BaseAdapter implements OnClickListener {
	/**
	 * Holds FileItem objects. The caller's list is kept by reference, not copied, so changes to it
	 * appear on the next redraw.
	 */
	private ArrayList items;
	private LayoutInflater inflater;
	private boolean checkMode = false;
	private OnItemCheckedListener checkListener;
	private SDCardStatusActivity activity;
	private int itemLayoutRes;
	private DecimalFormat percentFormat = new DecimalFormat("##0.00");
	private boolean darkTheme = false;
	/**
	 * Base for percentages. The constructor sets it to used space (total minus free) from
	 * StorageHelper, and setTotalSize may replace it.
	 */
	private long totalSize;

	private Drawable checkedOnIcon;
	private Drawable checkedOffIcon;
	private BitmapDrawable folderUpIcon;

	private IconSet iconHelper;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageSize thumbSize;
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions audioOptions;
	private DisplayImageOptions appOptions;

	/**
	 * Set by setRefreshPending and consumed by getCount, so a refresh can be requested at any time
	 * and takes effect when the list next asks for its size.
	 */
	private AtomicBoolean refreshPending = new AtomicBoolean(false);
	private String mountedFolderMsg;

	interface OnItemCheckedListener {
		void onItemChecked(boolean checked);
	}

	public FileItemAdapter(SDCardStatusActivity activity, int itemLayoutRes, ArrayList items, boolean darkTheme, OnItemCheckedListener checkListener) {
		this.itemLayoutRes = itemLayoutRes;
		this.activity = activity;
		this.items = items;
		this.darkTheme = darkTheme;
		this.checkListener = checkListener;

		this.iconHelper = IconSet.create(activity);

		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Used space rather than capacity: for example, 32 GB total with 12 GB free gives 20 GB,
		// so percentages are shares of what is stored.
		this.totalSize = StorageHelper.getTotalSpace() - StorageHelper.getFreeSpace();

		this.checkedOnIcon = activity.getResources().getDrawable(R.drawable.st_btn_check_on);
		this.checkedOffIcon = activity.getResources().getDrawable(R.drawable.st_btn_check_off);
		if (this.darkTheme)
			folderUpIcon = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_arrow_up_50);
		else
			folderUpIcon = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_arrow_up_white_50);

		mountedFolderMsg = activity.getString(R.string.msg_this_is_a_mounted_folder);

		ensureOptions();
	}

	/**
	 * Builds the three option sets only once, with imageOptions doubling as the built-once marker.
	 * resetViewBeforeLoading clears a recycled row's ImageView so the previous file's thumbnail is
	 * not shown while the new one loads.
	 */
	private void ensureOptions() {
		if (imageOptions == null) {
			imageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.resetViewBeforeLoading(true)
					.build();
			this.audioOptions = OptionsFactory.createAudioOptions();
			this.appOptions = OptionsFactory.createVideoOptions();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns null instead of throwing for an out-of-range position; getView and onClick check for
	 * that null.
	 */
	@Override
	public FileItem getItem(int position) {
		try {
			if (position >= 0 && position < getCount())
				return (FileItem) items.get(position);
		} catch (ArrayIndexOutOfBoundsException e) {
			AppLog.logThrowable(e);
		}
		return null;
	}

	/**
	 * Clears every item's selected flag. An exception stops the loop and is logged, but the redraw
	 * still happens.
	 */
	public void clearSelection() {
		try {
			for (int i = 0; i < getCount(); i++) {
				FileItem item = getItem(i);
				item.selected = false;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		notifyDataSetChanged();
	}

	/**
	 * Counts selected items by walking all positions; on an exception it returns the count reached
	 * so far.
	 */
	public int getSelectedCount() {
		int count = 0;
		try {
			for (int i = 0; i < getCount(); i++) {
				FileItem item = getItem(i);
				if (item.selected)
					count++;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return count;
	}

	/**
	 * Unlike getCount, this skips entries named "..": a listing with a ".." row and 5 files
	 * returns 5.
	 */
	public int countFiles() {
		int count = 0;
		for (FileItem item : (ArrayList<FileItem>) items) {
			if ("..".equals(item.name))
				continue;//부모폴더는 갯수계산에서 뺀다.
			count++;
		}
		return count;
	}

	@Override
	public int getCount() {
		// Every call to getCount, including those made inside getItem and getView, consumes a
		// pending refresh request once and notifies observers before returning the size.
		if (refreshPending.get()) {
			refreshPending.set(false);
			notifyDataSetChanged();
		}
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		final ItemViewHolder holder;
		// Null when the position is out of range; such a row is returned without being bound.
		FileItem item = (position >= 0 && position < getCount()) ? getItem(position) : null;
		if (convertView == null) {
			view = inflater.inflate(itemLayoutRes, null, false);
			try {
				int[] attrs = new int[] { androidx.appcompat.R.attr.selectableItemBackground /* index 0 */
				};
				// Resolve the theme's selectable item background for the row
				TypedArray ta = activity.obtainStyledAttributes(attrs);
				int itemBackground = ta.getResourceId(0, 0);
				ta.recycle();
				view.setBackgroundResource(itemBackground);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

			holder = new ItemViewHolder();
			holder.checkBox = (View) view.findViewById(R.id.selectedCheckBox);
			holder.nameText = (TextView) view.findViewById(R.id.filename);
			holder.iconView = (ImageView) view.findViewById(R.id.fileicon);
			holder.sizeText = (TextView) view.findViewById(R.id.filesize);
			holder.percentText = (TextView) view.findViewById(R.id.filePercentage);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.sizeProgress);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ItemViewHolder) view.getTag();
		}
		holder.iconView.setTag(R.id.thumbImageUniversalLoader, position);

		if (thumbSize == null) {
			// Created on the first bind: 70 dp converted to pixels becomes the square target size
			// for every thumbnail request.
			int size = (int) DensityUtil.dpToPx(70);
			thumbSize = new ImageSize(size, size);
		}

		if (item != null) {
			// Clears any selection tint left on a recycled row; only a selected item in check mode
			// sets it again below.
			view.setBackgroundColor(Color.TRANSPARENT);

			String displayName = item.getDisplayName();

			// The bar counts hundredths of a percent, so 25.00% becomes progress 2500 out of
			// 10000. It is reset to 0 so recycled rows start empty.
			holder.progressBar.setMax(10000);
			holder.progressBar.setProgress(0);
			holder.nameText.setText(displayName);
			if (checkMode) {
				// Items marked nonSelectable hide the checkbox even in check mode.
				if (item.nonSelectable) {
					holder.checkBox.setVisibility(View.GONE);
				} else {
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setFocusable(false);
					// onClick reads this position back to find the item.
					holder.checkBox.setTag(position);
					holder.checkBox.setOnClickListener(this);
					if (item.selected) {
						// The layout may supply the checkbox as either an ImageButton or a
						// CheckBox, and each shows its state differently.
						if (holder.checkBox instanceof ImageButton)
							((ImageButton) holder.checkBox).setImageDrawable(checkedOnIcon);
						else if (holder.checkBox instanceof CheckBox)
							((CheckBox) holder.checkBox).setChecked(true);
						// Selected rows get a translucent grey tint, which is stronger on the dark
						// theme.
						if (darkTheme)
							view.setBackgroundColor(0x80CCCCCC);
						else
							view.setBackgroundColor(0x30AAAAAA);
					} else {
						if (holder.checkBox instanceof ImageButton)
							((ImageButton) holder.checkBox).setImageDrawable(checkedOffIcon);
						else if (holder.checkBox instanceof CheckBox)
							((CheckBox) holder.checkBox).setChecked(false);
					}
				}
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}

			// Parent and mounted entries show no percentage; a mounted folder shows a fixed
			// message in place of its size.
			if (item.parentEntry) {
				holder.sizeText.setText("");
				holder.percentText.setText("");
			} else if (item.mountedFolder) {
				holder.sizeText.setText(mountedFolderMsg);
				holder.percentText.setText("");
			} else {
				// A negative size means unknown and shows no size text. Folders append their child
				// count, for example " in 1 file" or " in 3 files".
				String sizeStr = (item.size >= 0) ? Formatter.formatFileSize(activity, item.size) : "";
				String str = sizeStr;
				if (item.folder)
					str += " in " + item.childCount + " " + (item.childCount == 1 ? "file" : "files");
				holder.sizeText.setText(str);

				if (totalSize > 0) {
					// A percent below zero marks an item not yet computed. The value is computed
					// once and cached on the item with its text, so a later setTotalSize leaves
					// computed items unchanged. For example, size 250,000 with totalSize 1,000,000
					// gives 25.0 and "25.00". A size of 0 leaves percent unset, and an empty text
					// shows "0.00%".
					if (item.percent < 0) {
						if (item.size > 0) {
							item.percent = (item.size / (double) totalSize) * 100;
							item.percentText = percentFormat.format(item.percent);
						}
					}

					if (item.percentText.length() > 0) {
						sizeStr = item.percentText + "%";
						holder.progressBar.setProgress((int) (item.percent * 100));
					} else {
						sizeStr = "0.00%";
					}
				} else {
					sizeStr = "0.00%";
				}
				holder.percentText.setText(sizeStr);
			}

			// Reads the file system once per item: a regular file gets kind 1 and an icon type
			// from FileTypeDetector, and a directory gets kind 2 and icon type 2. A path that is
			// neither leaves kind and iconType unchanged, and the row falls through to the unknown
			// icon unless kind already held 1 or 2.
			if (!item.metadataLoaded) {
				item.metadataLoaded = true;
				if (item.file.isFile()) {
					item.kind = 1;
					item.iconType = FileTypeDetector.getFileType(item.file);
				} else if (item.file.isDirectory()) {
					item.kind = 2;
					item.iconType = 2;
				}
			}

			if (item.kind == 2) {
				// The parent entry is recognised by its display name ".." and gets the up-arrow
				// chosen for the theme in the constructor.
				if ("..".equals(item.getDisplayName())) {
					holder.iconView.setImageDrawable(folderUpIcon);
				} else {
					holder.iconView.setImageDrawable(iconHelper.folderIcon);
				}
			}
			else if (item.kind == 1) {
				// The static type icon is shown first; for some type groups the loader then
				// replaces it with a thumbnail loaded from the file URI.
				iconHelper.showIcon(holder.iconView, item.iconType);

				// The high four bits of iconType pick the group: 16 uses imageOptions, 48 uses
				// appOptions and 64 uses audioOptions. Any other group keeps the static icon.
				int t = (item.iconType & 0xf0);
				if (t == 16) {
					Uri uri = Uri.fromFile(item.file);
					imageLoader.displayImage(uri.toString(), new ImageViewAware(holder.iconView), imageOptions, thumbSize, null, null);
				} else if (t == 48) {
					Uri uri = Uri.fromFile(item.file);
					imageLoader.displayImage(uri.toString(), new ImageViewAware(holder.iconView), appOptions, thumbSize, null, null);
				} else if (t == 64) {
					if (audioOptions != null) {
						Uri uri = Uri.fromFile(item.file);
						imageLoader.displayImage(uri.toString(), new ImageViewAware(holder.iconView), audioOptions, thumbSize, null, null);
					}
				}
			}
			else {
				holder.iconView.setImageDrawable(iconHelper.unknownIcon);
			}
		}

		return view;
	}

	/**
	 * Stops the tasks of the shared ImageLoader singleton, which affects every user of it, not
	 * only this list.
	 */
	public void cancelImageLoads() {
		imageLoader.stop();
	}

	/**
	 * Per-row cache of child views, kept in the row's tag so recycled rows skip findViewById.
	 */
	class ItemViewHolder {
		View checkBox;
		TextView nameText;
		ImageView iconView;
		TextView sizeText;
		TextView percentText;
		ProgressBar progressBar;
	}

	/**
	 * Only the checkbox is handled. A position tag that is now out of range, because the list
	 * shrank after binding, is ignored.
	 */
	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.selectedCheckBox) {
				int pos = (Integer) v.getTag();
				if (pos < 0 || pos >= getCount())
					return;
				
				FileItem item = getItem(pos);
				if (item != null) {
					item.selected = !item.selected;

					if (checkListener != null) {
						checkListener.onItemChecked(item.selected);
					}

					notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	public void setRefreshPending(boolean flag) {
		refreshPending.set(flag);
	}

	/**
	 * Takes effect only when rows are rebound; this setter does not call notifyDataSetChanged
	 * itself.
	 */
	public void setCheckMode(boolean checkMode) {
		this.checkMode = checkMode;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
}
