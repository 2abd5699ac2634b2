/*
 * Shows a dialog listing file details from a list of DetailItem rows, with an optional thumbnail,
 * and fills in slow values later from two background threads. show() stores the caller's list and
 * indices, builds the adapter and dialog, and only after showing it starts DetailsLoadTask, whose
 * rows arrive through addItems, and FileHashTask, whose result lands in the row at hashIndex
 * through setHash. The OK button, cancel and dismiss all null the dialog field and call reset,
 * which cancels both tasks and clears the list. Long press copies a row's value, the location row
 * opens its path, and the path row offers a change button.
 */
package app.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.details.DetailItem.ItemType;
import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.FilePermissionDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.LocationUtil;
import org.test.flashtest.util.ThemeUtils;

import callback.ResultCallback;
import clipboard.ClipboardHelper;

public class FileDetailsDialog {

    /**
     * Null once the dialog is closed; setHash and setPath use this to ignore late results.
     */
    public AlertDialog dialog;
    private ViewGroup thumbnailLayout;
    private ImageView thumbnailView;
    private ListView detailList;
    private DetailsAdapter adapter;
    private LayoutInflater inflater;
    private WeakReference contextRef;
    /**
     * The caller's own list object, not a copy; reset clears it and addItems appends to it.
     */
    private ArrayList items;
    private FileHashTask hashTask;
    private DetailsLoadTask detailsTask;
    /**
     * Positions within items whose value setHash and setPath overwrite; out-of-range values make
     * those calls do nothing.
     */
    private int hashIndex;
    private int pathIndex;
    /**
     * True when a non-empty path was given; only then does the row at pathIndex show the change
     * button.
     */
    private boolean hasPath;
    private File file;
    private String path;
    private CachedImage request;
    /**
     * Captured at show time and read by ButtonHolder to pick the button background.
     */
    private boolean darkTheme;

    /**
     * Runs when the dialog closes. Cancelling sets each task's flag, which the tasks check again
     * on the main thread before delivering, so results arriving after close are dropped; clearing
     * items also empties the list shared with the caller.
     */
    private void reset() {
        detailList.setVisibility(View.INVISIBLE);

        if (hashTask != null) {
            hashTask.cancel();
        }

        if (detailsTask != null) {
            detailsTask.cancel();
        }
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Shortcut for show without the background details load.
     */
    public void showDialog(Context ctx, String title,
                           ArrayList items, File file,
                           Drawable icon, Bitmap bitmap,
                           String path, int pathIndex, int hashIndex, boolean makeHash) {
        show(ctx, title, items, file, icon, bitmap, path, pathIndex, hashIndex, makeHash, false, null);
    }

    /**
     * makeDetails only takes effect together with a non-null request; makeHash hashes file. A null
     * bitmap hides the thumbnail area.
     */
    public void show(Context ctx, String title,
                     ArrayList items, File file,
                     Drawable icon, Bitmap bitmap,
                     String path, int pathIndex, int hashIndex, boolean makeHash, boolean makeDetails, CachedImage request) {
        // Read before any row is built, since ButtonHolder consults it when button rows are
        // inflated.
        this.darkTheme = ThemeUtils.isDarkTheme(ctx);
        this.contextRef = new WeakReference(ctx);
        this.items = items;
        this.file = file;
        this.path = path;
        this.hashIndex = hashIndex;
        this.pathIndex = pathIndex;
        this.request = request;
        if (!TextUtils.isEmpty(this.path)) {
            hasPath = true;
        } else {
            hasPath = false;
        }

        // Kept in a field because the adapter inflates every row layout with it.
        LayoutInflater inflater = this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup dlgLayout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        detailList = (ListView) dlgLayout.findViewById(R.id.detailList);
        thumbnailLayout = (ViewGroup) dlgLayout.findViewById(R.id.thumbnailLayout);
        thumbnailView = (ImageView) dlgLayout.findViewById(R.id.thumbnailView);
        if (bitmap == null) {
            thumbnailLayout.setVisibility(View.GONE);
        } else {
            thumbnailLayout.setVisibility(View.VISIBLE);
            thumbnailView.setImageBitmap(bitmap);
        }

        adapter = new DetailsAdapter();
        detailList.setAdapter(adapter);
        detailList.setOnItemLongClickListener(listItemLongClickListener);
        detailList.setOnItemClickListener(listItemClickListener);

        AlertDialog.Builder dlgBuilder = new RoundCornerAlertDialogBuilder(ctx);
        dlgBuilder.setTitle(title);
        dlgBuilder.setView(dlgLayout);

        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the field first makes setHash and setPath ignore results from tasks
                // still running.
                FileDetailsDialog.this.dialog = null;
                reset();
            }
        });
        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                FileDetailsDialog.this.dialog = null;
                reset();
            }
        });
        dlgBuilder.setIcon(icon);
        dialog = dlgBuilder.create();
        // Dismiss fires for every way of closing, so after OK or cancel reset runs a second time;
        // by then the tasks are already cancelled and the list empty.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                FileDetailsDialog.this.dialog = null;
                reset();
            }
        });
        dialog.show();

        //나중에 로딩되도록 함
        if (makeDetails && this.request != null) {
            // The task receives this dialog as its callback and appends its rows through addItems
            // on the main thread.
            detailsTask = new DetailsLoadTask(ctx, this, this.request);
            detailsTask.setPriority(Thread.MAX_PRIORITY);
            detailsTask.start();
        }
        if (makeHash) {
            // The digest replaces the value of the row at hashIndex when it arrives.
            hashTask = new FileHashTask(ctx, this, file);
            hashTask.start();
        }
    }

    /**
     * Ignored once the dialog is closed or when hashIndex is outside the list, for example -1, or
     * any index after reset has emptied items.
     */
    public void setHash(String hash) {
        if (dialog == null) {
            return;
        }
        if (hashIndex < 0 || hashIndex >= items.size()) {
            return;
        }
        ((DetailItem) items.get(hashIndex)).value = hash;
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends extracted rows after the existing ones and refreshes the list; a null list is
     * ignored.
     */
    public void addItems(ArrayList newItems) {
        if (newItems != null) {
            try {
                items.addAll(newItems);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Called after the permission dialog returns a new path; the same open-dialog and bounds
     * checks as setHash apply.
     */
    public void setPath(String path) {
        if (dialog == null) {
            return;
        }
        if (pathIndex < 0 || pathIndex >= items.size()) {
            return;
        }
        ((DetailItem) items.get(pathIndex)).value = path;
        adapter.notifyDataSetChanged();
    }

    /**
     * Serves three row kinds; getItemViewType returns the DetailItem type code so ListView
     * recycles a convertView only into a row of the same kind, which is why each build method can
     * cast the recycled view's tag to its own holder.
     */
    private class DetailsAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions fall back to the content type so the result stays within 0 to
            // getViewTypeCount() minus one.
            if (position < 0 || position >= items.size()) {
                return ItemType.Content.getCode();
            }
            return ((DetailItem) items.get(position)).type.getCode();
        }

        @Override
        public int getViewTypeCount() {
            // Three, matching codes 0, 1 and 2.
            return ItemType.count();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Maps the code back to the enum; fromCode returns null only for a code no enum value
            // has.
            ItemType type = ItemType.fromCode(getItemViewType(position));
            if (type == null) {
                return null;
            }
            switch (type) {
                case Content:
                    return buildContentView(position, convertView, parent);
                case Label:
                    return buildLabelView(position, convertView, parent);
                case Button:
                    return buildButtonView(position, convertView, parent);
            }
            return null;
        }

        private View buildContentView(int position, View convertView, ViewGroup parent) {
            ViewGroup itemLayout = null;
            ContentHolder holder = null;
            // Inflates and tags a new holder only when there is no view to recycle; otherwise
            // reuses the holder stored in the tag.
            if (convertView == null) {
                itemLayout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                holder = new ContentHolder(itemLayout);
                itemLayout.setTag(holder);
            } else {
                itemLayout = (ViewGroup) convertView;
                holder = (ContentHolder) itemLayout.getTag();
            }

            // Empty defaults keep a recycled view from showing a previous row's text when the
            // position is out of range.
            String key = "";
            String value = "";
            if (position >= 0 && position < items.size()) {
                key = ((DetailItem) items.get(position)).key;
                value = ((DetailItem) items.get(position)).value;
            }

            holder.keyView.setText(key);
            holder.valueView.setText(value);

            // A recycled view may come from the path row, so visibility is set on every bind, both
            // shown and hidden.
            if (hasPath && position == pathIndex) {
                holder.changeButton.setVisibility(View.VISIBLE);
            } else {
                holder.changeButton.setVisibility(View.GONE);
            }
            // The adapter's own onClick handles the button, identified by its view id.
            holder.changeButton.setOnClickListener(this);
            return itemLayout;
        }

        private View buildLabelView(int position, View convertView, ViewGroup parent) {
            ViewGroup itemLayout = null;
            LabelHolder holder = null;
            if (convertView == null) {
                itemLayout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_label_item, parent, false);
                holder = new LabelHolder(itemLayout);
                itemLayout.setTag(holder);
            } else {
                itemLayout = (ViewGroup) convertView;
                holder = (LabelHolder) itemLayout.getTag();
            }

            String label = "";
            if (position >= 0 && position < items.size()) {
                label = ((DetailItem) items.get(position)).label;
            }

            holder.label.setText(label);

            return itemLayout;
        }

        private View buildButtonView(int position, View convertView, ViewGroup parent) {
            ViewGroup itemLayout = null;
            ButtonHolder holder = null;
            if (convertView == null) {
                itemLayout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_button_item, parent, false);
                holder = new ButtonHolder(itemLayout);
                itemLayout.setTag(holder);
            } else {
                itemLayout = (ViewGroup) convertView;
                holder = (ButtonHolder) itemLayout.getTag();
            }

            // Out-of-range positions leave a recycled button's text and listener unchanged.
            if (position >= 0 && position < items.size()) {
                final DetailItem item = ((DetailItem) items.get(position));
                holder.button.setText(item.label);
                if (item.action != null) {
                    holder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            item.action.run();
                        }
                    });
                } else {
                    // Clears any listener a recycled view still carries from another button row.
                    holder.button.setOnClickListener(null);
                }
            }

            return itemLayout;
        }

        /**
         * Opens the permission dialog for the current file and path; a non-empty path it returns
         * replaces path and the path row's value.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.changeBtn:
                    if (contextRef != null && contextRef.get() != null) {
                        FilePermissionDialog.createDialog((Context) contextRef.get(), file.getName(), file, path, new ResultCallback() {
                            @Override
                            public void run(Object result) {
                                if (result != null) {
                                    String newPath = (String) result;
                                    if (null != newPath && newPath.length() > 0) {
                                        path = newPath;
                                        setPath(path);
                                    }
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    class ContentHolder {
        TextView keyView;
        TextView valueView;
        Button changeButton;

        ContentHolder(View parent) {
            keyView = (TextView) parent.findViewById(R.id.keyTv);
            valueView = (TextView) parent.findViewById(R.id.valueTv);
            changeButton = (Button) parent.findViewById(R.id.changeBtn);
        }
    }

    class LabelHolder {
        TextView label;

        LabelHolder(View parent) {
            label = (TextView) parent.findViewById(R.id.labelTv);
        }
    }

    class ButtonHolder {
        Button button;

        ButtonHolder(View parent) {
            button = (Button) parent.findViewById(R.id.button);

            // On API 21 and later the button gets 5 dp margins on all sides and a background
            // matching the dark or light theme.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 21) {
                int margin = (int) DensityUtil.dpToPx(5.0F);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
                lp.setMargins(margin, margin, margin, margin);
                button.setLayoutParams(lp);
                if (darkTheme) {
                    button.setBackgroundResource(R.drawable.round_button_material_back_for_black_theme);
                } else {
                    button.setBackgroundResource(R.drawable.round_button_material_back_for_white_theme);
                }
            }
        }
    }

    /**
     * Copies the row's value to the clipboard; returning true consumes the long press so no click
     * follows it.
     */
    AdapterView.OnItemLongClickListener listItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (position >= 0 && position < items.size()) {
                String value = ((DetailItem) items.get(position)).value;
                if (contextRef != null && contextRef.get() != null) {
                    ClipboardHelper.copyText(value, (Context) contextRef.get());
                }
            }
            return true;
        }
    };

    /**
     * Rows whose key equals the localized location string pass their value to
     * LocationUtil.openLocation; other rows do nothing on click.
     */
    AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            if (position >= 0 && position < items.size()) {
                String key = ((DetailItem) items.get(position)).key;
                // The comparison uses the context's string resource, so it follows the app's
                // current language.
                if (contextRef != null && contextRef.get() != null && ((Context) contextRef.get()).getString(R.string.location).equals(key)) {
                    if (position >= 0 && position < items.size()) {
                        String path = ((DetailItem) items.get(position)).value;
                        LocationUtil.openLocation(path);
                    }
                }
            }
        }
    };
}
