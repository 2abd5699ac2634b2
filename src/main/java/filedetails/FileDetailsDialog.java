/*
 * Shows a details dialog for one file or folder: two parallel lists hold row labels and row
 * values, and a ListView adapter draws them as label/value pairs. The path, name, date and
 * permission rows are filled before the dialog appears. A FolderSizeCalculator then fills the size
 * and content rows from its callback, posted to the UI thread. Any close (OK, cancel or dismiss)
 * nulls the dialog field and calls cancel(), so late results are dropped by the row setters and
 * isInvalid().
 */
package filedetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import callback.ResultCallback;

import rootfile.ChildFileEntry;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.FilePermissionDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ThemeUtils;

import app.foldersize.FolderSizeCalculator;

import app.bitmapcache.ViewerSettings;

public class FileDetailsDialog {
    /**
     * Set to null on every close path; the row setters check it and ignore updates that arrive
     * after the dialog is gone or before showDialog ran.
     */
    private AlertDialog dialog;

    /**
     * Held weakly so this object does not keep the activity reachable while the size calculation
     * is still running.
     */
    private WeakReference<Activity> activityRef;

    private LayoutInflater inflater;

    private DetailsAdapter adapter;
    private ListView listView;

    private File file;
    /**
     * Last non-empty result of the permission editor; it starts null and is passed back into that
     * editor on the next edit.
     */
    private String permissions;
    /**
     * Parallel to values: index i of keys is the label and index i of values is the text shown
     * beside it.
     */
    private ArrayList keys;
    private ArrayList values;

    private boolean permissionEditable;
    /**
     * Indexes into values for rows updated after creation; show() passes 3, 4 and 5, and an
     * out-of-range index turns that row's setter into a no-op.
     */
    private int sizeRow;
    private int countRow;
    private int permissionRow;

    /**
     * Atomic because the calculator callback may read it on another thread while the close
     * listeners set it.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * True once cancel() ran, or when the activity has been collected or is finishing; callbacks
     * check it before touching the activity.
     */
    private boolean isInvalid()
    {
        if (cancelled.get())
            return true;
        if (activityRef == null || activityRef.get() == null || ((Activity) activityRef.get()).isFinishing())
            return true;
        return false;
    }

    /**
     * Can run more than once per close (OK, then dismiss), which is harmless; emptying the lists
     * makes the adapter report zero rows.
     */
    private void cancel()
    {
        cancelled.set(true);
        listView.setVisibility(View.INVISIBLE);
        if (keys != null)
            keys.clear();
        if (values != null)
            values.clear();
    }

    /**
     * Builds six rows in a fixed order: path 0, name 1, date 2, size 3, content 4, permission 5.
     */
    public void show(Activity activity, ChildFileEntry entry)  {
        String title = activity.getString(R.string.folder_details);
        ArrayList keys = new ArrayList();
        ArrayList values = new ArrayList();
        Date date = new Date();
        date.setTime(entry.lastModified());
        String mDate = ViewerSettings.dateFormat.format(date);

        keys.add(activity.getString(R.string.file_info_path));
        values.add(entry.getPath());
        keys.add(activity.getString(R.string.file_info_name));
        values.add(entry.getName());
        keys.add(activity.getString(R.string.file_info_date));
        values.add(mDate);

        keys.add(activity.getString(R.string.file_info_size));
        // Placeholder stays visible if the calculator never delivers a usable result.
        values.add(activity.getString(R.string.calculating));
        keys.add(activity.getString(R.string.file_info_content));
        values.add("");
        keys.add(activity.getString(R.string.file_info_permission));
        values.add("");

        // Icon variant 0 is the default and variant 2 is chosen for a light theme.
        int iconResId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(activity)) {
            iconResId = DialogHelper.getInfoIcon(2);
        }

        // The three trailing arguments are the size, content and permission row indices, and they
        // must match the positions added above.
        showDialog(activity, title, keys, values, entry,
                ResourcesCompat.getDrawable(activity.getResources(), iconResId, null), 3, 4, 5);

    }

    /**
     *
     * @param activity
     * @param title
     * @param keys
     * @param values
     * @param file
     * @param icon
     * @param sizeRow
     * @param countRow
     * @param permissionRow
     */
    public void showDialog(Activity activity, String title,
                           ArrayList keys, ArrayList values, ChildFileEntry file, final Drawable icon,
                           int sizeRow, int countRow, int permissionRow) {
        // The lists are kept by reference, so later values.set calls change what the adapter
        // shows.
        activityRef = new WeakReference<>(activity);

        this.keys = keys;
        this.values = values;
        this.file = file;
        this.sizeRow = sizeRow;
        this.countRow = countRow;
        this.permissionRow = permissionRow;
        final Activity ctx = activity;
        final File targetFile = file;

        /* inflate layout */
        inflater = (LayoutInflater) ctx.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        listView = (ListView) contentView.findViewById(R.id.detailList);
        adapter = new DetailsAdapter();
        listView.setAdapter(adapter);

        /* create dialog */
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setTitle(title);
        builder.setView(contentView);
        // After the OK click the dialog is dismissed, so the dismiss listener also runs cancel().
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileDetailsDialog.this.dialog = null;
                cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                FileDetailsDialog.this.dialog = null;
                cancel();
            }
        });
        builder.setIcon(icon);
        dialog = builder.show();
        // Attached to the instance returned by show(); it covers closes that do not go through OK
        // or cancel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                FileDetailsDialog.this.dialog = null;
                cancel();
            }
        });

        /* collect info */
        String owner = ctx.getString(R.string.file_info_owner) + ": ";
        String group = ctx.getString(R.string.file_info_group) + ": ";
        String linked_to = ctx.getString(R.string.file_info_linked_to) + ": ";

        String permissionStr = file.getPermissionString();
        // Splits on whitespace: the first token is the mode, the second the owner and the third
        // the group, and further tokens are dropped. For example "drwxr-xr-x root sdcard" becomes
        // three lines: the mode, "Owner: root" and "Group: sdcard". An empty string gives one
        // empty token and an empty row.
        String[] permParts = permissionStr.split("\\s+");
        String permission = "" + permParts[0];
        if (permParts.length > 1) {
            permission += "\n" + owner + permParts[1];
            if (permParts.length > 2) {
                permission += "\n" + group + permParts[2];
            }
        }

        if (file.isSymbolicLink()) {
            permission += "\n" + linked_to + file.getLinkTarget();
        }
        // Written directly rather than through setPermissionText, so permissionEditable stays
        // false and the change button stays hidden.
        values.set(permissionRow, permission);
        File folder = targetFile;
        if (file.isSymbolicLink()) {
            // For a symbolic link the size is measured on the target path, not on the link itself.
            folder = new File(file.getLinkTarget());
        }
        new FolderSizeCalculator(folder, new ResultCallback() {
            @Override
            public void run(Object arg) {
                onResult((long[]) arg);
            }

            public void onResult(long[] size_infos) {
                if (isInvalid())
                    return;
                // Expects [total size, folder count, file count]; any other shape is ignored and
                // the size row keeps its placeholder.
                if (size_infos != null && size_infos.length == 3) {
                    final long folder_size = size_infos[0];
                    // Counts are narrowed to int, so values beyond int range wrap.
                    final int folder_count = (int) size_infos[1];
                    final int file_count = (int) size_infos[2];
                    if (isInvalid())
                        return;
                    // A negative size skips both updates.
                    if (folder_size >= 0) {
                        // Row updates must happen on the UI thread, and validity is checked again
                        // there because the activity may finish before the runnable runs.
                        activityRef.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isInvalid())
                                    return;
                                // Shows the counts when either one is non-negative, as the file
                                // label and file count, ", ", then the folder label and folder
                                // count.
                                if (file_count >= 0 || folder_count >= 0) {
                                    String str = activityRef.get().getString(R.string.file_info_file) + file_count
                                            + ", " + activityRef.get().getString(R.string.file_info_folder) + folder_count;
                                    setCountText(str);
                                }
                                // Formats the byte total in human-readable units for the
                                // activity's locale.
                                String sizeStr = Formatter.formatFileSize(activityRef.get(), folder_size);
                                setSizeText(sizeStr);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * set count field for folder content.
     *
     */
    public void setCountText(String text) {
        if (dialog == null)
            return;
        // Changes the value and refreshes the list only when countRow is in range; otherwise
        // nothing happens.
        if (countRow >= 0 && countRow < values.size()) {
            values.set(countRow, text);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * set size field for folder content.
     *
     */
    public void setSizeText(String text) {
        if (dialog == null)
            return;
        // Same bounds rule as setCountText, applied to sizeRow.
        if (sizeRow >= 0 && sizeRow < values.size()) {
            values.set(sizeRow, text);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * set permission field for folder content.
     *
     */
    public void setPermissionText(String text, boolean editable) {
        if (dialog == null)
            return;
        if (permissionRow >= 0 && permissionRow < values.size()) {
            // The editable flag is stored only when the row index is valid, so an out-of-range
            // call changes nothing at all.
            this.permissionEditable = editable;
            values.set(permissionRow, text);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * adapter of the listview
     *
     */
    private class DetailsAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Reassigned on every getView call, so these refer only to the views of the row bound most
         * recently.
         */
        private TextView keyView;
        private TextView valueView;
        private Button changeButton;

        @Override
        public int getCount() {
            // The row count follows keys; if values is shorter, the extra rows show an empty
            // value.
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= keys.size())
                return null;
            return keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup li = null;
            if (convertView == null) {
                // A new row is inflated only when no recycled view is offered; otherwise the
                // recycled row is rebound.
                li = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                li.setTag(null);
            } else {
                li = (ViewGroup) convertView;
            }
            keyView = (TextView) li.findViewById(R.id.keyTv);
            valueView = (TextView) li.findViewById(R.id.valueTv);
            changeButton = (Button) li.findViewById(R.id.changeBtn);
            String key = "";
            String value = "";
            if (position >= 0 && position < keys.size())
                key = (String) keys.get(position);
            if (position >= 0 && position < values.size())
                value = (String) values.get(position);
            keyView.setText(key);
            valueView.setText(value);
            // show change button only for permission
            if (permissionEditable && position == permissionRow) {
                changeButton.setVisibility(View.VISIBLE);
            } else
                changeButton.setVisibility(View.GONE);
            // Set on every bind because recycled rows can move between positions.
            changeButton.setOnClickListener(this);
            return li;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.changeBtn) {
                if (activityRef != null && activityRef.get() != null) {
                    // Opens the permission editor for this file. A non-empty result becomes the
                    // new permission text and keeps the row editable, while a null or empty result
                    // leaves the row unchanged.
                    FilePermissionDialog.createDialog(activityRef.get(), file.getName(), file, permissions, new ResultCallback() {
                        @Override
                        public void run(Object arg) {
                            onResult((String) arg);
                        }

                        public void onResult(String result) {
                            if (result != null && result.length() > 0) {
                                permissions = result;
                                setPermissionText(permissions, true);
                            }
                        }
                    });
                }
            }
        }
    }

}
