/*
 * Lets the user browse to a destination folder and then copies or moves there the files named in
 * the launching intent. onCreate reads the mode, the source folder and the names, builds
 * selectedPaths, binds the views and starts PrepareTask. If PrepareTask ends without a storage
 * error, it runs the setup chain: shortcuts, copy-type spinner, list, search and filter. That
 * chain picks browserRoot and opens the source folder. Every folder change goes through
 * openFolderWithParent, which cancels the pending filter search and the running FileListTask
 * before starting a new one; listTask.folder is then read as the current folder by row clicks, the
 * back key, folder creation and OK. OK stores the copy type and hands selectedPaths and the
 * current folder to a progress dialog, whose callback sets the result and finishes.
 */
package org.test.flashtest.browser.copy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import app.bitmapcache.ViewerSettings;
import callback.ResultCallback;
import app.dialog.DialogHelper;
import filechooser.FileCopyDialog;
import app.filebrowser.copymove.CachedImage;
import app.filelist.task.CachedFile;
import app.filelist.task.FileSorter;
import imageoptions.OptionsFactory;
import app.mount.StorageHelper;
import app.otg.OtgFileUtils;
import app.otg.SafFile;
import app.settings.AppPrefs;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import note.StringTokenizer2;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerSpinner;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.IconSet;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Lets the user pick a target folder and copies or moves the selected files into it.
 */
public class FileCopyMoveActivity extends MyActivity implements View.OnClickListener {

    //////////////////////////////////////////////////////
    //copy type spinner
    private RoundCornerSpinner copyTypeSpinner;
    /**
     * Filled from the copytype_for_exist array; its selected position becomes the saved copy type
     * when OK is pressed.
     */
    private CopyTypeAdapter copyTypeAdapter;

    //////////////////////////////////////////////////////
    //short cut spinner
    private Spinner shortCutSpinner;
    /**
     * Storage shortcuts shown in shortCutSpinner. FileListTask keeps the last entry in step with
     * the open folder by replacing a trailing NORMAL_FOLDER entry.
     */
    private ShortCutAdapter shortCutAdapter;

    //////////////////////////////////////////////////////
    //folder search
    private FolderSearchAutoCompleteTextView folderSearchEdit;
    /**
     * Suggestion adapter for folderSearchEdit, which searches the primary external storage
     * directory and, when it is a readable directory, extSdCardDir.
     */
    private FolderSearchAutoCompleteAdapter folderSearchAdapter;

    //////////////////////////////////////////////////////
    //image loader
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Memory-cached, EXIF-aware options used for image rows and APK rows.
     */
    private DisplayImageOptions defaultDisplayOptions;
    /**
     * Movie rows load a thumbnail only when this is non-null; otherwise they keep the plain movie
     * icon.
     */
    private DisplayImageOptions videoDisplayOptions;
    /**
     * Built by createAudioOptions and used only for audio rows.
     */
    private DisplayImageOptions imageDisplayOptions;
    /**
     * No-op listener passed with image, audio and movie loads; APK loads pass null instead.
     */
    private final com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener();

    /**
     * Set in onCreate from DeviceUtil. It chooses the light layout, icon mode 2 instead of 0, and
     * dark text in the spinners.
     */
    private boolean lightTheme = false;

    /**
     * Set to the filter-cancel icon, which is shown while the filter row is open, so a second
     * press on filterIcon reads as closing the filter.
     */
    private int filterOnIconRes;
    private int filterOffIconRes;

    /**
     * Passed to fillFileItem for every row; read from ViewerSettings during setup.
     */
    private int nameDisplayMode;
    /**
     * Top of browsing. FileListTask adds no ".." row here and the back key does not go above it.
     * It is changed by shortcut, search and bookmark picks and by setup, and returned as
     * "browserroot" on success.
     */
    private File browserRoot;
    /**
     * When false, names starting with '.' are left out of listings.
     */
    private boolean showHiddenFiles;
    /**
     * First storage volume that is a directory and is not the primary external storage, or null if
     * there is none. It decides browserRoot for picked folders and is the second search root.
     */
    private File extSdCardDir;
    /**
     * From "extra_is_copy", defaulting to false, which means move.
     */
    private boolean isCopy;
    /**
     * Folder holding the selected files, wrapped in a SafFile when it can only be reached through
     * a DocumentFile.
     */
    private File sourceFolder;
    /**
     * Absolute paths as Strings; cleared once the progress dialog reports its result.
     */
    private ArrayList selectedPaths;
    /**
     * Applied only when a SafFile folder is listed through listFiles.
     */
    private HiddenFileFilter hiddenFileFilter;
    private IconSet fileIcons;
    /**
     * Orders the File array before rows are built, so row order is the sorter's order.
     */
    private FileSorter fileSorter;

    private ViewGroup copyInfoBar;
    private ViewGroup copyInfoLayout;

    private ImageView shortCutButton;
    private ViewGroup filterLayout;
    private ImageView folderSearchCancelIcon;
    private ProgressBar folderSearchProgressBar;
    private TextView copySourceFolderText;
    private ImageView createFolderIcon;
    private Button copyOkButton;
    private Button copyCancelButton;
    /**
     * Hidden in bindViews and shown only after PrepareTask finishes without a storage error.
     */
    private ViewGroup bookMarkButton;
    /**
     * Holds the breadcrumb row, which showAddressBar scrolls to its right end.
     */
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathContainerLayout;

    private ListView fileListView;
    /**
     * Shown when the folder has no rows besides "..".
     */
    private View emptyView;

    private FileListAdapter fileListAdapter;
    /**
     * Its folder field serves as the current folder for the whole screen. It is replaced as soon
     * as a new folder is requested, before that listing finishes, and is null until the first
     * open.
     */
    private FileListTask listTask;
    /**
     * The latest filter search. Clicking filterLayout steps through its matches, so it must stay
     * until the next filter change or folder change.
     */
    private FolderSearchTask folderSearchTask;
    private PrepareTask prepareTask;
    private TextView copyInfoText;
    private TextView copyTypeText;
    private ImageView copyMoreIcon;
    private ImageView filterIcon;
    /**
     * Its tag holds the last query acted on, so a repeated afterTextChanged with the same text
     * starts no new search.
     */
    private EditText filterEdit;

    //////////////////////////////////////////////////////
    //back key event policy
    private long lastBackPressTime;
    /**
     * Together with lastBackPressTime, requires two back presses within 2000 ms before the screen
     * closes.
     */
    private boolean backPressed;

    /**
     * Row views cached in the convertView tag so recycled rows skip findViewById.
     */
    class ViewHolder{
        ImageView icon;
        TextView name;
        TextView size;
        TextView info;
    }

    /**
     * Shows one CachedImage per row with its icon, thumbnail, count or size, and green
     * highlighting of the folder-name part that matches the filter keyword.
     */
    class FileListAdapter extends BaseAdapter {
        /**
         * CachedImage rows, replaced whole by replaceItems; FolderSearchTask copies this list, so
         * match indices refer to these positions.
         */
        private ArrayList items = new ArrayList();
        /**
         * Set whenever items or the filter change. getCount clears it and sends one more
         * notifyDataSetChanged.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);
        private LayoutInflater inflater;
        /**
         * Lowercased keyword from FolderSearchTask, or "". replaceItems sets it before any row
         * exists, so getView never reads it as null.
         */
        private String filterKeyword;

        public FileListAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Recycles the old rows before dropping them and resets the filter. addAll copies the
         * references, which matters because FileListTask clears its own entries list right after
         * this call.
         */
        public void replaceItems(ArrayList srcItems) {
            filterKeyword = "";
            for (CachedImage cachedImage : (ArrayList<CachedImage>) items) {
                cachedImage.recycle();
            }
            items.clear();
            items.addAll(srcItems);
            dirty.set(true);
            notifyDataSetChanged();
        }

        /**
         * Only redraws; the row list is unchanged, so positions found by FolderSearchTask stay
         * valid.
         */
        public void setFilter(String keyword){
            this.filterKeyword = keyword;
            dirty.set(true);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Rows are added and removed only through replaceItems; this check adds the extra
            // notify described on dirty.
            if(dirty.get()) {
                dirty.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, and both click handlers check for it.
            if(position >= 0 && position < items.size()) {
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
            ViewHolder holder;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.file_copy_move_list_item, parent, false);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.file_icon);
                holder.name = convertView.findViewById(R.id.file_name);
                holder.size = convertView.findViewById(R.id.file_size);
                holder.info = convertView.findViewById(R.id.file_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.icon.setTag(R.id.thumbImageUniversalLoader, position);
            CachedImage f = (CachedImage) getItem(position);
            if (f != null) {
                // Rows marked filled, such as "..", keep the fields they were built with.
                if (!f.filled) {
                    // Names, subtitles, titles and file types are filled lazily, only for rows
                    // that get drawn.
                    FileTypeDetector.fillFileItem(FileCopyMoveActivity.this, f, false, nameDisplayMode);
                }

                holder.info.setText(f.subtitle);

                SpannableStringBuilder fileNameBuilder = new SpannableStringBuilder(f.name);
                if (f.entryType == 2) {
                    // folder
                    holder.icon.setImageDrawable(fileIcons.folderIcon);
                    if(filterKeyword.length() >= 0){
                        // The keyword is already lowercase, so the match ignores case. For
                        // example, keyword "doc" in "MyDocs" gives index 2 and colors characters 2
                        // to 5, "Doc". With keyword "" the index is 0 and the span is empty, so
                        // nothing is colored.
                        int indexOf = f.name.toLowerCase().indexOf(filterKeyword);
                        if(indexOf>=0){
                            fileNameBuilder.setSpan(new ForegroundColorSpan(Color.GREEN), indexOf, indexOf+filterKeyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // For folders, childCount is shown as the child count ("12 Items"). A value of
                    // -1 leaves the size column blank.
                    if (f.childCount == -1) {
                        holder.size.setText("");
                    } else {
                        holder.size.setText(f.childCount+" Items");
                    }
                } else if (f.entryType == 1) {
                    // file
                    holder.size.setText(f.title);
                    // The upper four bits of fileType choose the image, audio or movie branch. 35 is
                    // compared whole, and 35 & 0xf0 is 32, so none of the masked tests above can
                    // catch it.
                    if ((f.fileType&0xf0) == 16) {
                        // The type icon shows until the loader puts the thumbnail in place.
                        holder.icon.setImageDrawable(fileIcons.imgIcon);
                        Uri uri = Uri.fromFile(f.file);
                        imageLoader.displayImage(uri.toString(), holder.icon, defaultDisplayOptions, imageLoadingListener);
                    } else if ((f.fileType&0xf0) == 48) {
                        holder.icon.setImageDrawable(fileIcons.audioIcon);
                        Uri uri = Uri.fromFile(f.file);
                        imageLoader.displayImage(uri.toString(), holder.icon, imageDisplayOptions, imageLoadingListener);
                    } else if ((f.fileType&0xf0) == 64) {
                        holder.icon.setImageDrawable(fileIcons.movieIcon);
                        if (videoDisplayOptions != null) {
                            Uri uri = Uri.fromFile(f.file);
                            imageLoader.displayImage(uri.toString(), holder.icon, videoDisplayOptions, imageLoadingListener);
                        }
                    } else if (f.fileType == 35) {
                        holder.icon.setImageDrawable(fileIcons.apkIcon);
                        // The APK row builds its URI from absolutePath rather than f.file and
                        // passes no listener.
                        imageLoader.displayImage(Uri.fromFile(new File(f.absolutePath)).toString(), holder.icon, defaultDisplayOptions, null);
                    } else {
                        // All other types take the icon that IconSet picks from fileType.
                        fileIcons.showIcon(holder.icon, f.fileType);
                    }
                } else {
                    // Rows that are neither file nor folder show the unknown icon.
                    holder.icon.setImageDrawable(fileIcons.unknownIcon);
                }
                holder.name.setText(fileNameBuilder);
            }

            return convertView;
        }
    }

    /**
     * Lists one folder off the UI thread into CachedImage rows, swaps them into the adapter, and
     * restores the scroll position. Every caller passes 0 for topPosition and topOffset, so each
     * folder opens at its top.
     */
    private class FileListTask extends CommonTask<Void, Void, Void> {
        protected File folder;
        private int topPosition = 0;
        private int topOffset = 0;
        private ArrayList entries = new ArrayList();
        /**
         * cancel(false) does not interrupt the worker, so this flag is checked before and after
         * each phase and in the delayed runnable.
         */
        private boolean cancelled;

        protected File rootFolder;

        public FileListTask(File aFolder, File rootFolder, int topPosition, int topOffset) {
            this.folder = aFolder;
            this.rootFolder = rootFolder;
            this.topPosition = topPosition;
            this.topOffset = topOffset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (cancelled) {
                return;
            }

            emptyView.setVisibility(View.GONE);
            if (folder.isDirectory() && folder.exists()) {
                showAddressBar(folder);

                int findIndex = -1;
                // Looks for a shortcut whose path is the same folder. Only the first match is
                // used.
                for(int k=0; k<shortCutAdapter.getCount(); k++){
                    ShortCutItem scItem = (ShortCutItem) shortCutAdapter.getItem(k);
                    if(FileTypeDetector.isSameFilePath(folder.getAbsolutePath(), scItem.path)){
                        findIndex = k;
                        break;
                    }
                }
                if(findIndex>=0){
                    // The tag is set before setSelection, so the selection listener sees the same
                    // position and does not open the folder again.
                    shortCutSpinner.setTag(findIndex); //store in tag
                    shortCutSpinner.setSelection(findIndex);
                } else {
                    // The adapter is never empty here, because setupShortCuts always adds primary
                    // storage and Root. For example, opening a folder named DCIM that no shortcut
                    // matches drops any trailing NORMAL_FOLDER entry and appends one named DCIM,
                    // then selects it.
                    ShortCutItem lastItem = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount()-1);
                    if (lastItem.storageType == ShortCutItem.StorageType.NORMAL_FOLDER) {
                        shortCutAdapter.getItems().remove(lastItem);
                    }
                    int iconRes = lightTheme ? 2 : 0;
                    lastItem = new ShortCutItem(ShortCutItem.StorageType.NORMAL_FOLDER, folder.getName(), folder.getAbsolutePath(), DialogHelper.getFolderIcon(iconRes), browserRoot);
                    shortCutAdapter.addItem(lastItem);

                    shortCutSpinner.setTag(shortCutAdapter.getCount()-1); //store in tag
                    shortCutSpinner.setSelection(shortCutAdapter.getCount()-1);
                }
            }
        }

        /**
         * Safe to call more than once; only the first call cancels.
         */
        public void stopTask(){
            if (!cancelled) {
                cancel(false);
                cancelled = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (cancelled) {
                return null;
            }

            // Row 0 is ".." whenever the folder is not browserRoot. Because of this, the
            // empty-view test in onPostExecute compares against 1 rather than 0 outside browserRoot.
            if(!FileTypeDetector.isSameFile(browserRoot, folder)){
                File parentFolder = folder.getParentFile();
                // The ".." row has entryType 2 so clicks treat it as a folder. It is marked filled so
                // getView never runs fillFileItem on it, and the name ".." stays as built.
                CachedImage ci = new CachedImage(parentFolder, 2, 0, true, "..");
                ci.filled = true;
                entries.add(ci);
            }

            if (folder.isDirectory() && folder.exists()) {
                ArrayList tempList = new ArrayList();
                // Names are listed first, and entries starting with '.' are skipped unless hidden
                // files are shown.
                String[] filenames = folder.list();
                File[] files = null;
                if(filenames!=null && filenames.length>0){
                    for (String name : filenames) {
                        if (!showHiddenFiles) {
                            if (name.length() > 0 && name.charAt(0) == '.')
                                continue;
                        }
                        tempList.add(new CachedFile(folder, name));
                    }
                    if (cancelled) {
                        return null;
                    }
                    // Returns early with at most the ".." row when every name was hidden.
                    if(tempList.size() == 0){
                        return null;
                    }
                    files = (File[]) tempList.toArray(new File[tempList.size()]);
                    tempList.clear();
                } else {
                    // a document tree folder cannot be listed by name
                    if (folder instanceof SafFile) {
                        if (showHiddenFiles) {
                            files = folder.listFiles();
                        } else {
                            files = folder.listFiles((FileFilter) hiddenFileFilter);
                        }
                    }
                    if(files==null || files.length==0){
                        return null;
                    }
                }
                // Sorting happens on the worker thread before the rows are built.
                fileSorter.sortFiles(files);
                for (File f : files) {
                    if (f instanceof CachedFile)
                        ((CachedFile) f).lowerName = null;
                    CachedImage ci = new CachedImage(f);
                    // entryType 1 marks files and 2 marks folders; anything else keeps what the
                    // constructor set and later draws the unknown icon.
                    if (f.isFile()) {
                        ci.entryType = 1;
                    } else if (f.isDirectory()) {
                        ci.entryType = 2;

                        // Child counts are read here on the worker thread; getView only shows the
                        // stored childCount.
                        FileTypeDetector.countChildren(FileCopyMoveActivity.this, ci);
                    }
                    entries.add(ci);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (cancelled) {
                entries.clear();
                return;
            }

            if(emptyView != null) {
                if(entries.size() > (FileTypeDetector.isSameFile(browserRoot, folder) ? 0 : 1)) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // The adapter copies the rows, so entries can be cleared here.
            fileListAdapter.replaceItems(entries);
            entries.clear();

            // The same position is applied now and again 100 ms later, after the list has had time
            // to lay out the new rows. The delayed call is skipped if the screen is finishing or
            // the task was cancelled.
            fileListView.setSelectionFromTop(topPosition >= 0 ? topPosition : 0, topOffset);
            fileListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing() || cancelled){
                        return;
                    }
                    fileListView.setSelectionFromTop(topPosition >= 0 ? topPosition : 0, topOffset);
                }
            }, 100);
        }
    }

    /**
     * Finds the views and wires clicks to onClick. The filter row, the filter field and the
     * bookmark button start hidden.
     */
    private void bindViews(){
        shortCutSpinner = findViewById(R.id.shortCutSpinner);
        shortCutButton = findViewById(R.id.shortCutBtn);

        folderSearchEdit = findViewById(R.id.folderSearchEd);
        folderSearchCancelIcon = findViewById(R.id.folderSearchCancelIv);
        folderSearchProgressBar = findViewById(R.id.folderSearchPb);

        copyTypeText = findViewById(R.id.copyTypeTv);
        copyTypeSpinner = findViewById(R.id.copyTypeSpinner);

        filterIcon = findViewById(R.id.filterIv);
        filterEdit = findViewById(R.id.filterEd);

        filterLayout = findViewById(R.id.filterMoveLayout);

        fileListView = findViewById(R.id.fileListView);

        copyInfoBar = findViewById(R.id.copyInfoBar);
        copyInfoLayout = findViewById(R.id.copyInfoLayout);

        copyInfoText = findViewById(R.id.copyInfoTv);
        copyMoreIcon = findViewById(R.id.copyMoreIv);
        copySourceFolderText = findViewById(R.id.copySourceFolderTv);
        createFolderIcon = findViewById(R.id.createFolderIv);

        copyOkButton = findViewById(R.id.copyOkBtn);
        copyCancelButton = findViewById(R.id.copyCancelBtn);
        bookMarkButton = findViewById(R.id.bookMarkBtn);

        pathScrollView = findViewById(R.id.pathHorzSv);
        pathContainerLayout = findViewById(R.id.pathContainerLayout);

        this.emptyView = findViewById(R.id.emptyView);

        folderSearchCancelIcon.setOnClickListener(this);
        filterIcon.setOnClickListener(this);
        filterEdit.setVisibility(View.GONE);

        filterLayout.setVisibility(View.GONE);
        filterLayout.setOnClickListener(this);

        copyInfoLayout.setOnClickListener(this);
        createFolderIcon.setOnClickListener(this);
        copyOkButton.setOnClickListener(this);
        copyCancelButton.setOnClickListener(this);
        bookMarkButton.setOnClickListener(this);

        shortCutButton.setOnClickListener(this);
        bookMarkButton.setVisibility(View.GONE);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // fades the text color to endValue and back to startValue
    private Object animateTextColor(final int startValue, final int endValue, final TextView txtView, final long duration) {
        // Fades the color from start to end and back over duration. For example, with 4000 ms the
        // end color peaks at about 2000 ms. It returns the running animator, or null if it could
        // not start. Updates stop applying once the screen is finishing.
        try {
            Integer startColor = startValue;
            // Three keyframes, start, end and start again, make the color return to where it
            // began.
            ValueAnimator va = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endValue, startColor);
            va.setDuration(duration);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (isFinishing()) {
                        return;
                    }
                    txtView.setTextColor((Integer) animation.getAnimatedValue());
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            va.start();
            return va;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return null;
        }
    }

    /**
     * The initial selection comes from copyType, the same field that pressing OK writes. It
     * must be a valid index into copytype_for_exist.
     */
    private void initCopyTypeSpinner(){
        String[] items = getResources().getStringArray(R.array.copytype_for_exist);
        ArrayList<String> itemArray = new ArrayList<String>(Arrays.asList(items));
        copyTypeAdapter = new CopyTypeAdapter(this);
        // The text color is set before the adapter is attached, so every view it inflates gets the
        // chosen color.
        copyTypeAdapter.setDarkText(lightTheme);
        copyTypeSpinner.setAdapter(copyTypeAdapter);
        copyTypeAdapter.setItems(itemArray);
        copyTypeSpinner.setSelection(ViewerSettings.getInstance().copyType);
    }

    /**
     * Sends each new filter text to onFilterChanged. When filter mode closes, the tag is cleared,
     * so the following setText("") still counts as a change and starts a search for "", which
     * clears the highlight.
     */
    private void setupFilterWatcher(){
        filterEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                Object oldTag = filterEdit.getTag();
                if(oldTag!=null && oldTag instanceof String){
                    String sOldTag = (String) oldTag;
                    if(query.equals(sOldTag)){
                        return;
                    }
                }
                filterEdit.setTag(query);
                onFilterChanged(query);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Handles row taps. Only folder rows react; file rows are ignored.
     */
    private void setupFileList(){
        fileListAdapter = new FileListAdapter();
        fileListView.setAdapter(fileListAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                CachedImage ci = (CachedImage) fileListAdapter.getItem(position);
                if(ci==null){
                    return;
                }

                if(ci.entryType != 2){
                    return;
                }

                File folder = null;
                if (listTask != null) {
                    folder = listTask.folder;
                }

                File nextFolder = null;
                // ".." goes to the parent of the current folder, and that folder is passed along
                // as the one being left.
                if ("..".equals(ci.name)) {
                    if (folder != null) {
                        nextFolder = folder.getParentFile();
                    }
                } else {
                    nextFolder = ci.file;
                    if (nextFolder == null) {
                        // Rows with no File fall back to their absolutePath.
                        nextFolder = new File(ci.absolutePath);
                    }
                }

                if (nextFolder != null) {
                    openFolderWithParent(nextFolder, folder);
                }
            }
        });
    }

    /**
     * Sets up the autocomplete search, which starts after 2 typed characters. Picking a result
     * sets browserRoot to extSdCardDir when the path starts with it, and to primary storage
     * otherwise. For example, with extSdCardDir /storage/sdcard1, picking /storage/sdcard1/Photos
     * gives browserRoot /storage/sdcard1.
     */
    private void setupFolderSearch(){
        ArrayList<File> searchFolders = new ArrayList<File>();
        searchFolders.add(Environment.getExternalStorageDirectory());
        if (extSdCardDir != null && extSdCardDir.isDirectory() && extSdCardDir.canRead()) {
            searchFolders.add(extSdCardDir);
        }

        folderSearchAdapter = new FolderSearchAutoCompleteAdapter(FileCopyMoveActivity.this, folderSearchEdit, R.layout.file_copy_folder_search_autocomplete_item);
        folderSearchEdit.setThreshold(2);
        folderSearchEdit.setAdapter(folderSearchAdapter);
        folderSearchEdit.setLoadingIndicator(folderSearchProgressBar);
        folderSearchEdit.setSearchFolders(searchFolders);
        folderSearchEdit.setDividerHide();
        folderSearchEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyboardUtils.hideKeyboardForView(FileCopyMoveActivity.this, folderSearchEdit);
                try {
                    browserRoot = Environment.getExternalStorageDirectory();

                    File folder = (File) parent.getItemAtPosition(position);
                    if (extSdCardDir != null && folder.getAbsolutePath().startsWith(extSdCardDir.getAbsolutePath())) {
                        browserRoot = new File(extSdCardDir.getAbsolutePath());
                    }
                    openFolder(folder);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * Builds the shortcut list in a fixed order: primary storage, at most one other volume, Root,
     * then USB drives. It also sets extSdCardDir, which setupFolderSearch reads later.
     */
    private void setupShortCuts(){
        int iconRes = lightTheme ? 2 : 0;
        shortCutAdapter = new ShortCutAdapter(this);
        shortCutAdapter.setDarkTheme(lightTheme);
        shortCutSpinner.setAdapter(shortCutAdapter);
        ArrayList<ShortCutItem> shortCutList = new ArrayList<ShortCutItem>();
        {
            File extStorage = Environment.getExternalStorageDirectory();
            ShortCutItem ssdStorage = new ShortCutItem(ShortCutItem.StorageType.INNER_STORAGE, extStorage.getName(), extStorage.getAbsolutePath(), DialogHelper.getPhoneIcon72(iconRes));
            shortCutList.add(ssdStorage);
        }
        if (ViewerSettings.storageVolumes.size() > 0) {
            // The loop stops at the first volume that is a directory and not the primary storage,
            // so later volumes get no shortcut.
            for (File aFolder : (Vector<File>) ViewerSettings.storageVolumes) {
                if (FileTypeDetector.isSameFile(aFolder, Environment.getExternalStorageDirectory()))
                    continue;
                if (aFolder.isDirectory()) {
                    ShortCutItem sdStorage = new ShortCutItem(ShortCutItem.StorageType.EXTERNAL_STORAGE, aFolder.getName(), aFolder.getAbsolutePath(), DialogHelper.getSdStorageIcon(iconRes));
                    shortCutList.add(sdStorage);
                    extSdCardDir = new File(aFolder.getAbsolutePath());
                    break;
                }
            }
        }
        File rootFolder = new File("/");
        ShortCutItem rootStorage = new ShortCutItem(ShortCutItem.StorageType.SYSTEM_ROOT, "Root", rootFolder.getAbsolutePath(), DialogHelper.getDataUsageIcon(iconRes));
        shortCutList.add(rootStorage);

        for (File usbFolder : (Vector<File>) ViewerSettings.usbDrives) {
            // From API 23 on, every USB drive is listed even if unreadable, because selecting it
            // opens it through a DocumentFile.
            if((usbFolder.isDirectory() && usbFolder.canRead()) || (Build.VERSION.SDK_INT>=23)) {
                ShortCutItem usbStorage = new ShortCutItem(ShortCutItem.StorageType.OTG_STORAGE, usbFolder.getName(), usbFolder.getAbsolutePath(), DialogHelper.getUsbIcon(iconRes));
                shortCutList.add(usbStorage);
            }
        }

        shortCutAdapter.setItems(shortCutList);
        shortCutList.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Until FileListTask stores a tag, every selection is ignored, including the
                // spinner's first callback. A selection equal to the stored position is also
                // ignored.
                Object oTag = shortCutSpinner.getTag();
                if(oTag != null && (oTag instanceof Integer)){
                    int oldPosition = (Integer) oTag;
                    if(oldPosition == position){
                        return;
                    }

                    ShortCutItem shortCutItem = (ShortCutItem) shortCutAdapter.getItem(position);
                    if(shortCutItem != null) {
                        // The four built-in types set browserRoot to their own path. Other
                        // entries, such as the NORMAL_FOLDER one, use item.file when it is set.
                        if (shortCutItem.storageType == ShortCutItem.StorageType.SYSTEM_ROOT
                                || shortCutItem.storageType == ShortCutItem.StorageType.INNER_STORAGE
                                || shortCutItem.storageType == ShortCutItem.StorageType.EXTERNAL_STORAGE
                                || shortCutItem.storageType == ShortCutItem.StorageType.OTG_STORAGE) {
                            if (shortCutItem.storageType == ShortCutItem.StorageType.INNER_STORAGE) {
                                Toasts.showResToastDuration(FileCopyMoveActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                            } else if (shortCutItem.storageType == ShortCutItem.StorageType.EXTERNAL_STORAGE) {
                                Toasts.showResToastDuration(FileCopyMoveActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                            }
                            browserRoot = new File(shortCutItem.path);
                        } else {
                            if (shortCutItem.file != null) {
                                browserRoot = shortCutItem.file;
                            }
                        }

                        if(shortCutItem.storageType == ShortCutItem.StorageType.OTG_STORAGE) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                // From API 23 an OTG entry is opened as a SafFile built from its
                                // DocumentFile. Nothing opens when getIntPref returns true or no
                                // document exists.
                                if(OtgFileUtils.getIntPref(FileCopyMoveActivity.this, shortCutItem.path)){
                                    return;
                                }
                                File aFile = new File(shortCutItem.path);
                                DocumentFile df = OtgFileUtils.getExistingDocument(FileCopyMoveActivity.this, aFile);
                                if (df == null){
                                    return;
                                }
                                openFolder(new SafFile(FileCopyMoveActivity.this, df.getUri(), true, aFile.getName()));
                                return;
                            }
                        }

                        openFolder(new File(shortCutItem.path));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    /**
     * Builds the icons and display options. The scroll listener pauses image loading during
     * scrolls and flings.
     */
    private void initImageLoader(){
        fileIcons = IconSet.create(this);

        defaultDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();
        videoDisplayOptions = OptionsFactory.createVideoOptions();
        imageDisplayOptions = OptionsFactory.createAudioOptions();

        fileListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

    /**
     * Setup run after PrepareTask. setupShortCuts must come first, because setupFolderSearch reads
     * extSdCardDir and the browserRoot search below walks the shortcut list. Sorter, hidden-file
     * settings and name mode must be set before openFolder, since FileListTask reads them.
     */
    private void initBackPressedDispatcher() {
        setupShortCuts();
        initCopyTypeSpinner();
        setupFileList();
        setupFolderSearch();

        setupFilterWatcher();

        fileSorter = FileSorter.createSorterWithAllOptions(32, true, true, true, false, false, false, false);
        hiddenFileFilter = new HiddenFileFilter();
        showHiddenFiles = ViewerSettings.getInstance().showHiddenFiles;
        nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;

        File foundMatchedItem = null;
        // Root is skipped, so browserRoot becomes the first shortcut whose path is a prefix of the
        // source folder, or "/" if none matches. For example, source /storage/emulated/0/Download
        // under a primary shortcut /storage/emulated/0 gives that shortcut's path.
        for (Object item : shortCutAdapter.getItems()) {
            ShortCutItem shortCutItem = (ShortCutItem) item;
            if (shortCutItem.storageType == ShortCutItem.StorageType.SYSTEM_ROOT) {
                continue;
            }
            if (sourceFolder.getAbsolutePath().startsWith(shortCutItem.path)) {
                foundMatchedItem = new File(shortCutItem.path);
                break;
            }
        }
        browserRoot = (foundMatchedItem != null) ? foundMatchedItem : new File("/");

        if(isCopy) {
            // Shows the copy or move label with the number of selected paths.
            copyInfoText.setText(getString(R.string.popup_menitem_copy)+" "+getString(R.string.total_cnt)+":"+selectedPaths.size());
            copyInfoBar.setTag(85);
        } else {
            copyInfoText.setText(getString(R.string.popup_menitem_move)+" "+getString(R.string.total_cnt)+":"+selectedPaths.size());
            copyInfoBar.setTag(86);
        }

        copySourceFolderText.setText(sourceFolder.getAbsolutePath());

        openFolder(sourceFolder);
    }

    /**
     * Setup waits for PrepareTask and is skipped if the screen began finishing meanwhile.
     */
    private void startPrepare(){
        prepareTask = new PrepareTask(new Runnable(){
            @Override
            public void run() {
                if(isFinishing()){
                    return;
                }
                initBackPressedDispatcher();
            }
        });
        prepareTask.startTask(new Void[]{null});
    }

    /**
     * Rebuilds the breadcrumb with one clickable item per non-empty path segment, each holding the
     * path up to that segment. Tapping an item opens that folder.
     */
    private void showAddressBar(File currentFolder) {
        pathContainerLayout.removeAllViews();
        String path = currentFolder.getAbsolutePath();

        ArrayList<File> items = new ArrayList<File>();
        if (path.length() > 0) {
            StringBuilder sb = new StringBuilder();
            StringTokenizer2 st = new StringTokenizer2(path, "/");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (StringUtils.isNotEmpty(token)) {
                    if (sb.length() > 0) {
                        items.add(new File(sb + "/" + token));
                    } else {
                        items.add(new File(token));
                    }
                }
                sb.append("/" + token);
            }
        }
        // For "/" there are no segments, so a single root item is added; its empty name makes the
        // label fall back to the path "/".
        if(items.size()==0){
            items.add(new File("/"));
        }

        LayoutInflater li = LayoutInflater.from(this);
        for (int k = 0; k < items.size(); k++) {
            File aFile = items.get(k);
            View v = li.inflate(R.layout.file_browser_include_address_item, null);
            ImageView iv = v.findViewById(R.id.rightArrowIv);
            ImageView iconIv = v.findViewById(R.id.iconIv);
            TextView txtFolder = v.findViewById(R.id.nameTv);
            String folderName = aFile.getName();
            if (TextUtils.isEmpty(folderName)) {
                folderName = aFile.getPath();
            }
            txtFolder.setText(folderName);
            iconIv.setVisibility(View.GONE);

            // The first crumb has no arrow before it, and the last one, the current folder, is
            // drawn in the highlight color.
            if (k == 0) {
                iv.setVisibility(View.GONE);
            }
            v.setTag(aFile);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getTag() != null && v.getTag() instanceof File){
                        File tagFile = (File) v.getTag();
                        openFolder(tagFile);
                    }
                }
            });

            if (k == items.size() - 1) {
                txtFolder.setTextColor(0xff3c9b6f); // highlight
            }

            ViewUtil.setSelectableBackground(v, this);

            pathContainerLayout.addView(v);
        }

        // Posted so the scroll runs after the new crumbs are laid out, keeping the deepest folder
        // in view.
        pathScrollView.post(new Runnable() {
            @Override
            public void run() {
                pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Shows the copy-type strings. The text color depends on darkText and is set only when a view
     * is inflated; recycled views keep their color.
     */
    class CopyTypeAdapter extends BaseAdapter implements SpinnerAdapter {
        private ArrayList items = new ArrayList();
        private LayoutInflater inflater;
        private boolean darkText = false;

        public CopyTypeAdapter(Context context) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList srcItems) {
            items.clear();
            items.addAll(srcItems);
            notifyDataSetChanged();
        }

        public void setDarkText(boolean darkText) {
            this.darkText = darkText;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView txt;
            if(convertView != null){
                txt = (TextView) convertView;
            } else {
                txt = (TextView) inflater.inflate(R.layout.file_copy_spinner_dropdown_item, parent, false);
            }
            String item = (String) getItem(position);
            if(item != null) {
                txt.setText(item);
            }
            return txt;
        }

        @Override
        public Object getItem(int position) {
            if(position >= 0 && position < items.size()) {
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
            TextView txt;
            if(convertView != null){
                txt = (TextView) convertView;
            } else {
                txt = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                if(!darkText) {
                    txt.setTextColor(FileCopyMoveActivity.this.getResources().getColor(R.color.abs__primary_text_holo_dark));
                } else {
                    txt.setTextColor(FileCopyMoveActivity.this.getResources().getColor(R.color.abs__primary_text_holo_light));
                }
            }
            String item = (String) getItem(position);
            if(item != null) {
                txt.setText(item);
            }
            return txt;
        }

    }

    /**
     * Finds folder rows whose names contain the keyword, highlights them and jumps to the first.
     * selectNextMatch then moves through the rest in order and wraps around.
     */
    class FolderSearchTask extends CommonTask<Void, Void, Void>{
        private boolean cancelled = false;
        /**
         * Row indices kept sorted by the TreeSet, so first() is the topmost match.
         */
        private SortedSet matchedPositions = new TreeSet();
        private int matchIndex = -1;
        private String keyword;
        private ArrayList listSnapshot;

        public FolderSearchTask(String keyword){
            this.keyword = keyword.toLowerCase();
            // Works on a copy taken on the UI thread, so a later replaceItems cannot change the
            // list during the scan. The indices refer to that copy.
            this.listSnapshot = new ArrayList(fileListAdapter.items);
        }

        private boolean isStopped(){
            return cancelled || isCancelled();
        }

        /**
         * For matches {3, 7, 12}: from 7 it moves to 12, from 12 it wraps to 3, and from -1 or any
         * other non-match it starts at 3. With no matches nothing moves.
         */
        public void selectNextMatch(){
            if(matchedPositions.size()>0){
                if(matchedPositions.contains(matchIndex)){
                    for(Iterator iter = matchedPositions.iterator(); iter.hasNext();){
                        int pos = (Integer) iter.next();
                        if(pos == matchIndex){
                            if(iter.hasNext()){
                                matchIndex = (Integer) iter.next();
                            } else {
                                matchIndex = (Integer) matchedPositions.first();
                            }
                            break;
                        }
                    }
                } else {
                    matchIndex = (Integer) matchedPositions.first();
                }
                fileListView.setSelection(matchIndex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An empty keyword finds nothing, but onPostExecute still applies it, which clears
                // the highlight.
                if(TextUtils.isEmpty(keyword)){
                    return null;
                }
                for(int k=0; k<listSnapshot.size(); k++){
                    if(isStopped()){
                        matchedPositions.clear();
                        return null;
                    }
                    CachedImage f = (CachedImage) listSnapshot.get(k);
                    // Only directories can match, so files never count even if their names contain
                    // the keyword.
                    if(f.file.isDirectory()){
                        String lName = f.name.toLowerCase();
                        if(lName.contains(keyword)){
                            matchedPositions.add(k);
                        }
                    }
                }
            } catch (Exception e){
                AppLog.logThrowable(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(isStopped()){
                return;
            }
            fileListAdapter.setFilter(keyword);
            if(matchedPositions.size()>0){
                matchIndex = (Integer) matchedPositions.first();
                fileListView.setSelection(matchIndex);
            }
        }

        public void stopTask(){
            if(!cancelled){
                cancelled = true;
                cancel(false);
            }
        }
    }

    /**
     * Reads the field's text when it runs, not the text that scheduled it, so the search uses the
     * latest input.
     */
    private Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (FileCopyMoveActivity.this) {
                String str = filterEdit.getText().toString();

                folderSearchTask = new FolderSearchTask(str);
                folderSearchTask.startTask(new Void[]{null});
            }
        }
    };

    /**
     * Removes the pending runnable and stops the running search. Folder changes call this so stale
     * row indices are never applied to a new listing.
     */
    private synchronized void cancelFilterTasks(){
        if(filterEdit!=null && filterRunnable!=null) {
            filterEdit.removeCallbacks(filterRunnable);
        }
        if(folderSearchTask!=null){
            folderSearchTask.stopTask();
            folderSearchTask = null;
        }
    }

    /**
     * Delays the search by 100 ms and drops the earlier request. For example, typing "a" then "ab"
     * within 100 ms runs a single search for "ab".
     */
    private synchronized void onFilterChanged(String str) {
        cancelFilterTasks();
        filterEdit.postDelayed(filterRunnable, 100);
    }

    /**
     * Reopens the current folder, which also scrolls back to the top.
     */
    private void refreshCurrentFolder(){
        File folder = null;
        if (listTask != null) {
            folder = listTask.folder;
        }
        if(folder!=null && folder.isDirectory() && folder.exists()){
            openFolder(folder);
        }
    }

    /**
     * Asks for a name inside the current folder. A checked box creates an empty file and an
     * unchecked one creates a folder. An existing name shows a toast, names that fail isValidName
     * are ignored, and the list is reloaded after a successful create.
     */
    public void showCreateFolderDialog(){
        File folder = null;
        if (listTask != null) {
            folder = listTask.folder;
        }
        if (folder == null) {
            return;
        }
        if (folder.isDirectory() && folder.exists()) {
            final File parentFolder = folder;
            String title = getString(R.string.title_createfolder);
            String msg = getString(R.string.msg_enter_directory_name);
            String errmsg = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
            final boolean[] checkboxState = new boolean[1];

            DialogHelper.showCheckboxDialog(this, title, msg, "", errmsg, checkboxState, new ResultCallback(){
                @Override
                public void run(Object value) {
                    handleName((String)value);
                }

                public void handleName(String name){
                    try{
                        if(FileIntentUtils.isValidName(name)){
                            File aFile = new File(parentFolder+File.separator+name);
                            if(aFile.exists()){
                                String msg = String.format(getString(R.string.msg_exist_filename), name);
                                Toasts.showToastDuration(FileCopyMoveActivity.this, msg, Toast.LENGTH_SHORT);
                            } else {
                                if(checkboxState[0]){
                                    if(FileUtils.createFile(FileCopyMoveActivity.this, parentFolder, name)){
                                        refreshCurrentFolder();
                                    }
                                } else {
                                    if(FileUtils.createDirectory(FileCopyMoveActivity.this, parentFolder, name)){
                                        refreshCurrentFolder();
                                    }
                                }
                            }
                        }
                    }catch(Exception e){
                        AppLog.logThrowable(e);
                    }
                }
            });
        }
    }

    /**
     * Checks and runs the job into the current folder. An empty selection shows a toast and closes
     * the screen. If isChildPath holds for the target and any selected path, it shows a toast and
     * stays open so another folder can be chosen.
     */
    public void startCopyOrMove() {
        File folder = null;
        if (listTask != null) {
            folder = listTask.folder;
        }
        if (folder == null) {
            return;
        }
        if (folder.isDirectory() && folder.exists()) {
            try {
                if (selectedPaths.size() == 0) {
                    Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
                for (int k = 0; k < selectedPaths.size(); k++) {
                    if(FileTypeDetector.isChildPath(folder.getAbsolutePath(), (String) selectedPaths.get(k))){
                        Toasts.showToastDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }

                if(isCopy){
                    final File targetFolder = folder;
                    // Mode 1 runs a copy. A null result with the grant flag or the SD-card error
                    // flag set leaves this screen open. Otherwise the selection is cleared,
                    // "startpath" and "browserroot" are returned with RESULT_OK when OPEN_BUTTON
                    // is set, and the screen finishes.
                    CmdProgressDialog2.show(FileCopyMoveActivity.this, 1, getString(R.string.copy_job), folder.getAbsolutePath(), selectedPaths, new ResultCallback() {
                        public void handleResult(Boolean result){
                            Boolean grantStarted = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                            if (grantStarted != null && grantStarted && result == null) {
                                return;
                            }
                            Boolean kitkatSdcardError = (Boolean) getExtra("ERROR_KITKAT_SDCARD");
                            if (kitkatSdcardError != null && kitkatSdcardError && result == null) {
                                return;
                            }

                            if(selectedPaths!= null) {
                                selectedPaths.clear();
                            }
                            Boolean openButton = (Boolean) getExtra("OPEN_BUTTON");
                            if(openButton != null && openButton) {
                                Intent intent = new Intent();
                                intent.putExtra("startpath", targetFolder.getAbsolutePath());
                                if (browserRoot != null) {
                                    intent.putExtra("browserroot", browserRoot.getAbsolutePath());
                                }
                                setResult(Activity.RESULT_OK, intent);
                            }
                            finish();
                        }

                        @Override
                        public void run(Object value) {
                            handleResult((Boolean)value);
                        }
                    });
                } else {
                    final File targetFolder = folder;
                    // Mode 2 runs a move. It handles the result the same way as copy, except that
                    // it does not check the SD-card error flag.
                    CmdProgressDialog2.show(FileCopyMoveActivity.this, 2, getString(R.string.move_job), folder.getAbsolutePath(), selectedPaths, new ResultCallback() {
                        public void handleResult(Boolean result){
                            Boolean grantStarted = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                            if (grantStarted != null && grantStarted && result == null) {
                                return;
                            }

                            if(selectedPaths!= null) {
                                selectedPaths.clear();
                            }
                            Boolean openButton = (Boolean) getExtra("OPEN_BUTTON");
                            if(openButton != null && openButton) {
                                Intent intent = new Intent();
                                intent.putExtra("startpath", targetFolder.getAbsolutePath());
                                if (browserRoot != null) {
                                    intent.putExtra("browserroot", browserRoot.getAbsolutePath());
                                }
                                setResult(Activity.RESULT_OK, intent);
                            }
                            finish();
                        }

                        @Override
                        public void run(Object value) {
                            handleResult((Boolean)value);
                        }
                    });
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if(e.getMessage()!=null){
                    Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Opens a folder with no folder recorded as the one being left.
     */
    public void openFolder(File aFolder) {
        openFolderWithParent(aFolder, null);
    }

    /**
     * Stops the filter search and the previous listing before replacing listTask, so only the
     * newest request can fill the list.
     */
    public void openFolderWithParent(File aFolder, File rootFolder) {
        cancelFilterTasks();

        if (listTask != null) {
            listTask.stopTask();
        }
        listTask = new FileListTask(aFolder, rootFolder, 0, 0);
        listTask.startTask(new Void[]{null});
    }

    @Override
    public void onBackPressed() {
        if (backPressed && lastBackPressTime+2000> System.currentTimeMillis()) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                AppLog.logThrowable(e);
                finish();
            }
            return;
        } else {
            backPressed = false;
        }

        if (!backPressed) {
            backPressed = true;
            Toasts.showResToastDuration(FileCopyMoveActivity.this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            lastBackPressTime = System.currentTimeMillis();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(filterIcon == v) {
            // Filter mode is stored as a Boolean in the icon's tag, and a missing tag means off.
            // Closing it clears the highlight, the field and its dedupe tag.
            Object tag = filterIcon.getTag();
            boolean isFilterMode = false;
            if(tag != null && (tag instanceof Boolean)){
                isFilterMode = (Boolean) tag;
            }
            isFilterMode = !isFilterMode;
            if(isFilterMode) {
                filterIcon.setImageDrawable(FileCopyMoveActivity.this.getResources().getDrawable(filterOnIconRes));
                filterEdit.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(this, filterEdit, true);

                Toasts.showResToastDuration(FileCopyMoveActivity.this, R.string.msg_input_filter_for_searching_folder, Toast.LENGTH_SHORT);
            } else {
                filterIcon.setImageDrawable(FileCopyMoveActivity.this.getResources().getDrawable(filterOffIconRes));
                filterEdit.setVisibility(View.GONE);
                filterLayout.setVisibility(View.GONE);
                fileListAdapter.setFilter("");
                filterEdit.setTag(null);
                filterEdit.setText("");
            }
            filterIcon.setTag(isFilterMode);
        } else if(filterLayout == v) {
            // Tapping the filter row steps to the next matching folder of the latest search.
            if(folderSearchTask!=null) {
                folderSearchTask.selectNextMatch();
            }
        } else if(folderSearchCancelIcon == v) {
            folderSearchEdit.setText("");
        } else if(copyInfoLayout == v) {
            // Lists at most 40 names, marking folders. The "...more..." line is added when there
            // are 40 or more paths.
            if(selectedPaths!=null) {
                StringBuilder sb = new StringBuilder();
                for (int k=0; k<selectedPaths.size() && k<40; k++) {
                    File f = new File((String)selectedPaths.get(k));
                    sb.append("· "+f.getName());
                    if(f.isDirectory()){
                        sb.append(" ("+getString(R.string.file_info_folder)+") ");
                    }
                    if(k<selectedPaths.size()-1) {
                        sb.append("\n");
                    }
                }
                if(selectedPaths.size()>=40) {
                    sb.append("...more...\n");
                }
                DialogHelper.showMessageDialogSafely(this, getString(R.string.search_select), sb.toString());
            }
        } else if(createFolderIcon == v) {
            showCreateFolderDialog();
        } else if(copyOkButton == v) {
            // The choice is saved to preferences and to copyType only when it changed. Indices
            // outside 0 to 2 leave the type at 0.
            if(copyTypeSpinner.getSelectedItemPosition()!=Spinner.INVALID_POSITION) {
                int pTypeIndex = copyTypeSpinner.getSelectedItemPosition();
                int pType = 0;
                switch (pTypeIndex) {
                    case 0:
                        pType = 0;
                        break;
                    case 1:
                        pType = 1;
                        break;
                    case 2:
                        pType = 2;
                        break;
                }
                if(pType != ViewerSettings.getInstance().copyType){
                    AppPrefs.putIntPref(this, "sel_file_browser_copytype_key", pType);
                    ViewerSettings.getInstance().copyType = pType;
                }
                // startCopyOrMove runs only when the spinner has a valid selection.
                startCopyOrMove();
            }
        } else if(copyCancelButton == v) {
            finish();
        } else if(bookMarkButton == v) {
            // The dialog returns a path. It is opened only if it is a directory, with browserRoot
            // chosen the same way as for a search pick.
            new FileCopyDialog().show(this, new ResultCallback() {
                public void handleResult(String resultCommand) {
                    if (isFinishing()) {
                        return;
                    }
                    try {
                        if (StringUtils.isNotEmpty(resultCommand)) {
                            File aFolder = new File(resultCommand);
                            if (aFolder.isDirectory()) {
                                browserRoot = Environment.getExternalStorageDirectory();
                                if (extSdCardDir != null && aFolder.getAbsolutePath().startsWith(extSdCardDir.getAbsolutePath())) {
                                    browserRoot = new File(extSdCardDir.getAbsolutePath());
                                }
                                openFolder(aFolder);
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }

                }

                @Override
                public void run(Object value) {
                    handleResult((String) value);
                }
            });
        } else if(v == shortCutButton) {
            // The icon only opens the shortcut spinner's list.
            shortCutSpinner.performClick();
        }
    }

    /**
     * Shows a non-cancelable wait dialog while it reads the bookmark count and checks storage on
     * the worker thread. A storage error with a message shows a toast and closes the screen.
     * Otherwise it shows the bookmark button and runs onDone.
     */
    private class PrepareTask extends CommonTask<Void, Void, Void>{
        private ProgressDialog waitDialog;
        private Runnable onDone;
        private boolean cancelled = false;
        private boolean hasError = false;
        private String errorMessage ="";
        private int result = 0;

        public PrepareTask(Runnable onDone){
            this.onDone = onDone;
        }

        private boolean isStopped(){
            // Also stops when the screen is finishing, so onDone never runs on a closing screen.
            return cancelled || isCancelled() || isFinishing();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            waitDialog = ProgressDialogs.showProgressDialog(FileCopyMoveActivity.this, "", getString(R.string.msg_wait_a_moment));
            waitDialog.setMessage(FileCopyMoveActivity.this.getString(R.string.msg_wait_a_moment));
            waitDialog.setIndeterminate(true);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setCancelable(false);
        }

        public void stopTask(){
            if(!cancelled){
                cancelled = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(isStopped()){
                return null;
            }
            try{
                // A failure here is only logged and does not stop setup.
                result = ImageViewerApp.getCacheManager().getBookmarks().getBookmarkCount();
            }catch(Exception e){
                AppLog.logThrowable(e);
            }

            // Only an exception with a non-empty message counts as an error; a message-less one is
            // logged and setup continues.
            try{
                StorageHelper.checkStorage();
            }catch(Exception e){
                AppLog.logThrowable(e);
                if(StringUtils.isNotEmpty(e.getMessage())){
                    hasError = true;
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the stop check, so it is closed even when the task
            // was stopped.
            try {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            if(isStopped()){
                return;
            }

            if(hasError && StringUtils.isNotEmpty(errorMessage)){
                Toasts.showToastDuration(FileCopyMoveActivity.this, errorMessage, Toast.LENGTH_LONG);
                finish();
            } else {
                bookMarkButton.setVisibility(View.VISIBLE);
                if(onDone!=null){
                    onDone.run();
                }
            }
        }
    }

    //==========================================================================================================//
    //lifecycle
    //==========================================================================================================//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the no-title feature are set before super.onCreate and setContentView,
        // since the window is built from them there.
        if(ViewerSettings.getInstance().appTheme == 2
                || ViewerSettings.getInstance().appTheme == 3){
            setTheme(R.style.AppCompat_NoActionBar_White);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        lightTheme = DeviceUtil.isLightTheme(this);

        int iconMode = lightTheme ? 2 : 0;
        filterOnIconRes = DialogHelper.getFilterCancelIcon(iconMode);
        filterOffIconRes = DialogHelper.getFilterIcon(iconMode);

        if(lightTheme){
            setContentView(R.layout.file_copy_move_activity_light);
        }else {
            setContentView(R.layout.file_copy_move_activity);
        }

        String[] filenames;
        String startPath = null;

        Intent intent = getIntent();
        if(intent != null) {
            // If the array extra is missing or empty, names come from the "filecopymove_cache"
            // file. With no names at all the screen finishes.
            isCopy = intent.getBooleanExtra("extra_is_copy", false);
            startPath = intent.getStringExtra("extra_current_folder");
            filenames = intent.getStringArrayExtra("extra_file_name_array");
            if(filenames == null || filenames.length==0){
                try {
                    filenames = CacheUtil.readStringArray(this, "filecopymove_cache");
                } catch(Exception e){
                    AppLog.logThrowable(e);
                }
            }
        } else {
            filenames = null;
        }

        if(filenames == null || filenames.length==0){
            finish();
            return;
        }
        selectedPaths = new ArrayList();
        // With "extra_current_folder", the names are relative to it and are joined into paths; for
        // example "/sdcard/A" and "x.jpg" give "/sdcard/A/x.jpg". Without it, the names are full
        // paths already.
        if(StringUtils.isNotEmpty(startPath)){
            sourceFolder = new File(startPath);
            // An unreadable folder on a path that needs the document API closes the screen when
            // getIntPref is true. Otherwise it is wrapped in a SafFile if a DocumentFile exists
            // for it.
            if(!sourceFolder.canRead()) {
                if (OtgFileUtils.needsDocumentApi(startPath)) {
                    if(OtgFileUtils.getIntPref(this, startPath)){
                        finish();
                        return;
                    }
                    DocumentFile df = OtgFileUtils.getExistingDocument(this, sourceFolder);
                    if (df != null) {
                        sourceFolder = new SafFile(this, df.getUri(), true, sourceFolder.getName());
                    }
                }
            }
            for(int k=0; k<filenames.length; k++) {
                selectedPaths.add(sourceFolder.getAbsolutePath()+File.separator+filenames[k]);
            }
        } else {
            sourceFolder = Environment.getExternalStorageDirectory();
            // The intent is non-null here, because a null intent leaves filenames null and the
            // screen finishes above.
            startPath = intent.getStringExtra("extra_open_folder");
            if (StringUtils.isNotEmpty(startPath)) {
                sourceFolder = new File(startPath);
            }
            for (int k = 0; k < filenames.length; k++) {
                selectedPaths.add(filenames[k]);
            }
        }

        // Only a starting value; setup replaces it from the shortcut list.
        browserRoot = Environment.getExternalStorageDirectory();

        bindViews();

        initImageLoader();

        // Started last, since the task's callbacks use the bound views and image options.
        startPrepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        imageLoader.stop();

        if(prepareTask!=null){
            prepareTask.stopTask();
            if (prepareTask.waitDialog != null && prepareTask.waitDialog.isShowing()) {
                prepareTask.waitDialog.dismiss();
            }
        }

        if(listTask!=null) {
            listTask.stopTask();
        }

        if (folderSearchEdit != null) {
            folderSearchEdit.cancelSearch();
        }

        cancelFilterTasks();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            File folder = null;
            File parentFolder = null;
            if (listTask != null) {
                folder = listTask.folder;
                if (FileTypeDetector.isSameFile(browserRoot, folder)) {
                    parentFolder = null;
                } else {
                    parentFolder = folder.getParentFile();
                }
            }
            if (parentFolder != null) {
                if (parentFolder.isDirectory() && parentFolder.exists()) {
                    openFolderWithParent(parentFolder, folder);
                    return true;
                } else {
                    if (OtgFileUtils.needsDocumentApi(parentFolder.getAbsolutePath())) {
                        DocumentFile df = OtgFileUtils.getExistingDocument(this, parentFolder);
                        if (df != null) {
                            openFolderWithParent(new SafFile(this, df.getUri(), true, parentFolder.getName()), folder);
                            return true;
                        }
                    }
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            int currentColor = copyTypeText.getCurrentTextColor();
            int tagColor = ColorUtil.getAccentColor(this);
            animateTextColor(currentColor, tagColor, copyTypeText, 4000);
        }
    }

    /**
     * Accepts every name that does not start with '.', including empty names.
     */
    class HiddenFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            String fn = pathname.getName();
            // filtering only non-hidden files
            if (fn == null || fn.length() < 1 || fn.charAt(0) != '.')
                return true;
            return false;
        }
    }

}
