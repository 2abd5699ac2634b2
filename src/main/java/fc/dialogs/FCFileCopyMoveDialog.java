/*
 * Shows a modal dialog that lists file items with tappable select marks, a destination path and a
 * skip, overwrite or rename choice, and reports the user's decision through a ResultCallback. The
 * static show method stores the title, path, list and callback, then calls show, which runs
 * onCreate. onCreate sizes the window, registers a MediaReceiver, and loads the icons and inflater
 * before initViews builds the list, since the adapter's rows need them. The callback gets 1 for
 * copy or 2 for move, after the chosen copy type is saved to ViewerSettings and preferences, and
 * null for the cancel button, a cancel or a storage media event. The receiver is unregistered by
 * whichever of onCancel and onStop runs first.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.filebrowser.copymove.CachedImage;

import app.bitmapcache.ViewerSettings;

import callback.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

/**
 * file copy and move dialog<br>
 */
public class FCFileCopyMoveDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Log tag used by MediaReceiver.
     */
    private final String TAG = "FCFileCopyMoveDialog";

    /**
     * Used for resources, the inflater service, receiver registration and preferences; when it is
     * an Activity, MediaReceiver checks whether it is finishing.
     */
    private Context context;

    /**
     * Row icons for selected and unselected items, set by loadDrawables before initViews creates
     * the adapter that draws them.
     */
    private BitmapDrawable selectOnDrawable;
    private BitmapDrawable selectOffDrawable;
    private FileListAdapter adapter;
    /**
     * Only a weak reference to the caller's list is held here, so the list can be collected before
     * onCreate runs.
     */
    private WeakReference items;
    private String title;
    private String destPath;
    /**
     * Non-null only from registration in onCreate until the first unregister, so the null checks
     * stop a second unregister, which would throw.
     */
    private MediaReceiver mediaReceiver;
    private LayoutInflater inflater;
    /**
     * Gets 1 or 2 from the copy or move button, and null from the cancel button, a cancel or a
     * media event.
     */
    private ResultCallback callback;

    //views
    private Button copyBtn;
    private Button moveBtn;
    private Button cancelBtn;
    private TextView titleView;
    private TextView destPathView;
    private RadioGroup copyTypeGroup;
    private RadioButton skipRadio;
    private RadioButton overwriteRadio;
    private RadioButton renameRadio;
    private ListView fileListView;

    /**
     * Title, destPath, items and callback are filled by show; items must be set before onCreate,
     * because initViews reads it.
     */
    public FCFileCopyMoveDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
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

        copyBtn = (Button) findViewById(R.id.copyBtn);
        moveBtn = (Button) findViewById(R.id.moveBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        destPathView = (TextView) findViewById(R.id.destPathTv);
        copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
        skipRadio = (RadioButton) findViewById(R.id.skipRadio);
        overwriteRadio = (RadioButton) findViewById(R.id.overwriteRadio);
        renameRadio = (RadioButton) findViewById(R.id.renameRadio);
        fileListView = (ListView) findViewById(R.id.fileList);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Tapping a row flips the item's selected flag, which getView draws as the select
                // on/off icon. getItem returns null for out-of-range positions, hence the check.
                CachedImage fi = (CachedImage) adapter.getItem(position);
                if (fi != null) {
                    fi.selected = !fi.selected;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // All three buttons route to onClick, which tells them apart by identity.
        copyBtn.setOnClickListener(this);
        moveBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        // copyType holds the last copy type: 0 skip, 1 overwrite, 2 rename. Any other value
        // leaves no radio checked.
        int ct = ViewerSettings.getInstance().copyType;
        switch (ct) {
            case 0:
                copyTypeGroup.check(R.id.skipRadio);
                break;
            case 1:
                copyTypeGroup.check(R.id.overwriteRadio);
                break;
            case 2:
                copyTypeGroup.check(R.id.renameRadio);
                break;
        }
        titleView.setText(title);
        destPathView.setText(destPath);
        // The selected state lets a TextView marquee a long path, if the layout turns on marquee
        // ellipsizing.
        destPathView.setSelected(true);
        // The adapter wraps the caller's own list, so toggling selected changes the caller's item
        // objects directly, and the callback's receiver can read those flags afterwards.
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
        // getView inflates every row with this inflater, so this must run before initViews sets
        // the adapter.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * shows a copy/move dialog<br>
     * @param context
     * @param title
     * @param destPath
     * @param items
     * @param callback
     * @return the shown dialog
     */
    public static FCFileCopyMoveDialog show(Context context, String title, String destPath, ArrayList items, ResultCallback callback) {
        // Everything before show only stores data; the views are built later in onCreate, which
        // show triggers.
        FCFileCopyMoveDialog dlg = new FCFileCopyMoveDialog(context);
        // requestFeature is allowed only before content is set, and setContentView in onCreate has
        // not run yet.
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.setTitle(title);
        dlg.title = title;
        // The weak reference lasts until initViews hands the list to the adapter, which keeps a
        // strong one.
        dlg.items = new WeakReference(items);
        dlg.destPath = destPath;
        dlg.callback = callback;

        dlg.show();
        return dlg;
    }

    /**
     * Runs for a cancel, such as the back key, but not for the buttons, which call dismiss rather
     * than cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        callback.run(null);

        // onStop does the same after the dialog is dismissed; clearing the field makes whichever
        // runs second skip it.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }


    @Override
    public void onClick(View v) {
        // The radio choice is saved only on copy or move, never on cancel.
        if (copyBtn == v || moveBtn == v) {
            // If no radio is checked, copyType keeps its earlier value and that earlier value
            // is what gets persisted.
            int checkType = copyTypeGroup.getCheckedRadioButtonId();
            int ct = -1;
            if (checkType == R.id.skipRadio) {
                ct = 0;
                ViewerSettings.getInstance().copyType = ct;
            } else if (checkType == R.id.overwriteRadio) {
                ct = 1;
                ViewerSettings.getInstance().copyType = ct;
            } else if (checkType == R.id.renameRadio) {
                ct = 2;
                ViewerSettings.getInstance().copyType = ct;
            }
            // Written under this key through AppPrefs on every copy or move press; the next
            // dialog's initViews reads the same ViewerSettings field to pre-check a radio.
            AppPrefs.putIntPref(context, "sel_file_browser_copytype_key", ViewerSettings.getInstance().copyType);

            // 1 = copy, 2 = move
            int which = 0;
            if (v == copyBtn) {
                which = 1;
            } else if (v == moveBtn) {
                which = 2;
            }
            // The callback runs before dismiss, so it still sees the dialog showing; dismiss does
            // not trigger onCancel, so no second null result follows.
            callback.run(which);
            dismiss();
        } else if (cancelBtn == v) {
            // The cancel button reports null itself; dismiss is used, so onCancel adds no second
            // null.
            callback.run(null);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, for the same reason as in show.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fc_filecopy_move_dialog);

        // The height is the smaller of the screen height less DensityUtil.dpToPx(20) and
        // DensityUtil.dpToPx(380). For example, if dpToPx gives 60 and 1140, a 1920-pixel screen
        // gets min(1860, 1140) = 1140, and a 1000-pixel screen gets min(940, 1140) = 940.
        float dh = Math.min((int) (context.getResources().getDisplayMetrics().heightPixels - DensityUtil.dpToPx(context, 20.0f)),
                DensityUtil.dpToPx(context, 380.0f));

        //set demension
        WindowManager.LayoutParams lps = getWindow().getAttributes();
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = (int) dh;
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
     * Runs when the dialog is dismissed, including after a cancel, in which case onCancel may
     * already have cleared the receiver.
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
     * Adapter over the caller's list, one row per item, showing its name and a select icon.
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
            // Out-of-range positions give null instead of throwing, and both onItemClick and
            // getView check for it.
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
            // Child views are looked up once per new row and cached in a ViewHolder tag; recycled
            // rows reuse that holder.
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
                // Directories with a positive childCount show it after the name, for example "Docs (
                // 3 )".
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
         * Child views of one row, stored as the row's tag so reuse skips findViewById.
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
            // Media broadcasts carry the volume as a file URI, and a filter with no scheme matches
            // only intents without data, so the scheme is required for any of these actions to
            // arrive.
            f.addDataScheme("file");
            return f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "Received MEDIA event: " + intent);
            // Only acts while the dialog is showing.
            if (FCFileCopyMoveDialog.this.isShowing()) {
                if (FCFileCopyMoveDialog.this.context != null && FCFileCopyMoveDialog.this.context instanceof Activity) {
                    // If the owning Activity is finishing, returns without a callback or dismiss.
                    if (((Activity) FCFileCopyMoveDialog.this.context).isFinishing()) { return; }
                }
                // Reports null as a cancel does; dismiss then runs onStop, which unregisters this
                // receiver.
                FCFileCopyMoveDialog.this.callback.run(null);
                // Any exception from dismiss is logged instead of escaping onReceive.
                try {
                    FCFileCopyMoveDialog.this.dismiss();
                } catch (Exception e1) {
                    AppLog.logThrowable(e1);
                }
            }
        }
    }
}
