/*
 * Feeds a spinner of storage and folder shortcuts. The closed spinner shows only an item's path.
 * Drop-down rows show its icon, title, path and size text through a ViewHolder cached in the row's
 * tag. setItems replaces the list and starts a SizeCalcThread, which writes used/total text into
 * the storage items on a snapshot of the new items, then posts notifyDataSetChanged to the main
 * thread. A newer setItems or stopSizeThread clears its running flag, so it skips the remaining
 * items and posts nothing.
 */
package org.test.flashtest.browser.copy;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.bitmapcache.ViewerSettings;
import app.mount.StorageHelper;
import app.otg.OtgFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.ShortCutItem.StorageType;
import org.test.flashtest.util.AppLog;

public class ShortCutAdapter extends BaseAdapter implements SpinnerAdapter {
  protected Context context;
  protected LayoutInflater inflater;
  protected ArrayList<ShortCutItem> items = new ArrayList<ShortCutItem>();
  /**
   * Above 1, getView turns off single-line mode; the number itself is never applied as a line
   * limit.
   */
  protected int maxLines = 0;
  protected boolean showDivider = false;
  /**
   * Current size worker; every setItems tells the old one to stop before replacing it.
   */
  protected SizeCalcThread sizeThread;

  /**
   * Read when views are bound. Changing it does not refresh the list, and drop-down rows keep the
   * divider look chosen when they were inflated.
   */
  protected boolean darkTheme = false;

  public ShortCutAdapter(Context context) {
    this.context = context;
    this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public ShortCutAdapter(Context context, int maxLines, boolean showDivider) {
    this(context);
    this.maxLines = maxLines;
    this.showDivider = showDivider;
  }

  public long getItemId(int position) {
    return position;
  }

  /**
   * No size calculation starts here; only setItems launches one, so added items keep the sizeText
   * they came with.
   */
  public void addItem(ShortCutItem item) {
    items.add(item);
    this.notifyDataSetChanged();
  }

  /**
   * Only asks the thread to stop and does not wait, so sizing already under way for one item can
   * still finish.
   */
  public void stopSizeThread() {
    if (sizeThread != null) {
      sizeThread.stopCalculating();
    }
  }

  /**
   * Returns the live list, not a copy; changes made through it need notifyDataSetChanged.
   */
  public ArrayList<ShortCutItem> getItems() {
    return items;
  }

  /**
   * Out-of-range indexes are ignored, but the adapter still refreshes.
   */
  public void removeItem(int index) {
    if (index >= 0 && index < items.size()) {
      items.remove(index);
    }
    this.notifyDataSetChanged();
  }

  /**
   * The new thread's snapshot is taken in its constructor, after addAll, so it sizes exactly the
   * new items.
   */
  public void setItems(ArrayList<ShortCutItem> list) {
    this.items.clear();
    this.items.addAll(list);
    this.notifyDataSetChanged();
    if (sizeThread != null) {
      sizeThread.stopCalculating();
    }
    sizeThread = new SizeCalcThread();
    sizeThread.start();
  }

  public void setDarkTheme(boolean darkTheme) {
    this.darkTheme = darkTheme;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.file_copy_spinner_item, parent, false);
      holder = new ViewHolder();
      holder.icon = (ImageView)convertView.findViewById(R.id.iconIv);
      holder.nameView = (TextView)convertView.findViewById(R.id.nameTv);
      holder.pathView = (TextView)convertView.findViewById(R.id.pathTv);
      holder.sizeView = (TextView)convertView.findViewById(R.id.sizeTv);
      holder.dividerView = convertView.findViewById(R.id.dividerView);
      if (showDivider) {
        holder.dividerView.setVisibility(View.VISIBLE);
        if (darkTheme) {
          holder.dividerView.setBackgroundResource(R.drawable.abs__list_divider_holo_light);
        }
      } else {
        holder.dividerView.setVisibility(View.GONE);
      }
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder)convertView.getTag();
    }

    // getItem gives null for out-of-range positions, so such a position leaves a recycled row
    // showing its old contents.
    ShortCutItem item = (ShortCutItem)getItem(position);
    if (item != null && holder != null) {
      holder.icon.setImageDrawable(ContextCompat.getDrawable(context, item.iconRes));
      holder.nameView.setText(item.title);
      if (TextUtils.isEmpty(item.path)) {
        holder.pathView.setVisibility(View.GONE);
      } else {
        holder.pathView.setVisibility(View.VISIBLE);
      }
      holder.pathView.setText(item.path);
      holder.sizeView.setText(item.sizeText);
    }
    return convertView;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    if (position >= 0 && position < items.size()) {
      return items.get(position);
    } else {
      return null;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView textView;
    if (convertView == null) {
      convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
      textView = (TextView)convertView;
      if (maxLines > 1) {
        textView.setSingleLine(false);
      }
    } else {
      textView = (TextView)convertView;
    }
    ShortCutItem item = (ShortCutItem)getItem(position);
    if (item != null) {
      if (!darkTheme) {
        textView.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_dark));
      } else {
        textView.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_light));
      }
      textView.setText(item.path);
    }
    return convertView;
  }

  /**
   * Iterates a copy of items so that the adapter's list may change meanwhile. It writes sizeText
   * directly into the shared ShortCutItem objects that the views read.
   */
  class SizeCalcThread extends Thread {
    /**
     * volatile so that stopCalculating from the main thread is seen both by this loop and by the
     * posted refresh.
     */
    private volatile boolean running = true;
    private final ArrayList<ShortCutItem> snapshot = new ArrayList<ShortCutItem>(items);

    public void stopCalculating() {
      running = false;
    }

    public void run() {
      try {
        for (Iterator<ShortCutItem> iterator = snapshot.iterator(); iterator.hasNext();) {
          ShortCutItem sci = iterator.next();
          // Once stopped, continue skips every remaining item; the loop just runs out.
          if (!running) {
            continue;
          }
          // Only internal, external and OTG storage items get sizes; all other kinds keep their
          // sizeText.
          if (sci.storageType == StorageType.INNER_STORAGE || sci.storageType == StorageType.EXTERNAL_STORAGE || sci.storageType == StorageType.OTG_STORAGE) {
            File sd = new File(sci.path);
            if (!sd.canRead()) {
              // An unreadable OTG path gets no real sizes. It shows "unknown/<diskSize
              // formatted>" only when it needs the document API and diskSize is above 0.
              if (sci.storageType == StorageType.OTG_STORAGE && OtgFileUtils.needsDocumentApi(sci.path) && ViewerSettings.diskSize > 0L) {
                try {
                  String unknown = ImageViewerApp.instance.getString(R.string.unknown);
                  String diskSizeText = android.text.format.Formatter.formatFileSize(ImageViewerApp.instance, ViewerSettings.diskSize);
                  sci.sizeText = unknown + "/" + diskSizeText;
                } catch (Exception e) {
                  AppLog.logThrowable(e);
                }
              }
              continue;
            }
            try {
              long total = StorageHelper.getTotalSize(sd);
              long free = StorageHelper.getFreeSize(sd);
              // -1 from either call leaves the item with its previous text.
              if (total == -1 || free == -1) {
                continue;
              }
              // Example: total 64 GB and free 16 GB give used 48 GB, shown as the two formatted
              // sizes joined by a slash. Free above total makes used negative, and the item is
              // skipped.
              long used = total - free;
              if (total >= 0 && used >= 0) {
                String usedStr = android.text.format.Formatter.formatFileSize(ImageViewerApp.instance, used);
                String totalStr = android.text.format.Formatter.formatFileSize(ImageViewerApp.instance, total);
                sci.sizeText = usedStr + "/" + totalStr;
              }
            } catch (Exception e) {
              AppLog.logThrowable(e);
            }
          }
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
        return;
      }
      // The refresh is posted only if not stopped, and running is checked again on the main thread
      // in case stopCalculating came in between.
      if (running) {
        ImageViewerApp.instance.mainHandler.post(new Runnable() {
          @Override
          public void run() {
            try {
              if (running) {
                notifyDataSetChanged();
              }
            } catch (Exception e) {
              AppLog.logThrowable(e);
            }
          }
        });
      }
    }
  }

  /**
   * Row views are looked up once at inflation and kept in the row's tag.
   */
  class ViewHolder {
    ImageView icon;
    TextView nameView;
    TextView pathView;
    TextView sizeView;
    View dividerView;
  }
}
