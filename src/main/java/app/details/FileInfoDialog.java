/*
 * Shows a dialog listing details of one file or folder as key/value rows, then fills in the slow
 * rows from a background thread. showFileInfo builds six rows and passes them, with the indices of
 * the size, content-count and permission rows, to showDetails. showDetails binds the caller's
 * lists to an adapter, shows the dialog and starts FileSizeThread. The thread reads the permission
 * text, walks the tree for size and counts, and posts each result to the UI thread, where
 * setPermissionText, setSizeText and setCountsText overwrite one row by index. Closing the dialog
 * in any way nulls the dialog field and calls reset, so results that arrive afterwards are
 * dropped.
 */
package app.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.FilePermissionDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FormatUtil;
import org.test.flashtest.util.ThemeUtils;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.mount.StorageHelper;
import callback.ResultCallback;
import permission.PermissionReader;
import clipboard.ClipboardHelper;

public class FileInfoDialog {
    /**
     * Weak, so holding this object does not keep the Context alive; the listeners that use it
     * check get() for null first.
     */
    private WeakReference<Context> contextRef;

    private AlertDialog dialog;
    private ListView listView;
    private DetailAdapter adapter;
    /**
     * The caller's lists, held by reference: row i shows keys[i] beside values[i], and getView
     * shows an empty string where either list is too short.
     */
    private ArrayList<String> keys;
    private ArrayList<String> values;

    private File file;

    private LayoutInflater inflater;
    /**
     * Row indices the setters write to. An index outside values is ignored by its setter, so
     * passing -1 leaves that row untouched.
     */
    private int sizeIndex;
    private int countsIndex;
    private int permissionIndex;
    /**
     * Worker for the current dialog; reset cancels it when the dialog closes.
     */
    private FileSizeThread worker;
    /**
     * Last permission string from PermissionReader or FilePermissionDialog. It is handed to
     * FilePermissionDialog as the starting value and is only written on the UI thread.
     */
    private String permission;
    /**
     * Decides whether the permission row shows its change button; set by setPermissionText and
     * read in getView.
     */
    private boolean permissionEditable;

    /**
     * Runs from every close listener. It hides the list, makes the size walk stop at its next
     * cancellation check, and empties the rows. Because the lists belong to the caller, the caller
     * sees them cleared too.
     */
    private void reset() {
        listView.setVisibility(View.INVISIBLE);

        if (worker != null)
            worker.cancel();

        if (keys != null)
            keys.clear();
        if (values != null)
            values.clear();
    }

    public FileInfoDialog() {
    }

    /**
     * Rows are added in the order path, name, date, size, content, permission, so the slow rows
     * land at indices 3, 4 and 5. Size starts as the calculating placeholder, and content and
     * permission start empty until the worker posts them.
     */
    public void showFileInfo(Context context, File file) {
        String title = context.getString(R.string.folder_details);

        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> vals = new ArrayList<>();
        Date date = new Date();
        // File.lastModified gives 0 for a missing file, which then formats as the epoch.
        date.setTime(file.lastModified());
        String strDate = ViewerSettings.dateFormat.format(date);

        // path
        keys.add(context.getString(R.string.file_info_path));
        vals.add(file.getAbsolutePath());

        // name
        keys.add(context.getString(R.string.file_info_name));
        vals.add(file.getName());

        // date
        keys.add(context.getString(R.string.file_info_date));
        vals.add(strDate);

        // size
        keys.add(context.getString(R.string.file_info_size));
        vals.add(context.getString(R.string.calculating));

        // content
        keys.add(context.getString(R.string.file_info_content));
        vals.add("");

        // permission
        keys.add(context.getString(R.string.file_info_permission));
        vals.add("");

        Drawable icon = null;
        // Icon variant 0 is the default; variant 2 replaces it when the theme is light.
        int iconRes = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconRes = DialogHelper.getInfoIcon(2);
        }
        icon = ResourcesCompat.getDrawable(context.getResources(), iconRes, null);
        // The last three arguments must match the positions of the size, content and permission
        // rows added above.
        showDetails(context, title, keys, vals, file, icon, 3, 4, 5);
    }

    /**
     * Stores the rows and indices, inflates the list, then builds and shows the dialog. Only after
     * that does it start FileSizeThread, so dialog is already set when the worker's first result
     * reaches the setters.
     */
    public void showDetails(Context context, String title, ArrayList<String> keys, ArrayList<String> values, File file, Drawable icon, int sizeIndex, int countsIndex, int permissionIndex) {
        this.contextRef = new WeakReference<>(context);
        this.keys = keys;
        this.values = values;
        this.file = file;
        this.sizeIndex = sizeIndex;
        this.countsIndex = countsIndex;
        this.permissionIndex = permissionIndex;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        listView = (ListView) v.findViewById(R.id.detailList);
        adapter = new DetailAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int pos, long arg3) {
                // Long-pressing a row copies its value text, not its key, to the clipboard.
                // Returning false leaves the event unconsumed.
                if (pos >= 0 && pos < FileInfoDialog.this.values.size()) {
                    String text = FileInfoDialog.this.values.get(pos);
                    if (contextRef != null && contextRef.get() != null) {
                        ClipboardHelper.copyText(text, contextRef.get());
                    }
                }
                return false;
            }
        });

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setView(v);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nulling dialog before reset makes the setters ignore any result the worker still
                // posts.
                FileInfoDialog.this.dialog = null;
                reset();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FileInfoDialog.this.dialog = null;
                reset();
            }
        });
        builder.setIcon(icon);
        dialog = builder.create();

        // Set on the built dialog. It also fires after OK or cancel dismiss the dialog, so reset
        // can run twice; clearing and cancelling again is harmless.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FileInfoDialog.this.dialog = null;
                reset();
            }
        });
        dialog.show();

        // calculate folder size
        worker = new FileSizeThread(context, this, file);
        // The thread holds only weak references to the context and to this object. It stops when
        // either is cleared or when the activity is finishing.
        worker.start();
    }

    /**
     * set counts text
     */
    public void setCountsText(String countsText) {
        // Drops the update once the dialog has closed, or when countsIndex lies outside values,
        // e.g. after reset has emptied the list.
        if (dialog == null)
            return;
        if (countsIndex < 0 || countsIndex >= values.size())
            return;
        values.set(countsIndex, countsText);
        adapter.notifyDataSetChanged();
    }

    /**
     * set size text
     */
    public void setSizeText(String sizeText) {
        if (dialog == null)
            return;
        // Same guards as setCountsText, for the size row.
        if (sizeIndex < 0 || sizeIndex >= values.size())
            return;
        values.set(sizeIndex, sizeText);
        adapter.notifyDataSetChanged();
    }

    /**
     * set permission text
     */
    public void setPermissionText(String permissionText, boolean editable) {
        if (dialog == null)
            return;
        if (permissionIndex < 0 || permissionIndex >= values.size())
            return;
        // The flag is set before notifyDataSetChanged so that the rebind shows or hides the change
        // button in the same pass.
        this.permissionEditable = editable;
        values.set(permissionIndex, permissionText);
        adapter.notifyDataSetChanged();
    }


    /**
     * Static, so it reaches the dialog only through dialogRef and does not keep it reachable by
     * itself.
     */
    private static class FileSizeThread extends Thread {
        WeakReference<Context> contextRef;
        WeakReference<FileInfoDialog> dialogRef;
        private File file;
        /**
         * Volatile because cancel is called on the UI thread while run reads the flag on this
         * thread.
         */
        private volatile boolean canceled;
        long totalSize;

        /**
         * Permission text as read by PermissionReader. It stays empty when reading was skipped or
         * failed, and an empty value makes the row read-only.
         */
        String cachedText = "";
        /**
         * Text shown in the permission row: cachedText when non-empty, otherwise the fallback
         * built from canRead and canWrite.
         */
        String permissionText = "";
        /**
         * Counted by computeSize and read by the posted UI runnable after the walk.
         */
        int fileCount;
        int folderCount;

        public FileSizeThread(Context context, FileInfoDialog dialog, File file) {
            contextRef = new WeakReference<>(context);
            dialogRef = new WeakReference<>(dialog);
            this.file = file;
            this.canceled = false;
        }

        /**
         * Cancelled when cancel was called, when the Context or the dialog has been collected, or
         * when the Context is a finishing Activity. Each condition latches canceled, so later
         * checks stay true even if the condition no longer holds.
         */
        private boolean isCanceled() {
            boolean isCanceled = false;
            if (this.canceled) {
                isCanceled = true;
            } else {
                if (contextRef == null || contextRef.get() == null) {
                    this.canceled = true;
                    isCanceled = true;
                } else if (contextRef.get() instanceof Activity && ((Activity) contextRef.get()).isFinishing()) {
                    this.canceled = true;
                    isCanceled = true;
                } else if (dialogRef == null || dialogRef.get() == null) {
                    this.canceled = true;
                    isCanceled = true;
                }
            }
            return isCanceled;
        }

        /**
         * Walks breadth-first with a queue rather than recursion, so deep trees do not grow the
         * call stack. A missing path gives 0 and a plain file its length; neither changes the
         * counts. Cancellation is checked once per directory and ends the walk by throwing.
         */
        public long computeSize(File targetFile) throws Exception {
            if (isCanceled())
                throw new Exception("canceled by user");

            if (!targetFile.exists())
                return 0;

            if (!targetFile.isDirectory())
                return targetFile.length();

            long size = 0;
            Queue<File> files = new LinkedList<>();
            files.add(targetFile);

            while (!files.isEmpty()) {
                if (isCanceled())
                    throw new Exception("canceled by user");
                File file = files.poll();
                if (file == null)
                    continue;

                File[] childFiles = file.listFiles();
                // listFiles returns null for an unreadable directory or on an I/O error; that
                // directory is skipped and adds nothing.
                if (childFiles == null)
                    continue;

                // Only children are counted, never targetFile itself. For example, folder A
                // holding a 10-byte file and folder B, with B holding a 5-byte file, gives
                // folderCount 1, fileCount 2 and size 15.
                for (File f : childFiles) {
                    if (f.isDirectory()) {
                        files.add(f);
                        ++folderCount;
                    } else if (f.isFile()) {
                        ++fileCount;
                        size += f.length();
                    }
                }
            }
            return size;
        }

        public void cancel() {
            this.canceled = true;
        }

        @Override
        public void run() {
            // try to get file permission
            try {
                // Permission is read only when StorageHelper accepts the path. cachedText is kept
                // only if PermissionReader sets retBlocked[0], and any exception empties it.
                if (StorageHelper.isPermissionReadable(file.getAbsolutePath())) {
                    boolean[] retBlocked = new boolean[1];
                    cachedText = PermissionReader.readPermission(file, retBlocked);
                    // if failure, clear cachedText
                    if (!retBlocked[0])
                        cachedText = "";
                }
            } catch (Exception e) {
                cachedText = "";
                AppLog.logThrowable(e);
            }
            if (cachedText != null && cachedText.length() != 0) {
                permissionText = cachedText;
            } else {
                // Fallback when no permission text was read: "d" followed by r and w as
                // File.canRead and canWrite allow, e.g. "drw" for a readable, writable path.
                permissionText = "d";
                if (file.canRead())
                    permissionText += "r";
                if (file.canWrite())
                    permissionText += "w";
            }

            // if canceled, skip the below operation
            if (isCanceled())
                return;

            this.totalSize = 0;
            // Reset here because computeSize only adds to the counters.
            this.fileCount = this.folderCount = 0;
            try {
                // show permission text
                if (contextRef.get() instanceof Activity) {
                    ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isCanceled())
                                return;

                            // editable only if we have a cached value
                            boolean editable = !TextUtils.isEmpty(cachedText);
                            // permission receives the raw cachedText, not the fallback, so
                            // FilePermissionDialog starts from the value that was actually read.
                            dialogRef.get().permission = cachedText;
                            dialogRef.get().setPermissionText(permissionText, editable);
                        }
                    });
                } else {
                    // not an activity, post to the main handler
                    ImageViewerApp.instance.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isCanceled())
                                return;

                            // editable only if we have a cached value
                            boolean editable = !TextUtils.isEmpty(cachedText);
                            dialogRef.get().permission = cachedText;
                            dialogRef.get().setPermissionText(permissionText, editable);
                        }
                    });
                }

                // show file size
                this.totalSize = computeSize(this.file);

                // if canceled, skip the below operation
                if (isCanceled())
                    return;

                if (contextRef.get() instanceof Activity) {
                    ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isCanceled())
                                return;

                            // set counts text
                            if (fileCount >= 0 || folderCount >= 0) {
                                StringBuilder buff = new StringBuilder();
                                // Counts text is the file label, fileCount and a comma, then the
                                // folder label and folderCount.
                                buff.append(contextRef.get().getString(R.string.file_info_file)).append(fileCount).append(", ");
                                buff.append(contextRef.get().getString(R.string.file_info_folder)).append(folderCount);
                                dialogRef.get().setCountsText(buff.toString());
                            }

                            // set size text
                            String sizeString = FormatUtil.formatFileSizeWithBytes(contextRef.get(), totalSize);
                            dialogRef.get().setSizeText(sizeString);
                        }
                    });
                } else {
                    ImageViewerApp.instance.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isCanceled())
                                return;

                            // set counts text
                            if (fileCount >= 0 || folderCount >= 0) {
                                StringBuilder buff = new StringBuilder();
                                buff.append(contextRef.get().getString(R.string.file_info_file)).append(fileCount).append(", ");
                                buff.append(contextRef.get().getString(R.string.file_info_folder)).append(folderCount);
                                dialogRef.get().setCountsText(buff.toString());
                            }

                            // set size text
                            String sizeString = FormatUtil.formatFileSizeWithBytes(contextRef.get(), totalSize);
                            dialogRef.get().setSizeText(sizeString);
                        }
                    });
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Non-static, so it reads keys, values, permissionIndex and permissionEditable of the
     * enclosing dialog directly; the row count follows keys.
     */
    private class DetailAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Views of the row bound most recently; they are only used inside getView.
         */
        private TextView keyView;
        private TextView valueView;
        private Button changeButton;

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            if (position >= 0 && position < keys.size()) {
                item = keys.get(position);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup item = null;
            // Reuses convertView when one is given. Each bind resets the texts and the button
            // visibility, so a reused row never shows stale state.
            if (convertView == null) {
                item = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                item.setTag(null);
            } else {
                item = (ViewGroup) convertView;
            }

            keyView = (TextView) item.findViewById(R.id.keyTv);
            valueView = (TextView) item.findViewById(R.id.valueTv);
            changeButton = (Button) item.findViewById(R.id.changeBtn);

            String key = "";
            String val = "";
            if (position >= 0 && position < keys.size())
                key = keys.get(position);

            if (position >= 0 && position < values.size())
                val = values.get(position);

            keyView.setText(key);
            valueView.setText(val);
            // The change button appears only on the permission row, and only while
            // permissionEditable is true.
            if (permissionEditable) {
                if (position == permissionIndex)
                    changeButton.setVisibility(View.VISIBLE);
                else
                    changeButton.setVisibility(View.GONE);
            } else {
                changeButton.setVisibility(View.GONE);
            }

            // The adapter handles the click itself, so every change button opens the same dialog
            // for file.
            changeButton.setOnClickListener(this);
            return item;
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.changeBtn) {
                if (contextRef == null || contextRef.get() == null)
                    return;
                // Opens FilePermissionDialog with the current permission. A non-empty result
                // becomes the new permission and row text and stays editable; a null or empty
                // result leaves the row unchanged.
                FilePermissionDialog.createDialog(contextRef.get(), file.getName(), file, permission, new ResultCallback<String>() {
                    @Override
                    public void run(String newPermission) {
                        if (newPermission != null && newPermission.length() > 0) {
                            permission = newPermission;
                            setPermissionText(permission, true);
                        }
                    }
                });
            }
        }
    }
}
