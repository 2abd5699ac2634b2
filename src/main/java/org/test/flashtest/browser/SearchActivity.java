/*
 * A search screen hosted inside a ScrollMain tab group, with three pages in a ViewFlipper:
 * file-name search (0), media search (1) and text search (2). Typing two or more characters
 * schedules message 100 on SearchMessageHandler, which restarts a FastLocalFileSearchTask. The
 * task fills pendingResults, and message 11 copies them into the results Vector that backs
 * DataAdapter. searchParams holds the query settings: they are loaded from AppPrefs in onCreate
 * and edited by the settings dialog. Row menus, multi-select, sorting, delete, rename, copy, move
 * and send all act on the same results Vector.
 */
package org.test.flashtest.browser;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import callback.ResultCallback;

import app.filebrowser.copymove.CopyMoveFacade;
import app.dialog.DialogHelper;
import app.dialog.ListItem;
import app.dialog.RenameDialog;
import app.dialog.ShareAppDialog;
import app.settings.AppPrefs;
import app.bitmapcache.ImageInfo;
import app.bitmapcache.ViewerSettings;
import app.delete.DeleteConfirmDialog;
import app.search3.SearchPanel;
import app.filelist.task.FileSorter;
import app.filesearch.SearchCallbacks;
import app.filesearch.SearchListener;
import sort2.SortFactory;
import imageoptions.OptionsFactory;
import infodialog.InfoDialogUtil;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.custom.SearchTabSelectorLayout;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.search.newsearch.FastLocalFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FolderItem;
import org.test.flashtest.browser.search.ui.IcsSpinnerAdapter;
import org.test.flashtest.browser.search.ui.SearchMediaFilePage;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.browser.task.ExeFileExecuteTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.AppExitUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class SearchActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener {

  /**
   * Applies search updates on the main thread, since it is created in onCreate. It holds the
   * activity weakly, and drops messages once the activity is gone or finishing. what 11 publishes
   * a finished batch, 100 starts a search with the FolderItem in obj, and 12 shows the found count
   * from arg1.
   */
  static class SearchMessageHandler extends Handler {
    WeakReference activityRef;

    SearchMessageHandler(SearchActivity activity) {
      this.activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message message) {
      SearchActivity activity = (SearchActivity) this.activityRef.get();
      if (activity != null) {
        if (activity.isFinishing()) return;
        try {
          switch (message.what) {
            case 11: {
              synchronized (this) {
                // empty list
                activity.results.clear();
                // add data
                activity.results.addAll(activity.pendingResults);
                activity.adapter.notifyDataSetChanged();
                activity.adapter.setNeedsRefresh(true);
              }
              // The count label is overwritten only when there are results; an empty batch keeps
              // whatever message 12 last set.
              if (activity.results.size() > 0) {
                activity.foundCountView.setText(String.valueOf(activity.results.size()));
              }
              message.getData().getInt("Search_Result");
              // A batch of 1000 or more items shows a toast saying results are limited to that
              // count.
              if (activity.pendingResults.size() >= 1000) {
                Toasts.showToastDuration(
                    activity,
                    String.format(activity.getString(R.string.msg_search_result_is_limited_to_maxcount),
                        1000),
                    Toast.LENGTH_SHORT);
              }

              // Once results are shown, the sort button appears, and the multi-select menu button
              // follows multiSelect.
              activity.sortButton.setVisibility(View.VISIBLE);
              if (activity.multiSelect) {
                activity.popupMenuButton.setVisibility(View.VISIBLE);
              } else {
                activity.popupMenuButton.setVisibility(View.GONE);
              }
              break;
            }
            case 100: {
              FolderItem searchParams = (FolderItem) message.obj;
              // Any running task is stopped first, so only the newest query fills the list.
              activity.stopSearchTask();
              activity.startSearch(searchParams);
              break;
            }
            case 12: {
              int foundCount = message.arg1;
              // clearResults sends -1 to blank the label; 0 or more is shown as the number.
              if (foundCount < 0) {
                activity.foundCountView.setText("");
              } else {
                activity.foundCountView.setText(String.valueOf(foundCount));
              }
              break;
            }
          }
        } catch (Exception ex) {
          // Exceptions in any branch are logged, so a single bad message does not end the handler
          // call with a crash.
          AppLog.logThrowable(ex);
        }
      }
    }
  }

  // skips the notification permission request for the initial programmatic tab click
  private boolean skipNextClick = false;

  /**
   * Row adapter over the activity's result Vector. How ImageInfo fields are used here: fileType
   * holds a file-type code whose high nibble (& 0xf0) is the category, and -1 means not yet
   * computed. `checked` is the multi-select check mark. `listPosition` is overwritten with the row
   * position.
   */
  public static class DataAdapter extends ArrayAdapter<ImageInfo> {

    /**
     * Set after the list is replaced. The next getCount consumes the flag and calls
     * notifyDataSetChanged once more.
     */
    AtomicBoolean needsRefresh = new AtomicBoolean(false);

    LayoutInflater inflater;

    public FileIcons iconSet;

    WeakReference activityRef;

    /**
     * US number format for folder item counts, e.g. 1234 shows as 1,234. It stays null if creation
     * fails, which leaves those labels blank.
     */
    private NumberFormat sizeFormat;

    public DataAdapter(SearchActivity activity, int textViewResourceId, List objects) {
      super(activity, textViewResourceId, objects);
      this.activityRef = new WeakReference(activity);
      inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
      iconSet = FileIcons.create(activity);
      try {
        sizeFormat = NumberFormat.getNumberInstance(Locale.US);
      } catch (Exception ex) {
        AppLog.logThrowable(ex);
      }
    }

    /**
     * Stops the shared ImageLoader's loads while the activity is still reachable; used before
     * results are cleared.
     */
    public void pauseLoading() {
      if (activityRef.get() != null) {
        ImageLoader imageLoader = ((SearchActivity) this.activityRef.get()).imageLoader;
        imageLoader.stop();
      }
    }

    /**
     * Performs the same stop as pauseLoading; onDestroy calls it.
     */
    public void stopLoading() {
      if (activityRef.get() != null) {
        ImageLoader imageLoader = ((SearchActivity) this.activityRef.get()).imageLoader;
        imageLoader.stop();
      }
    }

    public void setNeedsRefresh(boolean flag) {
      this.needsRefresh.set(flag);
    }

    @Override
    public int getCount() {
      // The flag is cleared before notifying, so a repeated getCount call does not notify again.
      if (this.needsRefresh.get()) {
        this.needsRefresh.set(false);
        this.notifyDataSetChanged();
      }
      return super.getCount();
    }

    /**
     * Rows keep their child views in an ItemViewHolder tag. ViewerSettings.fileNameDisplayType picks the
     * layout: 0 gives the compact row, and any other value gives the full-name row.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      RelativeLayout row = null;
      ItemViewHolder holder = null;

      final ViewerSettings viewerSetting = ViewerSettings.getInstance();
      final int view_style = viewerSetting.fileNameDisplayType;

      // A recycled row keeps the layout it was first inflated with, even if fileNameDisplayType
      // has changed since then.
      if (view == null) {
        row =
            (RelativeLayout) this.inflater.inflate(view_style == 0 ? R.layout.search_list_row : R.layout.search_list_row_fullname, viewGroup, false);
        holder = new ItemViewHolder();
        holder.icon = (ImageView) row.findViewById(R.id.file_icon);
        holder.nameView = (TextView) row.findViewById(R.id.file_name);
        holder.pathView = (TextView) row.findViewById(R.id.file_path);
        holder.sizeView = (TextView) row.findViewById(R.id.file_size);
        holder.checkView = (ImageView) row.findViewById(R.id.file_selchk);
        holder.folderMarkView = row.findViewById(R.id.folder_mark_iv);
        row.setTag(holder);
      } else {
        row = (RelativeLayout) view;
        holder = (ItemViewHolder) row.getTag();
      }

      ImageInfo item = null;
      try {
        // An out-of-range position leaves item null, so the row is returned without being filled.
        if (i < super.getCount()) {
          item = this.getItem(i);
        }
      } catch (ArrayIndexOutOfBoundsException ex) {
        AppLog.logThrowable(ex);
      }
      if (item != null) {
        // listPosition and both icon tags record the row index; the second tag uses the image
        // loader's own key.
        item.listPosition = i;
        holder.icon.setTag(Integer.valueOf(i));
        holder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(i));

        // fileType 2 marks a folder-style row. Its category comes from mediaType, its thumbnail
        // source from cacheFile, and its label from the number in itemCount.
        if (item.fileType == 2) {
          holder.folderMarkView.setVisibility(View.VISIBLE);
          int fileType = (item.mediaType & 0xf0);
          if (fileType == 0x10) {
            // Image
            holder.icon.setImageDrawable(iconSet.imgIcon);
            // The placeholder icon is set first, and the loader replaces it if a thumbnail arrives
            // from cacheFile.
            Uri uri = Uri.fromFile(item.cacheFile);
            if (activityRef.get() != null) {
              ImageLoader imageLoader = ((SearchActivity) this.activityRef.get()).imageLoader;
              imageLoader.displayImage(uri.toString(), holder.icon, ((SearchActivity) this.activityRef.get()).thumbOptions, null);
            }
          } else if (fileType == 0x30) {
            // music key
            holder.icon.setImageDrawable(iconSet.audioIcon);
            Uri uri = Uri.fromFile(item.cacheFile);
            if (activityRef.get() != null) {
              ImageLoader imageLoader = ((SearchActivity) this.activityRef.get()).imageLoader;
              imageLoader.displayImage(uri.toString(), holder.icon, ((SearchActivity) this.activityRef.get()).videoOptions, null);
            }
          } else if (fileType == 0x40) {
            // video key
            holder.icon.setImageDrawable(iconSet.movieIcon);
            // The video branch calls the loader only while audioOptions exists; otherwise the
            // movie icon stays.
            if (activityRef.get() != null && ((SearchActivity) this.activityRef.get()).audioOptions != null) {
              Uri uri = Uri.fromFile(item.cacheFile);
              ImageLoader imageLoader = ((SearchActivity) this.activityRef.get()).imageLoader;
              imageLoader.displayImage(uri.toString(), holder.icon, ((SearchActivity) this.activityRef.get()).audioOptions, null);
            }
          } else {
            holder.icon.setImageDrawable(iconSet.folderIcon);
          }

          // The count label is filled only when it is still empty and itemCount is above zero. With
          // zero or no formatter the label stays blank.
          if (TextUtils.isEmpty(item.displayName)) {
            if (item.itemCount > 0 && sizeFormat != null) {
              item.displayName = sizeFormat.format(item.itemCount);
            }
          }
        } else {
          holder.folderMarkView.setVisibility(View.GONE);
          // A fileType of -1 is worked out once from the extension and cached on the item. A name
          // with no dot or with a trailing dot gets 0. For example, "Song.MP3" has dot_index 4, so
          // "mp3" and the lowercased name are passed on.
          if (item.fileType == -1) {
            int dot_index = item.title.lastIndexOf('.');
            int fileType = 0;
            if (dot_index >= 0 && dot_index < item.title.length() - 1) {
              String lower = item.title.toLowerCase();
              fileType = FileUtils2.getFileTypeByExtension(lower.substring(dot_index + 1), lower);
            }
            item.fileType = fileType;
          }

          // The size text is computed once from the file length and cached in displayName, so
          // later binds skip reading the length.
          if (TextUtils.isEmpty(item.displayName)) {
            item.displayName = android.text.format.Formatter.formatFileSize(
                this.getContext(), item.file.length()
            );
          }

          // Image file
          if ((item.fileType & 0xf0) == 0x10) {
            // A cached thumbnail that is still live wins and exits the labelled block. Otherwise
            // the image placeholder is shown and the loader may fetch a thumbnail.
            imageIcon:
            {
              if (item.thumbnailRef != null) {
                Bitmap thumb = (Bitmap) item.thumbnailRef.get();
                if (thumb != null) {
                  holder.icon.setImageBitmap(thumb);
                  break imageIcon;
                }
              }

              holder.icon.setImageDrawable(iconSet.imgIcon);
              // Files of exact type 16 larger than 1048576 bytes keep the placeholder. Other image
              // types, or smaller files, go to the loader. For example, a 2 MB type-16 file shows
              // only the icon.
              if (item.fileType != 16 || item.file.length() <= 1024 * 1024 /* 1mb */) {
                Uri uri = Uri.fromFile(item.file);
                if (activityRef.get() != null) {
                  ImageLoader imageLoader = ((SearchActivity) this.activityRef.get()).imageLoader;
                  imageLoader.displayImage(uri.toString(), holder.icon, ((SearchActivity) this.activityRef.get()).thumbOptions, null);
                }
              }
            }
          } else if ((item.fileType & 0xf0) == 0x30) {
            // Music file
            if (item.thumbnailRef != null) {
              Bitmap thumb = (Bitmap) item.thumbnailRef.get();
              if (thumb != null) {
                holder.icon.setImageBitmap(thumb);
              } else {
                holder.icon.setImageDrawable(iconSet.audioIcon);
                Uri uri = Uri.fromFile(item.file);
                if (activityRef.get() != null) {
                  ImageLoader imageLoader = ((SearchActivity) this.activityRef.get()).imageLoader;
                  imageLoader.displayImage(uri.toString(), holder.icon, ((SearchActivity) this.activityRef.get()).videoOptions, null);
                }
              }
            } else {
              holder.icon.setImageDrawable(iconSet.audioIcon);
              Uri uri = Uri.fromFile(item.file);
              if (activityRef.get() != null) {
                ImageLoader imageLoader = ((SearchActivity) this.activityRef.get()).imageLoader;
                imageLoader.displayImage(uri.toString(), holder.icon, ((SearchActivity) this.activityRef.get()).videoOptions, null);
              }
            }
          } else if ((item.fileType & 0xf0) == 0x40) {
            // Movie file
            holder.icon.setImageDrawable(iconSet.movieIcon);
            // Movie rows always show the movie icon first; the loader call depends on audioOptions
            // being set.
            Uri uri = Uri.fromFile(item.file);
            if (activityRef.get() != null && ((SearchActivity) this.activityRef.get()).audioOptions != null) {
              ImageLoader imageLoader = ((SearchActivity) this.activityRef.get()).imageLoader;
              imageLoader.displayImage(uri.toString(), holder.icon, ((SearchActivity) this.activityRef.get()).audioOptions, null);
            }
          } else if (item.fileType == 35 /* apk file */) {
            if (item.drawable != null) {
              Drawable draw = item.drawable;
              holder.icon.setImageDrawable(draw);
            } else {
              holder.icon.setImageDrawable(iconSet.apkIcon);
              // apk icon load
              if (activityRef.get() != null) {
                ImageLoader imageLoader = ((SearchActivity) this.activityRef.get()).imageLoader;
                imageLoader.displayImage(
                  Uri.fromFile(new File(item.path)).toString(), holder.icon,
                  ((SearchActivity) this.activityRef.get()).thumbOptions, null
                );
              }
            }
          } else {
            // All other type codes get a static icon for that code from FileIcons.
            iconSet.showIcon(holder.icon, item.fileType);
          }
        }

        // Only style 1 truncates names. For example, with fileNameMaxLength 10,
        // "holiday_photo.jpg" becomes "holiday_ph...". A maximum of 0 or below turns truncation
        // off.
        if (view_style == 1) {
          CharSequence showName = item.title;
          if (ViewerSettings.getInstance().fileNameMaxLength > 0 && showName != null &&
              showName.length() > ViewerSettings.getInstance().fileNameMaxLength) {
            showName = item.title.substring(0, ViewerSettings.getInstance().fileNameMaxLength) + "...";
          }
          holder.nameView.setText(showName);
        } else {
          holder.nameView.setText(item.title);
        }
        holder.sizeView.setText(item.displayName);
        holder.pathView.setText(item.path);
        holder.pathView.setSelected(true);
        // The check mark and overlay show only in multi-select mode for items whose `checked` flag
        // is set. The else branch clears both, because rows are recycled.
        if (activityRef.get() != null && ((SearchActivity) this.activityRef.get()).multiSelect &&
            item.checked) {
          holder.checkView.setVisibility(View.VISIBLE);

          int color = ContextCompat.getColor((Context) activityRef.get(), R.color.file_selected_overlay);
          // View foregrounds exist only from API 23, so older devices show just the check mark.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            row.setForeground(new ColorDrawable(color));
          }
        } else {
          holder.checkView.setVisibility(View.GONE);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) row.setForeground(null);
        }
      }
      return row;
    }
  }

  /**
   * Child views of one row, stored as the row's tag so recycled rows skip findViewById.
   */
  static class ItemViewHolder {
    ImageView icon;
    TextView nameView;
    TextView pathView;
    TextView sizeView;
    ImageView checkView;
    View folderMarkView;

    public ItemViewHolder() {}
  }

  /**
   * Current search settings, edited in place by the settings dialog. name is the query, fileType the
   * search type, folder the start folder, includeSubfolders means include subfolders, and kind the match
   * mode. includeFiles/includeFolders mean include files/folders. minSize and maxSize are the min/max size in
   * bytes, where 0 means no bound.
   */
  FolderItem searchParams;
  public DataAdapter adapter;
  public ListView listView;
  private View emptyView;
  private EditText searchEdit;
  private ProgressBar searchProgress;
  private ImageView searchCancelButton;
  public Button settingButton;
  private ImageView sortButton;
  private TextView foundCountView;
  private ImageButton popupMenuButton;

  private SearchTabSelectorLayout tabSelector;
  private ViewGroup fileSearchTab;
  private TextView fileSearchLabel;
  private ViewGroup textSearchTab;
  private TextView textSearchLabel;
  private ViewGroup mediaSearchTab;
  private TextView mediaSearchLabel;

  private SearchMediaFilePage mediaPage;
  private ViewFlipper viewSwitcher;
  private SearchPanel textPage;

  /**
   * Spinner labels in position order: position 0 is the manual entry and 4 is text (see
   * typeToSpinnerPosition).
   */
  public String[] typeNames;
  private DetailFileTask detailTask;
  private ContextMenuDialog contextMenu;
  private ResultCallback contextMenuCallback;
  /**
   * While true, tapping a file toggles its check mark instead of opening it; toggleMultiSelect
   * flips it.
   */
  public boolean multiSelect;
  /**
   * Picks the select-all or deselect-all label in the multi-select menu. Action 52 flips it, and
   * it is reset when multi-select is turned off.
   */
  boolean allSelected;
  private Toolbar toolbar;
  private LayoutInflater inflater;

  private SortFactory sorter;
  private FileSorter comparator;
  private boolean sortFlagName;
  /**
   * Sort menu id from 32 to 35, passed to createSorter; starts at 32.
   */
  private int sortMode;
  private boolean sortFlagDate;
  private boolean sortFlagSize;
  private boolean sortFlagType;

  private SearchMessageHandler uiHandler;
  private FastLocalFileSearchTask searchTask;
  private ExeFileExecuteTask exeTask;
  private DisplayImageOptions thumbOptions;
  private DisplayImageOptions audioOptions;
  private DisplayImageOptions videoOptions;
  private EncodingCheckerTask encodingTask;

  final String explainKey = "see_media_search_explain_key";
  final String lastTabKey = "last_selected_tab";

  private boolean lightTheme = false;

  /**
   * Backs the adapter directly, so any change to it needs a notifyDataSetChanged call to show.
   */
  private Vector results = new Vector();
  /**
   * Latest batch from the search task, moved into results by message 11.
   */
  private Vector pendingResults = new Vector();

  private ProgressDialog progressDialog = null;
  /**
   * Set by a first back press; a second press in under 2000 ms closes the screen (see
   * onBackPressed).
   */
  private boolean backPressed;
  private long lastBackPressTime;
  /**
   * Makes the search summary show once: the first search sets it, and opening the settings dialog
   * clears it.
   */
  private boolean searchInfoShown = false;

  private ImageLoader imageLoader = ImageLoader.getInstance();

  /**
   * Builds the loader options once; thumbOptions caches in memory and applies EXIF orientation.
   * The null check keeps the first set on repeat calls.
   */
  private void initImageOptions() {
    if (thumbOptions == null) {
      thumbOptions = new DisplayImageOptions.Builder()
          .cacheInMemory(true)
          .considerExifParams(true)
          .build();
      audioOptions = OptionsFactory.createVideoOptions();
      videoOptions = OptionsFactory.createAudioOptions();
    }
  }

  /**
   * Removes the rows at the given ascending positions when deletedCount is true, then refreshes
   * either way, which also leaves multi-select. Each earlier removal shifts later rows down by
   * one, hence the minus i: positions [2, 5] remove index 2 and then index 4.
   */
  final void removeSelectedItems(ArrayList positions, Vector results, Boolean deletedCount) {
    if (deletedCount != null && deletedCount.booleanValue()) {
      for (int i = 0; i < positions.size(); ++i) {
        results.remove(((Integer) positions.get(i)).intValue() - i);
      }
    }
    refreshResults();
  }

  private void dismissProgress() {
    if (this.progressDialog != null) {
      this.progressDialog.dismiss();
      this.progressDialog = null;
    }
  }

  /**
   * Dismisses any open menu and builds a new ContextMenuDialog on every call, reusing one callback
   * created on first use. The callback reads its target item from the dialog's tag, so each caller
   * sets the tag before calling show.
   */
  private void setupContextMenu() {
    if (this.contextMenu != null) {
      try {
        this.contextMenu.dismiss();
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    }

    if (this.contextMenuCallback == null) {
      this.contextMenuCallback =
          new ResultCallback() {
            // Action codes are grouped by their high nibble. 0x10 covers single-item actions on
            // the tagged item, 0x30 multi-select actions on the checked rows, 0x40 the open-as
            // choices, and 0x50 send-all and the multi-select entry. null only resets the menu.
            // For example, 51 & 0xf0 is 0x30, so 51 deletes the checked rows.
            public void handleMenuAction(Integer menuAction) {
              if (menuAction == null) {
                SearchActivity.this.contextMenu.reset();
              } else {
                if ((menuAction & 0xf0) == 0x10) {
                  ImageInfo item = (ImageInfo) SearchActivity.this.contextMenu.getTag();
                  File f = new File(item.path);
                  if (19 == menuAction) {
                    SearchActivity.this.deleteFiles(item, SearchActivity.this.results);
                  } else if (20 == menuAction) {
                    SearchActivity.this.renameFile(item, f);
                  } else if (25 == menuAction) {
                    // not use
                  } else if (23 == menuAction) {
                    SearchActivity.this.sendFiles(item, SearchActivity.this.results, false);
                  } else if (24 == menuAction) {
                    // not use
                  } else if (16 == menuAction) {
                    SearchActivity.this.copyFiles(item, SearchActivity.this.results);
                  } else if (17 == menuAction) {
                    SearchActivity.this.moveFiles(item, SearchActivity.this.results);
                  } else if (21 == menuAction) {
                    SearchActivity.this.showDetail(item);
                  } else if (22 == menuAction) {
                    SearchActivity.this.contextMenu.reset();
                    SearchActivity.this.showOpenAsMenu(item);
                    // showOpenAsMenu has just built a new menu, so this returns before the reset
                    // below would clear it.
                    return;
                  } else if (27 == menuAction) {
                    SearchActivity.this.showInBrowser(f.getParentFile(), f);
                  }

                } else if ((menuAction & 0xf0) == 0x20) {

                } else if ((menuAction & 0xf0) == 0x30) {
                  if (48 == menuAction) {
                    SearchActivity.this.copyFiles(null, SearchActivity.this.results);
                  } else if (49 == menuAction) {
                    SearchActivity.this.moveFiles(null, SearchActivity.this.results);
                  } else if (50 == menuAction) {
                    // not use
                  } else if (51 == menuAction) {
                    SearchActivity.this.deleteFiles(null, SearchActivity.this.results);
                  } else if (52 == menuAction) {
                    // Select-all runs only when a ScrollMain ancestor is found. It sets the check
                    // on every non-directory row to the opposite of allSelected, then flips
                    // allSelected, so the next call undoes it.
                    Activity parentActivity = SearchActivity.this.getParent();
                    while (parentActivity != null) {
                      // walk up to the hosting ScrollMain activity
                      if (parentActivity instanceof ScrollMain) {
                        if (!SearchActivity.this.multiSelect) {
                          SearchActivity.this.exitMultiSelectMode();
                        }
                        if (SearchActivity.this.results != null) {
                          boolean bSelectAll = !SearchActivity.this.allSelected;
                          for (ImageInfo imageInfo : (Vector<ImageInfo>) SearchActivity.this.results) {
                            if (imageInfo.file.isDirectory()) continue;
                            imageInfo.checked = bSelectAll;
                          }
                          SearchActivity.this.adapter.notifyDataSetChanged();
                        }
                        SearchActivity.this.allSelected = !SearchActivity.this.allSelected;
                        SearchActivity.this.updateTitle();
                        break;
                      }
                      parentActivity = parentActivity.getParent();
                    }
                  }
                } else if ((menuAction & 0xf0) == 0x40) {
                  ImageInfo item = (ImageInfo) SearchActivity.this.contextMenu.getTag();
                  File f = new File(item.path);
                  // Open-as codes 64 to 67 force the text, image, audio or video viewer for the
                  // tagged item's file.
                  if (64 == menuAction) {
                    FileIntentUtils.openTextFile(SearchActivity.this, f, true);
                  } else if (65 == menuAction) {
                    FileIntentUtils.openImage(SearchActivity.this, f, true);
                  } else if (66 == menuAction) {
                    FileIntentUtils.openAudioFile(SearchActivity.this, f, true);
                  } else if (67 == menuAction) {
                    FileIntentUtils.openVideo(SearchActivity.this, f, true);
                  }
                } else if ((menuAction & 0xf0) == 0x50) {
                  ImageInfo item = (ImageInfo) SearchActivity.this.contextMenu.getTag();

                  if (80 == menuAction) {
                    SearchActivity.this.sendFiles(item, SearchActivity.this.results, true);
                  } else if (92 == menuAction) {
                    // 92 is the row menu's multi-select entry; it goes through
                    // exitMultiSelectMode, which sends tab message 13.
                    SearchActivity.this.exitMultiSelectMode();
                  }
                }
                SearchActivity.this.contextMenu.reset();
              }
            }

            @Override
            public void run(Object menuAction) {
              this.handleMenuAction((Integer) menuAction);
            }
          };
    }

    this.contextMenu = new ContextMenuDialog(this, null, this.contextMenuCallback);
    this.contextMenu.getWindow().requestFeature(3);
  }

  /**
   * Connects the ListView to a DataAdapter over results and installs the tap, long-press and
   * scroll handlers.
   */
  private void setupListView() {
    this.listView = (ListView) findViewById(R.id.listview);
    this.adapter = new DataAdapter(this, R.layout.search_list_row, this.results);
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView arg0, View view, int position, long arg3) {
            if (position > -1) {

              ImageInfo item = SearchActivity.this.adapter.getItem(position);
              if (item != null) {
                File file = new File(item.path);

                // Taps check the file on disk again. A file toggles its check in multi-select or
                // opens otherwise. A directory opens in the browser tab, except during
                // multi-select. A missing path does nothing.
                if (file.exists() && file.isFile()) {
                  if (SearchActivity.this.multiSelect) {
                    item.checked = !item.checked;
                    SearchActivity.this.adapter.notifyDataSetChanged();
                    SearchActivity.this.updateTitle();
                  } else {
                    SearchActivity.this.openFile(item, file, SearchActivity.this.comparator);
                  }
                } else if (file.exists() && file.isDirectory()) {
                  if (SearchActivity.this.multiSelect) return;

                  SearchActivity.this.openDirInBrowser(file);
                }
              }
            }
          }
        });

    this.listView.setOnItemLongClickListener(
        new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView arg0, View view, int position, long arg3) {
            if (position > -1) {
              ImageInfo item = SearchActivity.this.adapter.getItem(position);
              if (item != null) {
                File file = new File(item.path);
                // Long press reports a missing file and opens the item menu only for regular
                // files. It returns true in every case, which consumes the long click.
                if (!file.exists()) {
                  FileIntentUtils.showMessageDialog(
                      SearchActivity.this, SearchActivity.this.getString(R.string.error_title),
                      SearchActivity.this.getString(R.string.msg_file_not_exist)
                  );
                } else if (file.isFile()) {
                  SearchActivity.this.showItemContextMenu(item, position);
                }
              }
            }
            return true;
          }
        });

    this.listView.setOnScrollListener(
        new AbsListView.OnScrollListener() {
          @Override
          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                               int totalItemCount) {
          }

          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {
            try {
              int first = view.getFirstVisiblePosition();
              int count = view.getChildCount();
              // Redraws once scrolling stops, or when the visible range runs past the adapter
              // count, e.g. first 95 plus 10 children against 100 rows.
              if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ||
                  (first + count) > SearchActivity.this.adapter.getCount()) {
                SearchActivity.this.adapter.notifyDataSetChanged();
              }
            } catch (Exception ex) {
              AppLog.logThrowable(ex);
            }
          }
        });
  }

  /**
   * Shows the media-search explanation until the user confirms it once; the flag is stored under
   * explainKey.
   */
  private void showExplainDialog() {
    boolean showed = AppPrefs.getBooleanPrefOr(this, this.explainKey, false);
    if (!showed) {
      DialogHelper.showConfirmDialog(
          this, this.getString(R.string.search_media_search),
          this.getString(R.string.search_expain_media_search),
          new ResultCallback() {
            @Override
            public void run(Object args) {
              if (SearchActivity.this.isFinishing()) return;
              AppPrefs.putBooleanPref(SearchActivity.this, SearchActivity.this.explainKey, true);
            }
          }
      );
    }
  }

  /**
   * Builds searchParams from saved prefs with an empty query. The match mode is CONTAINS unless
   * the stored ordinal equals BEGIN or END. Scope 1 means folders only, 2 files only, and any
   * other value both.
   */
  private void loadSearchParams() {
    boolean hasFiles = true;
    boolean hasFolders = true;

    org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode mode = org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode.CONTAINS;
    org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SortOrder sortOrder = org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SortOrder.NAME_ASC;

    int mode_val = AppPrefs.getIntPrefOr(this, "SEARCH_FILENAME_OPTION", mode.ordinal());
    if (mode_val == org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode.BEGIN.ordinal()) {
      mode = org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode.BEGIN;
    } else if (mode_val == org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode.END.ordinal()) {
      mode = org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode.END;
    }

    {
      int val = AppPrefs.getInstance().getSearchFileScope(this, 0);
      switch (val) {
        // files and folders
        case 0:
          hasFiles = true;
          hasFolders = true;
          break;
        // only folders
        case 1:
          hasFiles = false;
          hasFolders = true;
          break;
        // only files
        case 2:
          hasFiles = true;
          hasFolders = false;
          break;
        default:
          hasFiles = true;
          hasFolders = true;
          break;
      }
    }

    int fileType = AppPrefs.getInstance().getSearchType(this, 0);
    // The saved value is a spinner position, so it is mapped back to a search type here.
    fileType = spinnerPositionToType(fileType);

    // Falls back to external storage when no target folder has been saved.
    String startPath =
        AppPrefs.getInstance()
            .getSearchTargetFolder(
                this, Environment.getExternalStorageDirectory().getAbsolutePath()
            );
    File startFolder = new File(startPath);
    boolean limitFileSize = AppPrefs.getBooleanPrefOr(this, "SEARCH_USE_FILESIZE_LIMIT_KEY", false);
    int minFileSize = AppPrefs.getIntPrefOr(this, "SEARCH_FILESIZE_MIN_SIZE_KEY", 0);
    int maxFileSize = AppPrefs.getIntPrefOr(this, "SEARCH_FILESIZE_MAX_SIZE_KEY", 0);
    int minBytes;
    int maxBytes;
    // Stored sizes are in KB and are converted to bytes here; 0 means no bound. The maximum must
    // exceed the minimum, otherwise both bounds are dropped. For example, min 10 and max 100 give
    // 10240 and 102400 bytes, while min 50 and max 20 give 0 and 0.
    if (limitFileSize) {
      if (minFileSize > 0) minBytes = minFileSize * 1024;
      else minBytes = 0;
      if (maxFileSize <= 0) maxBytes = 0;
      else if (maxFileSize > minFileSize) maxBytes = maxFileSize * 1024;
      else {
        maxBytes = 0;
        minBytes = 0;
      }
    } else {
      maxBytes = 0;
      minBytes = 0;
    }
    boolean shouldIncludeSubfolder = AppPrefs.getInstance().getIncludeSubfolder(this, true);
    this.searchParams = new FolderItem(
        "", false, fileType, false, startFolder, shouldIncludeSubfolder,
        mode, sortOrder, hasFiles, hasFolders, minBytes, maxBytes
    );
  }

  /**
   * Leaves multi-select, redraws the list, and also refreshes the media page when it is the page
   * shown.
   */
  final void refreshResults() {
    if (this.multiSelect) this.exitMultiSelectMode();
    this.adapter.notifyDataSetChanged();
    if (this.viewSwitcher.getDisplayedChild() == 1) {
      if (this.mediaPage != null) this.mediaPage.refreshAdapter();
    }
  }

  /**
   * Resets the toolbar and clears old rows for a new query. The task starts only when external
   * storage is readable; otherwise the empty view is shown and nothing runs.
   */
  private void startSearch(FolderItem params) {
    this.sortButton.setVisibility(View.GONE);
    this.foundCountView.setVisibility(View.VISIBLE);
    this.popupMenuButton.setVisibility(View.GONE);
    this.backPressed = false;
    if (this.multiSelect) {
      this.exitMultiSelectMode();
    }
    this.clearResults();
    if (!FileUtils2.canReadExternalStorage()) {
      this.emptyView.setVisibility(View.VISIBLE);
      return;
    }

    this.startFastSearch(params);
    // The summary popup appears for the first search after the screen opens or after the settings
    // dialog is shown.
    if (!this.searchInfoShown) {
      this.searchInfoShown = true;
      this.showSearchSummary();
    }
  }

  /**
   * Shows the settings dialog, filled from searchParams and the saved size prefs. On OK, the
   * choices go into searchParams at once and are saved to AppPrefs on the task executor; Cancel
   * changes nothing. A folder picked with the browse button is written straight into
   * searchParams.folder, even before OK.
   */
  private void showSearchSettings() {
    this.hideKeyboard(this.searchEdit);

    this.backPressed = false;

    View innerView = this.inflater.inflate(R.layout.search_dialog, null, false);
    ScrollView scrollview = (ScrollView) innerView;
    LinearLayout layout = (LinearLayout) scrollview.findViewById(R.id.search_dlg_linear);

    String title = this.getString(R.string.search_search_setting);
    AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
    builder.setTitle(title);

    // The spinner works in positions, not types; see typeToSpinnerPosition.
    int selectedPosition = this.typeToSpinnerPosition(this.searchParams.fileType);
    final Spinner typeSpinner = (Spinner) layout.findViewById(R.id.selectMediaTypeSpn);
    IcsSpinnerAdapter typeAdapter =
        new IcsSpinnerAdapter(this, android.R.layout.simple_spinner_item, this.typeNames);
    typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
    typeAdapter.setDarkTheme(lightTheme);
    typeSpinner.setAdapter(typeAdapter);
    typeSpinner.setSelection(selectedPosition);
    typeSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView arg0, View arg1, int pos, long arg3) {}

          @Override
          public void onNothingSelected(AdapterView arg0) {
            // do nothing
          }
        });

    final TextView targetView = (TextView) layout.findViewById(R.id.selectFolderTv);
    targetView.setText(this.searchParams.folder.getAbsolutePath());
    targetView.setSelected(true);

    final RadioGroup partGroup = (RadioGroup) layout.findViewById(R.id.searchTextPartRG);
    switch (this.searchParams.kind) {
      case BEGIN:
        partGroup.check(R.id.beginRB);
        break;
      case CONTAINS:
        partGroup.check(R.id.containsRB);
        break;
      case END:
        partGroup.check(R.id.endRB);
        break;
    }

    final CheckBox includeSubFolderBox = (CheckBox) layout.findViewById(R.id.includeSubFolderCk);
    includeSubFolderBox.setChecked(this.searchParams.includeSubfolders);

    final RadioGroup targetGroup = (RadioGroup) layout.findViewById(R.id.targetRG);
    // If neither include flag is set, no target button is checked.
    if (this.searchParams.includeFiles && this.searchParams.includeFolders) targetGroup.check(R.id.allRB);
    else if (this.searchParams.includeFiles) targetGroup.check(R.id.fileRB);
    else if (this.searchParams.includeFolders) targetGroup.check(R.id.folderRB);

    final CheckBox fileSizeLimitBox = (CheckBox) layout.findViewById(R.id.fileSizeLimitChk);
    final EditText minSizeEdit = (EditText) layout.findViewById(R.id.minFileSizeEd);
    final EditText maxSizeEdit = (EditText) layout.findViewById(R.id.maxFileSizeEd);

    boolean limitFileSize = AppPrefs.getBooleanPrefOr(this, "SEARCH_USE_FILESIZE_LIMIT_KEY", false);
    int minFileSize = AppPrefs.getIntPrefOr(this, "SEARCH_FILESIZE_MIN_SIZE_KEY", 0);
    int maxFileSize = AppPrefs.getIntPrefOr(this, "SEARCH_FILESIZE_MAX_SIZE_KEY", 0);

    if (limitFileSize) {
      fileSizeLimitBox.setChecked(true);
      minSizeEdit.setEnabled(true);
      maxSizeEdit.setEnabled(true);
      // The fields show the raw KB values as saved, not the byte values held in searchParams.
      if (minFileSize >= 0) {
        minSizeEdit.setText(String.valueOf(minFileSize));
      }
      if (maxFileSize >= 0) {
        maxSizeEdit.setText(String.valueOf(maxFileSize));
      }
    } else {
      fileSizeLimitBox.setChecked(false);
      minSizeEdit.setEnabled(false);
      maxSizeEdit.setEnabled(false);
    }

    fileSizeLimitBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (fileSizeLimitBox.isChecked()) {
          minSizeEdit.setEnabled(true);
          maxSizeEdit.setEnabled(true);
        } else {
          minSizeEdit.setEnabled(false);
          maxSizeEdit.setEnabled(false);
        }
      }
    });

    Button pickTargetButton = (Button) layout.findViewById(R.id.selectFolderBtn);
    pickTargetButton.setOnClickListener(new FolderPickClickListener(this, targetView));

    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            boolean limit = false;
            int min_size = 0;
            int max_size = 0;
            if (which == DialogInterface.BUTTON_POSITIVE) {
              SearchActivity.this.searchParams.includeSubfolders = includeSubFolderBox.isChecked();
              // If no target button is checked, the include flags keep their old values.
              int checkedTarget = targetGroup.getCheckedRadioButtonId();
              if (checkedTarget == R.id.allRB) {
                SearchActivity.this.searchParams.includeFiles = true;
                SearchActivity.this.searchParams.includeFolders = true;
              } else if (checkedTarget == R.id.fileRB) {
                SearchActivity.this.searchParams.includeFiles = true;
                SearchActivity.this.searchParams.includeFolders = false;
              } else if (checkedTarget == R.id.folderRB) {
                SearchActivity.this.searchParams.includeFiles = false;
                SearchActivity.this.searchParams.includeFolders = true;
              }
              int checkedPart = partGroup.getCheckedRadioButtonId();
              if (checkedPart == R.id.beginRB) SearchActivity.this.searchParams.kind = org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode.BEGIN;
              else if (checkedPart == R.id.containsRB) SearchActivity.this.searchParams.kind = org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode.CONTAINS;
              else if (checkedPart == R.id.endRB) SearchActivity.this.searchParams.kind = org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode.END;

              // These are the same KB rules as in loadSearchParams, applied to the typed values.
              // Text that does not parse as an int counts as 0. For example, min "5" and an empty
              // max give minSize 5120 and maxSize 0, meaning no upper bound.
              limit = fileSizeLimitBox.isChecked();
              if (limit) {
                String minStr = minSizeEdit.getText().toString().trim();
                if (minStr.length() > 0) {
                  try {
                    min_size = Integer.parseInt(minStr);
                  } catch (Exception ex) {
                    AppLog.logThrowable(ex);
                    min_size = 0;
                  }
                } else {
                  min_size = 0;
                }
                String maxStr = maxSizeEdit.getText().toString().trim();
                if (maxStr.length() > 0) {
                  try {
                    max_size = Integer.parseInt(maxStr);
                  } catch (Exception ex) {
                    AppLog.logThrowable(ex);
                    max_size = 0;
                  }
                } else {
                  max_size = 0;
                }
                if (min_size > 0) SearchActivity.this.searchParams.minSize = min_size * 1024;
                else SearchActivity.this.searchParams.minSize = 0;
                if (max_size > 0) {
                  if (max_size > min_size) SearchActivity.this.searchParams.maxSize = max_size * 1024;
                  else {
                    SearchActivity.this.searchParams.maxSize = 0;
                    SearchActivity.this.searchParams.minSize = 0;
                  }
                } else {
                  SearchActivity.this.searchParams.maxSize = 0;
                }
              } else {
                SearchActivity.this.searchParams.minSize = 0;
                SearchActivity.this.searchParams.maxSize = 0;
              }

              // Position -1 means nothing is selected; in that case the previous fileType is kept.
              if (typeSpinner.getSelectedItemPosition() != -1) {
                SearchActivity.this.searchParams.fileType = SearchActivity.this.spinnerPositionToType(typeSpinner.getSelectedItemPosition());
              }
              // Raw KB entries are saved, not bytes, so loadSearchParams can convert them again
              // next time.
              final int saved_min_size = min_size;
              final int saved_max_size = max_size;
              final boolean saved_limit = limit;
              ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                @Override
                public void run() {
                  // The prefs are written on a worker thread, after checking that the activity is
                  // not finishing.
                  if (SearchActivity.this.isFinishing()) return;
                  AppPrefs.getInstance()
                      .putSearchIncludeSubfolder(
                          SearchActivity.this, SearchActivity.this.searchParams.includeSubfolders
                      );
                  AppPrefs.getInstance()
                      .putSearchTargetFolder(
                          SearchActivity.this, SearchActivity.this.searchParams.folder.getAbsolutePath()
                      );
                  // Scope is stored as 0 for both, 2 for files only and 1 for folders only, which
                  // matches the switch in loadSearchParams.
                  int val = 0;
                  if (!SearchActivity.this.searchParams.includeFiles || !SearchActivity.this.searchParams.includeFolders) {
                    if (SearchActivity.this.searchParams.includeFiles) val = 2;
                    else if (SearchActivity.this.searchParams.includeFolders) val = 1;
                  }
                  AppPrefs.putIntPref(
                      SearchActivity.this, "SEARCH_FILENAME_OPTION", SearchActivity.this.searchParams.kind.ordinal()
                  );
                  AppPrefs.getInstance().putSearchFileScope(SearchActivity.this, val);
                  AppPrefs.putBooleanPref(
                      SearchActivity.this, "SEARCH_USE_FILESIZE_LIMIT_KEY", saved_limit
                  );
                  AppPrefs.putIntPref(
                      SearchActivity.this, "SEARCH_FILESIZE_MIN_SIZE_KEY", saved_min_size
                  );
                  AppPrefs.putIntPref(
                      SearchActivity.this, "SEARCH_FILESIZE_MAX_SIZE_KEY", saved_max_size
                  );
                  AppPrefs.getInstance()
                      .putSearchType(
                          SearchActivity.this,
                          SearchActivity.this.typeToSpinnerPosition(
                              SearchActivity.this.searchParams.fileType
                          )
                      );
                }
              });
            }
          }
        };

    builder.setPositiveButton(R.string.ok, listener);
    builder.setNegativeButton(R.string.cancel, listener);
    builder.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {}
        });

    builder.setView(scrollview);
    if (lightTheme) builder.setIcon(DialogHelper.getInfoIcon(2));
    else builder.setIcon(DialogHelper.getInfoIcon(0));
    builder.show();
    // Re-arms the search summary for the next search run.
    this.searchInfoShown = false;
  }

  /**
   * Builds the long-press menu for one row. Copy, move and detail appear for any existing item.
   * Delete and rename appear only when the file is readable and writable. File-only entries cover
   * multi-select, open-as, send, send-all and show in folder. The item is stored as the dialog tag
   * for handleMenuAction.
   */
  private void showItemContextMenu(ImageInfo item, int position) {
    this.setupContextMenu();
    File itemFile = new File(item.path);
    if (!itemFile.exists()) return;
    ArrayList menuItems = new ArrayList();
    if (itemFile.isFile()) {
      menuItems.add(
          new ListItem(
              this.getString(R.string.menu_item_multisel),
              92,
              (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode),
              null
          ));
    }
    menuItems.add(new ListItem(this.getString(R.string.popup_menitem_copy), 16, null, null));
    menuItems.add(new ListItem(this.getString(R.string.popup_menitem_move), 17, null, null));
    if (itemFile.canRead() && itemFile.canWrite()) {
      menuItems.add(new ListItem(this.getString(R.string.popup_menitem_delete), 19, null, null));
      menuItems.add(new ListItem(this.getString(R.string.popup_menitem_rename), 20, null, null));
    }
    menuItems.add(new ListItem(this.getString(R.string.popup_menitem_detail), 21, null, null));
    if (itemFile.isFile()) {
      menuItems.add(new ListItem(this.getString(R.string.popup_menitem_openas), 22, null, null));
      menuItems.add(new ListItem(this.getString(R.string.popup_menitem_sendto), 23, null, null));
      menuItems.add(new ListItem(this.getString(R.string.popup_menitem_sendto_all), 80, null, null));
      menuItems.add(new ListItem(this.getString(R.string.popup_menitem_openfilepos), 27, null, null));
    }

    this.contextMenu.setTitleText(itemFile.getName());

    // The icon is the default one for files, the folder icon for directories, and the unknown icon
    // for anything else.
    BitmapDrawable drawable = null;
    if (itemFile.isFile()) {
      drawable = this.adapter.iconSet.defaultIcon;
    }
    if (itemFile.isDirectory()) {
      drawable = this.adapter.iconSet.folderIcon;
    } else if (!itemFile.isFile()) {
      drawable = this.adapter.iconSet.unknownIcon;
    }
    this.contextMenu.setIcon(drawable);

    if (itemFile.isFile()) {
      this.contextMenu.setFile(item.file);
    }

    // A finishing activity skips showing the menu; failures from show are logged.
    if (this.isFinishing()) return;
    this.contextMenu.setTitleVisible(true);
    this.contextMenu.updateItems(menuItems);
    this.contextMenu.setTag(item);
    this.contextMenu.scrollToTop();
    try {
      this.contextMenu.show();
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  /**
   * Builds a bullet list of the folder, the subfolder flag, the type, the match mode with its
   * query, and the size range. It shows the list after cancelling pending Croutons. Type -1 adds
   * no type line. A range with only minSize set prints the formatted minimum followed by " ~ ".
   */
  private void showSearchSummary() {
    try {
      StringBuilder msgBuf = new StringBuilder();
      msgBuf.append(
          "\u00b7 " + this.getString(R.string.search_folder) + " " +
              this.searchParams.folder.getAbsolutePath()
      );
      if (this.searchParams.includeSubfolders) {
        msgBuf.append("\n");
        msgBuf.append("(" + this.getString(R.string.search_include_sub_folder) + ")");
      }
      msgBuf.append("\n");
      switch (this.searchParams.fileType) {
        /* text */
        case 0:
          msgBuf.append("\u00b7 " + this.getString(R.string.search_search_type));
          msgBuf.append(this.getString(R.string.search_type_text));
          msgBuf.append("\n");
          break;
        case 1:
          msgBuf.append("\u00b7 " + this.getString(R.string.search_search_type));
          msgBuf.append(this.getString(R.string.search_type_image));
          msgBuf.append("\n");
          break;
        case 2:
          msgBuf.append("\u00b7 " + this.getString(R.string.search_search_type));
          msgBuf.append(this.getString(R.string.search_type_music));
          msgBuf.append("\n");
          break;
        case 3:
          msgBuf.append("\u00b7 " + this.getString(R.string.search_search_type));
          msgBuf.append(this.getString(R.string.search_type_video));
          msgBuf.append("\n");
          break;
      }
      switch (this.searchParams.kind) {
        case BEGIN:
          msgBuf.append(
              "\u00b7 " + this.getString(R.string.search_begin_with) + " " + this.searchParams.name
          );
          break;
        case CONTAINS:
          msgBuf.append(
              "\u00b7 " + this.getString(R.string.search_contains_with) + " " +
                  this.searchParams.name
          );
          break;
        case END:
          msgBuf.append(
              "\u00b7 " + this.getString(R.string.search_end_with) + " " + this.searchParams.name
          );
          break;
      }
      if (this.searchParams.minSize > 0 || this.searchParams.maxSize > 0) {
        StringBuilder sizeBuf = new StringBuilder();
        sizeBuf.append(this.getString(R.string.file_size) + ": ");
        if (this.searchParams.minSize > 0) {
          sizeBuf.append(android.text.format.Formatter.formatFileSize(
              this, this.searchParams.minSize
          ));
        }
        sizeBuf.append(" ~ ");
        if (this.searchParams.maxSize > 0) {
          sizeBuf.append(android.text.format.Formatter.formatFileSize(
              this, this.searchParams.maxSize
          ));
        }
        msgBuf.append("\n");
        msgBuf.append("\u00b7 " + sizeBuf.toString());
      }
      Crouton.cancelAllCroutons();
      InfoDialogUtil.INSTANCE.show(this, msgBuf.toString());
    } catch (Exception ex) {
      AppLog.logThrowable(ex);
    }
  }

  /**
   * Stops any previous exe task before starting a new one. With a non-null result, success leads
   * to the open-folder prompt for the returned file and failure to the system chooser. A null
   * result does nothing.
   */
  private void executeExeFile(ImageInfo item) {
    if (this.exeTask != null) this.exeTask.stopTask();
    this.exeTask = new ExeFileExecuteTask(
        item, new ExeFileExecuteTask.ExecuteListener() {
      @Override
      public void showProgress() {
      }

      @Override
      public void onResult(boolean success, Object result) {
        if (result != null) {
          ImageInfo imageInfo = (ImageInfo) result;
          try {
            if (success) SearchActivity.this.openFolderConfirm(imageInfo.file);
            else FileIntentUtils.openWithChooser(SearchActivity.this, imageInfo.file, false);
          } catch (Exception ex) {
            AppLog.logThrowable(ex);
          }
        }
      }

      @Override
      public void hideProgress() {
      }
    }
    );
    this.exeTask.startTask(new Void[] {null});
  }

  /**
   * Starts a FastLocalFileSearchTask with searchParams.fileType and the given params, and shows
   * the progress bar.
   */
  private void startFastSearch(FolderItem params) {
    try {
      this.emptyView.setVisibility(View.GONE);
      this.searchProgress.setVisibility(View.VISIBLE);
      this.searchTask = new FastLocalFileSearchTask(
          this.searchParams.fileType, params, new SearchListener() {
        @Override
        public void onProgress(int numFound) {
          if (SearchActivity.this.isFinishing()) return;
          // Any count still queued is dropped, so only the newest count shows.
          SearchActivity.this.uiHandler.removeMessages(12);
          Message message = SearchActivity.this.uiHandler.obtainMessage(12, numFound, 0);
          SearchActivity.this.uiHandler.sendMessage(message);
        }

        @Override
        public void onItemFound(int total, FolderItem dir) {
          SearchCallbacks.notifyItemFound(this, total, dir);
        }

        @Override
        public void onBatchReady(ArrayList newItems) {
          if (SearchActivity.this.isFinishing()) return;
          // pendingResults is replaced with the whole batch; message 11 then copies it into
          // results, and the task is stopped.
          SearchActivity.this.pendingResults.clear();
          SearchActivity.this.pendingResults.addAll(newItems);
          Message message = SearchActivity.this.uiHandler.obtainMessage(11);
          Bundle data = new Bundle();
          data.putInt("Search_Result", 0);
          message.setData(data);
          SearchActivity.this.uiHandler.sendMessage(message);
          SearchActivity.this.stopSearchTask();
          if (newItems.size() > 0) SearchActivity.this.emptyView.setVisibility(View.GONE);
          else SearchActivity.this.emptyView.setVisibility(View.VISIBLE);
        }
      }
      );

      this.searchTask.startTask(new Void[] {null});
    } catch (Exception ex) {
      AppLog.logThrowable(ex);
    }
  }

  private void stopExeTask() {
    if (this.exeTask != null) {
      this.exeTask.stopTask();
      this.exeTask = null;
    }
  }

  private void showMultiSelectMenu() {
    this.setupContextMenu();
    ArrayList menuItems = new ArrayList();
    menuItems.add(new ListItem(this.getString(R.string.popup_menitem_copy), 48, null, null));
    menuItems.add(new ListItem(this.getString(R.string.popup_menitem_move), 49, null, null));
    if (this.allSelected) {
      menuItems.add(new ListItem(this.getString(R.string.popup_menitem_deselectall), 52, null, null));
    } else {
      menuItems.add(new ListItem(this.getString(R.string.popup_menitem_selectall), 52, null, null));
    }
    menuItems.add(new ListItem(this.getString(R.string.popup_menitem_delete), 51, null, null));

    this.contextMenu.setTitleVisible(false);
    this.contextMenu.updateItems(menuItems);
    this.contextMenu.setTag(null);
    this.contextMenu.scrollToTop();
    this.contextMenu.show();
  }

  /**
   * Hides the progress bar and asks the current task, if any, to stop; the field keeps its
   * reference.
   */
  private void stopSearchTask() {
    this.searchProgress.setVisibility(View.INVISIBLE);
    if (this.searchTask != null) {
      this.searchTask.stopTask();
    }
  }

  /**
   * In multi-select, the parent ScrollMain title shows selected over total before the app name,
   * e.g. "(3/10) " plus the name. With no rows, or outside multi-select, the title is just the app
   * name. Nothing changes when no ScrollMain hosts this activity.
   */
  private void updateTitle() {
    int totalCount = 0;
    int selectedCount = 0;
    String title_text = "";
    if (this.multiSelect) {
      if (this.adapter != null) {
        for (ImageInfo imageInfo : (Vector<ImageInfo>) this.results) {
          if (imageInfo.checked) ++selectedCount;
          ++totalCount;
        }
      }

      if (totalCount > 0) {
        title_text = "(" + selectedCount + "/" + totalCount + ") " + this.getString(R.string.app_name);
      } else {
        title_text = this.getString(R.string.app_name);
      }
    } else {
      title_text = this.getString(R.string.app_name);
    }
    Activity parent = this.getScrollMain();
    if (parent != null) {
      parent.setTitle(title_text);
    }
  }

  /**
   * Clears bold text and selected state on all three tabs, then marks the clicked tab. It shows
   * that tab's page, saving the index, and moves the tab indicator. Switching to the file tab
   * pauses the text page.
   */
  private void selectTab(int clickedTabId) {
    this.fileSearchLabel.setTypeface(null, 0);
    this.textSearchLabel.setTypeface(null, 0);
    this.mediaSearchLabel.setTypeface(null, 0);
    this.fileSearchTab.setSelected(false);
    this.textSearchTab.setSelected(false);
    this.mediaSearchTab.setSelected(false);
    if (clickedTabId == R.id.fileSearchSelButton) {
      this.fileSearchTab.setSelected(true);
      if (this.textPage != null) this.textPage.onPause();
      this.showTab(0, true);
      this.fileSearchLabel.setTypeface(null, Typeface.BOLD);
      this.tabSelector.setSelectedIndex(0);
    } else if (clickedTabId == R.id.mediaSearchSelButton) {
      this.mediaSearchTab.setSelected(true);
      this.showTab(1, true);
      this.mediaSearchLabel.setTypeface(null, Typeface.BOLD);
      this.tabSelector.setSelectedIndex(1);
    } else if (clickedTabId == R.id.textSearchSelButton) {
      this.textSearchTab.setSelected(true);
      this.showTab(2, true);
      this.textSearchLabel.setTypeface(null, Typeface.BOLD);
      this.tabSelector.setSelectedIndex(2);
    }
  }

  /**
   * Replaces the menu with the four open-as codes 64 to 67, keeping the item as the tag.
   */
  private void showOpenAsMenu(ImageInfo item) {
    this.setupContextMenu();
    ArrayList menuItems = new ArrayList();
    menuItems.add(new ListItem(this.getString(R.string.popup_menitem_text), 64, null, null));
    menuItems.add(new ListItem(this.getString(R.string.popup_menitem_image), 65, null, null));
    menuItems.add(new ListItem(this.getString(R.string.popup_menitem_audio), 66, null, null));
    menuItems.add(new ListItem(this.getString(R.string.popup_menitem_video), 67, null, null));
    this.contextMenu.setTitleVisible(false);
    this.contextMenu.updateItems(menuItems);
    this.contextMenu.setTag(item);
    this.contextMenu.scrollToTop();
    this.contextMenu.show();
  }

  /**
   * Page 0 brings back the result toolbar buttons when there are rows. Pages 1 and 2 create their
   * panel the first time they are shown. With saveState, the index is stored under lastTabKey.
   */
  private void showTab(int index, boolean saveState) {
    switch (index) {
      case 0:
        if (this.results.size() > 0) {
          this.sortButton.setVisibility(View.VISIBLE);
          this.foundCountView.setVisibility(View.VISIBLE);
          if (this.multiSelect) this.popupMenuButton.setVisibility(View.VISIBLE);
          else this.popupMenuButton.setVisibility(View.GONE);
        }
        this.viewSwitcher.setDisplayedChild(0);
        this.searchEdit.requestFocus();
        break;
      case 1:
        this.viewSwitcher.setDisplayedChild(1);
        if (this.mediaPage == null) {
          this.mediaPage = new SearchMediaFilePage();
          this.mediaPage.attachToActivity(this);
        }
        this.mediaPage.refocusSearchField();
        break;
      case 2:
        this.sortButton.setVisibility(View.GONE);
        this.foundCountView.setVisibility(View.GONE);
        this.popupMenuButton.setVisibility(View.GONE);
        this.viewSwitcher.setDisplayedChild(2);
        if (this.textPage == null) {
          this.textPage = new SearchPanel();
          this.textPage.init(this);
        }
        this.textPage.onShow();
        break;
    }
    if (saveState) {
      AppPrefs.putIntPref(this, this.lastTabKey, index);
    }
  }

  /**
   * Stops image loads, drops each row's bitmap reference, empties results and redraws. When rows
   * were removed, message 12 with -1 blanks the count.
   */
  private void clearResults() {
    if (this.adapter != null) {
      this.adapter.pauseLoading();
    }
    try {
      this.listView.setWillNotDraw(true);
      int size = this.results.size();
      ImageInfo t = null;
      for (int i = 0; i < size; i++) {
        t = (ImageInfo) this.results.get(i);
        if (t == null) continue;
        if (t.bitmap != null) {
          t.bitmap = null;
        }
      }
      this.listView.setWillNotDraw(false);
      this.results.clear();
      this.adapter.notifyDataSetChanged();
      this.adapter.setNeedsRefresh(true);
      if (size > 0) {
        Message message = this.uiHandler.obtainMessage(12, -1, 0);
        this.uiHandler.sendMessage(message);
      }
    } catch (Exception ex) {
      AppLog.logThrowable(ex);
    }
  }

  /**
   * Works through the host's toolbar item 13 instead of changing state here; nothing happens
   * without a ScrollMain host.
   */
  public void exitMultiSelectMode() {
    this.sendTabMessage(13);
  }

  public void sendTabMessage(int menuItemId) {
    ScrollableTabActivity activity = this.getScrollMain();
    if (activity != null) activity.selectToolbarItem(menuItemId);
  }

  /**
   * Maps a search type to its spinner row: 0 (text) goes to 4, 1 to 3 map to themselves, and
   * anything else goes to 0.
   */
  public int typeToSpinnerPosition(int type) {
    int position = 0;
    switch (type) {
      case 0:
        position = 4;
        break;
      case 1:
        position = 1;
        break;
      case 2:
        position = 2;
        break;
      case 3:
        position = 3;
        break;
      default:
        position = 0;
        break;
    }
    return position;
  }

  /**
   * The reverse of typeToSpinnerPosition: position 0, or any position not listed, gives -1.
   */
  public int spinnerPositionToType(int position) {
    int type = -1;
    switch (position) {
      case 4:
        type = 0;
        break;
      case 1:
        type = 1;
        break;
      case 2:
        type = 2;
        break;
      case 3:
        type = 3;
        break;
    }
    return type;
  }

  /**
   * Walks up the parent activities to the first ScrollMain, or returns null when none hosts this
   * one.
   */
  public ScrollMain getScrollMain() {
    Activity parent = this.getParent();
    while (parent != null) {
      // walk up to the hosting ScrollMain activity
      if (parent instanceof ScrollMain) {
        return (ScrollMain) parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  public void hideKeyboard(EditText editText) {
    InputMethodManager manager = (InputMethodManager) this.getSystemService("input_method");
    manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
  }

  public boolean isMultiSelect() {
    return this.multiSelect;
  }

  /**
   * Collects the checked non-directory rows, plus the given item if it is a file that is not
   * already listed, and opens the share dialog. With nothing collected, a toast is shown instead.
   */
  public void sendFiles(ImageInfo item, Vector results, boolean sendAllKind) {
    ArrayList filePathList = new ArrayList();
    String title = "";
    if (sendAllKind) title = this.getString(R.string.popup_menitem_sendto_all);
    else title = this.getString(R.string.popup_menitem_sendto);
    StringBuilder msgBuf =
        new StringBuilder(this.getString(R.string.msg_sendall_selected_files) + "\n");
    if (results != null) {
      for (int i = 0; i < results.size(); ++i) {
        ImageInfo imageInfo = (ImageInfo) results.get(i);
        if (imageInfo.checked && !imageInfo.file.isDirectory()) {
          // The message lists at most 200 titles, and "...more..." is added once 200 or more files
          // are sent; 250 checked files list 200 names.
          if (filePathList.size() < 200) {
            msgBuf.append("\u00b7 " + imageInfo.title + "\n");
          }
          filePathList.add(imageInfo.path);
        }
      }
    }
    if (item != null && !item.file.isDirectory() && !filePathList.contains(item.path)) {
      msgBuf.append(item.title + "\n");
      filePathList.add(item.path);
    }
    if (filePathList.size() == 0) {
      Toasts.showToastDuration(this, this.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
      return;
    }
    if (filePathList.size() >= 200) {
      msgBuf.append("...more...\n");
    }

    ArrayList<File> files = new ArrayList<File>();
    for (int i = 0; i < filePathList.size(); ++i) {
      files.add(new File((String) filePathList.get(i)));
    }

    ShareAppDialog dlg = new ShareAppDialog(this, files, sendAllKind);
    dlg.showDialog(title, msgBuf.toString());
  }

  public void copyFiles(ImageInfo item, Vector results) {
    CopyMoveFacade.copySelectedFiles(this, item, results, true);
  }

  /**
   * Gathers the checked rows' paths together with their indices, in ascending order as
   * removeSelectedItems needs. It also adds the given item's path if it is new.
   * DeleteConfirmCallback receives the lists, and its result callbacks clear them when the job
   * ends.
   */
  public void deleteFiles(ImageInfo item, Vector results) {
    ArrayList filePathList = new ArrayList();
    ArrayList positionList = new ArrayList();

    if (results != null) {
      for (int i = 0; i < results.size(); ++i) {
        ImageInfo imageInfo = (ImageInfo) results.get(i);
        if (imageInfo.checked) {
          filePathList.add(imageInfo.path);
          positionList.add(i);
        }
      }
    }
    // The extra item is added by path only, so it has no entry in positionList.
    if (item != null && !filePathList.contains(item.path)) {
      filePathList.add(item.path);
    }
    if (filePathList.size() == 0) {
      Toasts.showToastDuration(this, this.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
      return;
    }

    DeleteConfirmDialog dlg =
        new DeleteConfirmDialog(
            this,
            new DeleteConfirmCallback(this, results, filePathList, positionList)
        );
    dlg.setFiles(filePathList);
    dlg.showConfirmDialog();
  }

  /**
   * Stops any previous detail task before starting a new one for this item.
   */
  public void showDetail(ImageInfo item) {
    if (this.detailTask != null) this.detailTask.stopTask();
    this.detailTask = new DetailFileTask(this, item);
    this.detailTask.startTask(new Void[] {null});
  }

  /**
   * On yes, switches the host to tab 10. If the current activity is then a FileBrowserActivity, it
   * opens the file's parent together with the file.
   */
  public void openFolderConfirm(final File file) {
    DialogHelper.showYesNoDialog(
        this, this.getString(R.string.explorer_confirm_open_folder),
        this.getString(R.string.explorer_confirm_open_folder_msg),
        new ResultCallback() {

          public void onAnswer(Boolean answer) {
            if (answer) {
              ActivityGroup activityGroup = SearchActivity.this.getScrollMain();
              if (activityGroup != null) {
                SearchActivity.this.sendTabMessage(10);
                Activity activity = activityGroup.getLocalActivityManager().getCurrentActivity();
                if (activity != null && activity instanceof FileBrowserActivity) {
                  ((FileBrowserActivity) activity)
                      .replaceFileAndRefresh(file.getParentFile(), file, false);
                }
              }
            }
          }

          @Override
          public void run(Object args) {
            this.onAnswer((Boolean) args);
          }
        }
    );
  }

  /**
   * Uses the same facade as copyFiles, with false in place of true.
   */
  public void moveFiles(ImageInfo item, Vector results) {
    CopyMoveFacade.copySelectedFiles(this, item, results, false);
  }

  /**
   * The warning lists the characters /:*?<>|. isFolder is true when parent is null or is not a
   * regular file.
   */
  public void renameFile(ImageInfo item, File parent) {
    String title = this.getString(R.string.title_rename);
    String message = this.getString(R.string.msg_enter_new_name);
    String warning = this.getString(R.string.msg_warning_new_name);
    warning = String.format(warning, "/:*?<>|");

    boolean isFolder = true;
    try {
      if (parent != null) isFolder = parent.isFile() ? false : true;
    } catch (Exception ex) {
      AppLog.logThrowable(ex);
    }

    RenameDialog dlg = new RenameDialog();
    dlg.showRename(
        this, title, message, item.title, warning, isFolder,
        new RenameCallback(this, parent, item)
    );
  }

  /**
   * Flips multi-select and shows a toast. Turning it off unchecks every row and resets
   * allSelected. The menu button and the title change only while page 0 is shown, and the media
   * page is told the new mode.
   */
  public boolean toggleMultiSelect() {
    int displayedChild;
    this.multiSelect = !this.multiSelect;
    if (this.multiSelect) {
      Toasts.showToastDuration(this, this.getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
      if (this.viewSwitcher.getDisplayedChild() == 0) {
        this.popupMenuButton.setVisibility(View.VISIBLE);
      }
    } else {
      Toasts.showToastDuration(this, this.getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
      if (this.viewSwitcher.getDisplayedChild() == 0) {
        this.popupMenuButton.setVisibility(View.GONE);
      }
      if (this.adapter != null) {
        for (ImageInfo imageInfo : (Vector<ImageInfo>) this.results) {
          imageInfo.checked = false;
        }
        this.adapter.notifyDataSetChanged();
      }
      this.allSelected = false;
    }
    if (this.viewSwitcher.getDisplayedChild() == 0) this.updateTitle();
    if (this.mediaPage != null) {
      displayedChild = this.viewSwitcher.getDisplayedChild();
      this.mediaPage.setSelectionMode(displayedChild, this.multiSelect);
    }
    return this.multiSelect;
  }

  /**
   * Dispatches on the file-type code. Exact codes are tested before the groups they overlap: 0x61
   * reaches the text branch before the 0x6x office branch. Anything unmatched opens in a chooser,
   * unless openWithText is on and the extension is a code file, in which case it goes through the
   * encoding check.
   */
  public void openFile(ImageInfo item, File file, FileSorter comparator) {
    KeyboardUtils.hideKeyboard(this);
    int fileTypeCode = item.fileType;
    if (fileTypeCode == 0x20) {
      FileIntentUtils.openFlashFile(this, file, true);
    } else if ((fileTypeCode & 0xf0) == 0x10) {
      FileIntentUtils.openImageWithTransition(this, file, comparator, true, null);
    } else if ((fileTypeCode & 0xf0) == 0x30) {
      FileIntentUtils.openAudioFile(this, file, true);
    } else if ((fileTypeCode & 0xf0) == 0x40) {
      FileIntentUtils.openVideo(this, file, true);
    } else if ((fileTypeCode & 0xf0) == 0x50) {
      openFolderConfirm(file);
    } else if (fileTypeCode == 0x60 || fileTypeCode == 0x61) {
      FileIntentUtils.openTextFile(this, file, true);
    } else if ((fileTypeCode & 0xf0) == 0x60) {
      FileIntentUtils.openOfficeFile(this, file, fileTypeCode, true);
    } else if (fileTypeCode == 0x21) {
      FileIntentUtils.openPdf(this, file, true);
    } else if (fileTypeCode == 0x23) {
      FileIntentUtils.openApkInstaller(this, file, false);
    } else if (fileTypeCode == 0x24) {
      FileIntentUtils.openApkInstaller(this, file, false);
    } else if (fileTypeCode == 0x90) {
      // exe file
      this.executeExeFile(item);
      return;
    } else if (!ViewerSettings.getInstance().openWithText || !FileIntentUtils.isCodeFile(FileUtils2.getFileExtension(file))) {
      FileIntentUtils.openWithChooser(this, file, true);
    } else {
      this.openWithEncodingCheck(file);
    }
  }

  /**
   * Switches the host to tab 10 and navigates the browser activity to dir.
   */
  public void openDirInBrowser(File dir) {
    KeyboardUtils.hideKeyboard(this);
    ActivityGroup activityGroup = this.getScrollMain();
    if (activityGroup != null) {
      this.sendTabMessage(10);
      Activity activity = activityGroup.getLocalActivityManager().getCurrentActivity();
      if (activity != null && activity instanceof FileBrowserActivity) {
        ((FileBrowserActivity) activity).navigateToFolder(dir, false);
      }
    }
  }

  /**
   * Like openDirInBrowser, but passes both parent and file to replaceFileAndRefresh.
   */
  public void showInBrowser(File parent, File file) {
    ActivityGroup activityGroup = this.getScrollMain();
    if (activityGroup != null) {
      this.sendTabMessage(10);
      Activity activity = activityGroup.getLocalActivityManager().getCurrentActivity();
      if (activity != null && activity instanceof FileBrowserActivity) {
        ((FileBrowserActivity) activity).replaceFileAndRefresh(parent, file, false);
      }
    }
  }

  /**
   * Builds the sorter for menu ids 32 to 35. The flags are passed in date, size, name order; 32
   * also passes the type flag, and 35 forces the date flag on. Any other id returns null, which
   * the sort handler treats as no sort.
   */
  public SortFactory createSorter(
      int menu_id, boolean orderByName, boolean orderByDate, boolean orderBySize,
      boolean orderByType
  ) {
    SortFactory worker = null;
    switch (menu_id) {
      case 32:
        worker = SortFactory.build(32, orderByDate, orderBySize, orderByName, orderByType);
        break;
      case 33:
        worker = SortFactory.create(33, orderByDate, orderBySize, orderByName);
        break;
      case 34:
        worker = SortFactory.create(34, orderByDate, orderBySize, orderByName);
        break;
      case 35:
        worker = SortFactory.create(35, true, orderBySize, orderByName);
        break;
    }
    return worker;
  }

  /**
   * Detects the text encoding in a task and opens the file with it. An empty result, or a
   * finishing activity, opens nothing.
   */
  public void openWithEncodingCheck(final File file) {
    this.encodingTask =
        new EncodingCheckerTask(
            this,
            file,
            new ResultCallback() {

              public void onEncodingChecked(String encoding) {
                if (SearchActivity.this.isFinishing()) {
                  return;
                }
                if (StringUtils.isNotEmpty(encoding)) {
                  FileIntentUtils.openTextFile(SearchActivity.this, file, encoding, true);
                }
              }

              @Override
              public void run(Object args) {
                this.onEncodingChecked((String) args);
              }
            }
        );
    this.encodingTask.startCheck();
  }

  /**
   * Back first leaves multi-select, then lets the media page handle it, and after that needs two
   * presses in under 2000 ms to close. For example, presses at 0 ms and 1500 ms close the screen,
   * but at 0 and 2500 ms the second press only shows the toast again.
   */
  @Override
  public void onBackPressed() {
    if (this.multiSelect) {
      this.sendTabMessage(13);
      return;
    }
    if (this.mediaPage != null && this.mediaPage.handleBack()) {
      return;
    }
    // A first press made 2000 ms or more ago is forgotten.
    if (!this.backPressed || this.lastBackPressTime + 2000L <= System.currentTimeMillis()) {
      this.backPressed = false;
    }
    if (this.backPressed) {
      try {
        super.onBackPressed();
      } catch (Exception e) {
        AppLog.logThrowable(e);
        // If the default back handling throws, the activity is finished directly.
        this.finish();
      }
    } else {
      this.backPressed = true;
      Toasts.showResToastDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
      this.lastBackPressTime = System.currentTimeMillis();
    }
  }

  /**
   * One click handler for the settings button, the three tabs, and the sort, menu and cancel
   * buttons. Clicking a tab leaves multi-select first.
   */
  @Override
  public void onClick(View v) {
    if (this.settingButton == v) {
      this.showSearchSettings();
    } else if (this.fileSearchTab == v) {
      if (this.multiSelect) this.sendTabMessage(13);
      this.selectTab(this.fileSearchTab.getId());
    } else if (this.mediaSearchTab == v) {
      if (this.multiSelect) this.sendTabMessage(13);
      this.selectTab(this.mediaSearchTab.getId());
    } else if (this.textSearchTab == v) {
      if (this.multiSelect) this.sendTabMessage(13);
      this.selectTab(this.textSearchTab.getId());
    } else if (this.sortButton == v) {
      // Sorting is offered only when there are rows.
      if (this.results.size() == 0) return;
      String sortTitle = this.getString(R.string.sort_type);
      String summary = "";
      String[] sortItems =
          new String[] {
              this.getString(R.string.popup_menitem_sort_default),
              this.getString(R.string.popup_menitem_sort_name),
              this.getString(R.string.popup_menitem_sort_date),
              this.getString(R.string.popup_menitem_sort_size),
              this.getString(R.string.popup_menitem_sort_type)
          };
      // The default and type entries are shown disabled.
      boolean[] enabledItems = new boolean[] {false, true, true, true, false};
      DialogHelper.showSortDialogSimple(
          this, sortTitle, summary, this.sortMode, sortItems, enabledItems,
          this.sortFlagDate, this.sortFlagSize, this.sortFlagName, this.sortFlagType,
          new ResultCallback() {

            public void onSortSelected(Integer[] position) {
              // Expects five values: the sort mode, then the name, date, size and type flags as 1
              // or 0.
              if (position == null || position.length != 5) {
                return;
              }
              if (SearchActivity.this.results.size() == 0) {
                return;
              }
              int new_sortMode = position[0].intValue();
              boolean new_SortFlagName = position[1].intValue() == 1;
              boolean new_SortFlagSize = position[3].intValue() == 1;
              boolean new_SortFlagType = position[4].intValue() == 1;
              boolean new_SortFlagDate = position[2].intValue() == 1;
              synchronized (this) {
                SearchActivity.this.sortMode = new_sortMode;
                SearchActivity.this.sortFlagName = new_SortFlagName;
                SearchActivity.this.sortFlagDate = new_SortFlagDate;
                SearchActivity.this.sortFlagSize = new_SortFlagSize;
                SearchActivity.this.sortFlagType = new_SortFlagType;
                SearchActivity.this.sorter =
                    SearchActivity.this.createSorter(
                        SearchActivity.this.sortMode, SearchActivity.this.sortFlagName,
                        SearchActivity.this.sortFlagDate, SearchActivity.this.sortFlagSize,
                        SearchActivity.this.sortFlagType
                    );
                // comparator is kept for openFile, which passes it to the image viewer.
                SearchActivity.this.comparator =
                    FileSorter.createSorterWithOptions(
                        SearchActivity.this.sortMode, SearchActivity.this.sortFlagDate, false,
                        SearchActivity.this.sortFlagName, SearchActivity.this.sortFlagType
                    );
                // Rows are sorted in place, then redrawn.
                if (SearchActivity.this.sorter != null) {
                  SearchActivity.this.sorter.sort(SearchActivity.this.results);
                  SearchActivity.this.adapter.notifyDataSetChanged();
                }
              }
            }

            @Override
            public void run(Object args) {
              this.onSortSelected((Integer[]) args);
            }
          }
      );
    } else if (this.popupMenuButton == v) {
      this.showMultiSelectMenu();
    } else if (this.searchCancelButton == v) {
      // Cancel stops the task and clears the query, count and rows. Clearing the text also runs
      // the text watcher, which schedules nothing for an empty query.
      this.stopSearchTask();
      this.searchEdit.setText("");
      this.foundCountView.setText("");
      this.sortButton.setVisibility(View.GONE);
      this.clearResults();
    }
    // Tab clicks request the notification permission, except the programmatic click made in
    // onCreate.
    if (this.fileSearchTab == v || this.mediaSearchTab == v || this.textSearchTab == v) {
      if (!skipNextClick) NotificationPermission.requestNotificationPermission(this);
      else skipNextClick = false;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    FileIntentUtils.applyLanguage(this);
    if (this.mediaPage != null) this.mediaPage.onConfigurationChanged(newConfig);
  }

  /**
   * Applies the theme and picks the light or dark layout. It then finds the views, attaches the
   * listeners, and builds the list, image options and searchParams before any search can start.
   * Finally it sets the sort defaults, creates the handler, and opens the media tab through a
   * programmatic click.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ViewerSettings viewerSettings = ViewerSettings.getInstance();
    // The theme must be set before super.onCreate and setContentView. appTheme 0 keeps the
    // default theme.
    switch (viewerSettings.appTheme) {
      case 0:
        break;
      case 1:
        this.setTheme(R.style.AppCompat_NoActionBar_Black900);
        break;
      case 2:
      case 3:
        this.setTheme(R.style.AppCompat_NoActionBar_White);
        break;
    }
    super.onCreate(savedInstanceState);
    lightTheme = ThemeUtils.isLightTheme(this);
    if (lightTheme) {
      this.setContentView(R.layout.search_list_light);
    } else {
      this.setContentView(R.layout.search_list);
    }
    this.inflater = (LayoutInflater) this.getSystemService("layout_inflater");
    this.typeNames =
        new String[] {
            this.getString(R.string.search_type_manual),
            this.getString(R.string.search_type_image) + " (jpg, bmp, gif, png)",
            this.getString(R.string.search_type_music) + " (mp3)",
            this.getString(R.string.search_type_video) + " (mp4, avi, wmv ..)",
            this.getString(R.string.search_type_text) + " (text)"
        };
    this.toolbar = (Toolbar) findViewById(R.id.toolBar);
    this.setSupportActionBar(toolbar);
    this.initGalaxyMenu();
    this.viewSwitcher = (ViewFlipper) findViewById(R.id.viewSwitcher);
    this.emptyView = (View) findViewById(R.id.emptyView);
    this.searchProgress = (ProgressBar) findViewById(R.id.searchPb);
    this.searchProgress.setVisibility(View.INVISIBLE);
    this.searchCancelButton = (ImageView) findViewById(R.id.searchCancelIv);
    this.searchCancelButton.setOnClickListener(this);
    this.searchEdit = (EditText) findViewById(R.id.searchEd);
    // Each edit cancels the pending search and the running task. A query of 2 or more characters
    // after trimming schedules message 100 after 750 ms. For example, typing "ab" then "abc"
    // within 750 ms starts only the "abc" search. The untrimmed text is what gets searched.
    this.searchEdit.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void afterTextChanged(Editable s) {
            String str = s.toString();
            SearchActivity.this.uiHandler.removeMessages(100);
            SearchActivity.this.stopSearchTask();
            if (str.trim().length() >= 2) {
              SearchActivity.this.searchParams.name = str;
              SearchActivity.this.uiHandler.sendMessageDelayed(
                  SearchActivity.this.uiHandler.obtainMessage(
                      100, SearchActivity.this.searchParams
                  ),
                  750L
              );
            }
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}
        }
    );
    this.searchEdit.requestFocus();
    this.settingButton = (Button) findViewById(R.id.settingBtn);
    this.settingButton.setOnClickListener(this);
    this.sortButton = (ImageView) findViewById(R.id.searchSortIv);
    this.sortButton.setOnClickListener(this);
    this.foundCountView = (TextView) findViewById(R.id.searchFoundCntTv);
    this.popupMenuButton = (ImageButton) findViewById(R.id.popupMenuBtn);

    this.tabSelector = (SearchTabSelectorLayout) findViewById(R.id.tabSelector);
    this.fileSearchTab = (ViewGroup) findViewById(R.id.fileSearchSelButton);
    this.textSearchTab = (ViewGroup) findViewById(R.id.textSearchSelButton);
    this.mediaSearchTab = (ViewGroup) findViewById(R.id.mediaSearchSelButton);
    this.fileSearchLabel = (TextView) findViewById(R.id.fileSearchSelTv);
    this.textSearchLabel = (TextView) findViewById(R.id.textSearchSelTv);
    this.mediaSearchLabel = (TextView) findViewById(R.id.mediaSearchSelTv);

    this.fileSearchTab.setSelected(true);
    this.fileSearchLabel.setText(R.string.file_search);
    this.fileSearchTab.setOnClickListener(this);
    this.textSearchTab.setOnClickListener(this);
    this.mediaSearchTab.setOnClickListener(this);
    this.popupMenuButton.setOnClickListener(this);
    this.setupListView();
    this.initImageOptions();
    this.loadSearchParams();

    this.multiSelect = false;
    this.allSelected = false;

    // The initial sort is mode 32 with the name and size flags, matching the arguments passed to
    // createSorter.
    this.sortMode = 32;
    this.sortFlagName = true;
    this.sortFlagDate = false;
    this.sortFlagSize = true;
    this.sortFlagType = false;
    this.sorter =
        this.createSorter(
            32, true, false, true, false
        );
    this.comparator =
        FileSorter.createSorterWithOptions(this.sortMode, this.sortFlagDate, false, this.sortFlagName, this.sortFlagType);
    this.uiHandler = new SearchMessageHandler(this);

    AppPrefs.getIntPrefOr(this, this.lastTabKey, 0);
    this.showExplainDialog();
    skipNextClick = true;
    // Opens page 1 through onClick, which also saves index 1 under lastTabKey.
    this.mediaSearchTab.performClick();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.file_search_menu, menu);

    return true;
  }

  /**
   * Stops image loads, the progress dialog and all tasks, then drops the rows and detaches the
   * adapter. Removing pending handler messages keeps a queued search or batch from reaching a
   * destroyed activity. The media page is detached last.
   */
  @Override
  protected void onDestroy() {
    if (this.adapter != null) {
      this.adapter.stopLoading();
    }
    this.dismissProgress();
    if (this.detailTask != null) {
      this.detailTask.stopTask();
      this.detailTask = null;
    }
    this.stopExeTask();
    this.stopSearchTask();
    int size = this.results.size();
    ImageInfo t = null;
    for (int i = 0; i < size; i++) {
      t = (ImageInfo) this.results.get(i);
      if (t == null) continue;
      if (t.bitmap != null) {
        t.bitmap = null;
      }
    }
    this.results.clear();
    if (this.adapter != null) {
      this.adapter.clear();
    }
    if (listView != null) {
      listView.setAdapter(null);
    }
    if (uiHandler != null) {
      uiHandler.removeCallbacksAndMessages(null);
    }
    if (this.mediaPage != null) {
      this.mediaPage.detachActivity();
      this.mediaPage = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Any key other than back cancels a pending first back press.
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      this.backPressed = false;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.info:
        FileIntentUtils.showAppInfo(this);
        return true;
      case R.id.update:
        FileIntentUtils.openFlashMarket(this);
        return true;
      // After confirmation, clear-history empties the page 0 rows or the media page's results. On
      // the text page it does nothing but still returns true.
      case R.id.deleteall:
        if (this.viewSwitcher.getDisplayedChild() == 0 ||
            this.viewSwitcher.getDisplayedChild() == 1) {
          AlertDialog.Builder ab =
              new RoundCornerAlertDialogBuilder(this)
                  .setTitle(this.getString(R.string.notice_caption))
                  .setMessage(this.getString(R.string.msg_clear_history))
                  .setPositiveButton(
                      this.getString(R.string.ok_btn),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int sumthin) {
                          dlg.dismiss();
                          switch (SearchActivity.this.viewSwitcher.getDisplayedChild()) {
                            case 0:
                              SearchActivity.this.clearResults();
                              break;
                            case 1:
                              if (SearchActivity.this.mediaPage != null) {
                                SearchActivity.this.mediaPage.clearResults();
                              }
                              break;
                          }
                        }
                      }
                  )
                  .setNegativeButton(
                      this.getString(R.string.cancel_btn),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int sumthin) {
                          dlg.dismiss();
                        }
                      }
                  );
          int iconRes = DialogHelper.getAlertIcon(0);
          if (ThemeUtils.isLightTheme(this)) iconRes = DialogHelper.getAlertIcon(2);
          ab.setIcon(iconRes);
          ab.show();
        }
        return true;
      case R.id.close:
        // Finishes this screen and exits the app through AppExitUtil.
        this.finish();
        AppExitUtil.exitApp(this);
        return true;
      default:
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Drops queued messages, including a scheduled search, then clears focus and hides the
    // keyboard.
    if (uiHandler != null) {
      uiHandler.removeCallbacksAndMessages(null);
    }
    if (this.searchEdit != null) {
      this.searchEdit.clearFocus();
      this.searchEdit.setSelected(false);
      if (this.searchEdit.getText() != null && this.searchEdit.getText().length() > 0)
        this.searchEdit.setSelection(0);
    }
    try {
      KeyboardUtils.hideKeyboard(this);
    } catch (Exception ex) {
      AppLog.logThrowable(ex);
    }
  }

  @Override
  protected void onResume() {
    // Leaves multi-select, applies the language again and refocuses the page shown. Pages 1 and 2
    // exist here because showTab creates them before they can be displayed.
    super.onResume();
    this.backPressed = false;
    if (this.multiSelect) this.sendTabMessage(13);
    FileIntentUtils.applyLanguage(this);
    int currentIndex = this.viewSwitcher.getDisplayedChild();
    switch (currentIndex) {
      case 0:
        this.searchEdit.requestFocus();
        break;
      case 1:
        this.mediaPage.refocusSearchField();
        break;
      case 2:
        this.textPage.onResume();
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }
}
