/*
 * Shows a modal dialog that lists file items with tappable select marks under a title, asks the
 * user to confirm deletion, and reports the answer through a ResultCallback. The protected
 * constructor stores the title, list and callback, so a caller constructs it and calls show
 * itself. onCreate then sets the window to full width, registers a MediaReceiver, loads the icons
 * and inflater, and builds the list, in that order. The callback gets true from the delete button,
 * and null from the cancel button, a cancel or a storage media event. The receiver is unregistered
 * by whichever of onCancel and onStop runs first.
 */
package fc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.filebrowser.copymove.CachedImage;

import callback.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;

/**
 * file delete dialog<br>
 */
@Deprecated
public class FCFileDeleteDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Used for resources, the inflater service and receiver registration; when it is an Activity,
     * MediaReceiver checks whether it is finishing.
     */
    private Context context;

    /**
     * Row icons, loaded by loadDrawables before initViews creates the adapter that draws them.
     */
    private BitmapDrawable selectOnDrawable;
    private BitmapDrawable selectOffDrawable;
    private FileListAdapter adapter;
    /**
     * Only a weak reference to the caller's list, so it may be collected before onCreate runs.
     */
    private WeakReference items;
    private String title;
    /**
     * Non-null only from registration in onCreate until the first unregister, which keeps it from
     * being unregistered twice.
     */
    private MediaReceiver mediaReceiver;
    private LayoutInflater inflater;
    /**
     * Gets true from delete, and null from the cancel button, a cancel or a media event.
     */
    private ResultCallback callback;

    //views
    private Button deleteBtn;
    private Button cancelBtn;
    private TextView titleView;
    private ListView fileListView;

    /**
     * Nothing here touches views; they are built in onCreate once show is called.
     */
    protected FCFileDeleteDialog(Context context, String title, ArrayList items, ResultCallback callback) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
        this.title = title;
        this.items = new WeakReference(items);
        this.callback = callback;
    }

    /**
     * initialize views<br>
     */
    private void initViews() {
        // If the list is already gone, the dialog closes instead of binding views to no data.
        if (items.get() == null) {
            dismiss();
            return;
        }

        deleteBtn = (Button) findViewById(R.id.deleteBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        // Both buttons route to onClick, which tells them apart by identity.
        deleteBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        fileListView = (ListView) findViewById(R.id.fileList);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Tapping a row flips the item's selected flag, drawn as the select on/off icon.
                // Out-of-range positions give null.
                CachedImage fi = (CachedImage) adapter.getItem(position);
                if (fi != null) {
                    fi.selected = !fi.selected;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        titleView.setText(title);
        // The adapter wraps the caller's own list, so toggling selected changes the caller's item
        // objects, and whoever receives true can read which ones are marked.
        adapter = new FileListAdapter((ArrayList) items.get());
        fileListView.setAdapter(adapter);
    }

    /**
     * load drawables for icon<br>
     */
    private void loadDrawables() {
        // Both resources are cast to BitmapDrawable, so each must be a bitmap drawable or a
        // ClassCastException is thrown.
        selectOnDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        selectOffDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
        // getView inflates every row with this inflater, so this must run before initViews.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Runs for a cancel, such as the back key, but not for the buttons, which call dismiss.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        callback.run(null);

        // onStop repeats this on dismiss; clearing the field makes whichever runs second skip it.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (deleteBtn == v) {
            // True means confirm; it runs before dismiss, and dismiss does not trigger onCancel,
            // so no null follows.
            callback.run(true);
            dismiss();
        } else if (cancelBtn == v) {
            // The cancel button reports null itself; dismiss adds no second null through onCancel.
            callback.run(null);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature is allowed only before setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fc_filedelete_dialog);

        //set demension
        WindowManager.LayoutParams lps = getWindow().getAttributes();
        // Only the width is changed; the height stays as the window attributes already have it.
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lps);

        //register media receiver
        mediaReceiver = new MediaReceiver();
        // Context.RECEIVER_EXPORTED exists from API level 33; older levels use the form without
        // flags.
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        }
        //on cancel
        this.setOnCancelListener(this);
        //load icons
        loadDrawables();
        //initialize UI elements
        initViews();
    }

    /**
     * Runs on dismiss, including after a cancel, when onCancel may already have cleared the
     * receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Adapter over the caller's list, one row per item, with name and select icon.
     */
    class FileListAdapter extends BaseAdapter {

        /**
         * A strong reference, unlike the dialog's weak one.
         */
        private ArrayList items;

        /**
         * @param items
         */
        public FileListAdapter(ArrayList items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, which onItemClick and getView both check.
            if (position >= 0 && position < items.size()) return items.get(position);
            else return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup v = null;
            ViewHolder vh = null;
            // Rows reuse the layout of the copy dialog's item; child views are cached in a
            // ViewHolder tag for recycled rows.
            if (convertView == null) {
                v = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
                vh = new ViewHolder();
                vh.checkIv = (ImageView) v.findViewById(R.id.checkIv);
                vh.nameTv = (TextView) v.findViewById(R.id.nameTv);
                v.setTag(vh);
            } else {
                v = (ViewGroup) convertView;
                vh = (ViewHolder) convertView.getTag();
            }

            CachedImage fi = (CachedImage) getItem(position);
            if (fi != null) {
                String name = fi.name;
                // A positive childCount on a directory is appended, for example "Docs ( 3 )".
                if (fi.file.isDirectory() && fi.childCount > 0) {
                    name = name + " ( " + String.valueOf(fi.childCount) + " )";
                }
                vh.nameTv.setText(name);

                vh.checkIv.setVisibility(View.VISIBLE);
                // Both branches set an icon, so a recycled row never keeps another item's mark.
                if (fi.selected) {
                    vh.checkIv.setImageDrawable(selectOnDrawable);
                } else {
                    vh.checkIv.setImageDrawable(selectOffDrawable);
                }
            }

            return v;
        }
    }

    /**
     * file list item holder
     * 
     */
    class ViewHolder {
        /**
         * Child views of one row, kept as the row's tag.
         */
        ImageView checkIv;
        TextView nameTv;
    }

    /**
     * media receiver<br>
     */
    private class MediaReceiver extends BroadcastReceiver {

        /**
         * create intent filter
         */
        public IntentFilter createIntentFilter() {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry the volume as a file URI, and without a scheme the filter
            // would match no intent that has data.
            f.addDataScheme("file");
            return f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug("FCFileDeleteDialog", "Received MEDIA event: " + intent);
            // Only acts while the dialog is showing.
            if (FCFileDeleteDialog.this.isShowing()) {
                if (FCFileDeleteDialog.this.context != null && FCFileDeleteDialog.this.context instanceof Activity) {
                    // If the owning Activity is finishing, returns without a callback or dismiss.
                    if (((Activity) FCFileDeleteDialog.this.context).isFinishing()) { return; }
                }
                // Reports null as a cancel does; dismiss then runs onStop, which unregisters this
                // receiver.
                FCFileDeleteDialog.this.callback.run(null);
                // Any exception from dismiss is logged instead of escaping onReceive.
                try {
                    FCFileDeleteDialog.this.dismiss();
                } catch (Exception e1) {
                    AppLog.logThrowable(e1);
                }
            }
        }
    }
}
