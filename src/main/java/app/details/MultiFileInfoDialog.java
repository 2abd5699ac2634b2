/*
 * Shows a dialog of key/value rows summarising several paths, and fills in the total size and the
 * file and folder counts from a background thread. showDetails binds the caller's lists to an
 * adapter, shows the dialog and starts PathsSizeThread over the paths. The thread sums every entry
 * and posts both results together to the activity's UI thread, where setSizeText and setCountsText
 * overwrite their rows by index. Closing the dialog nulls the dialog field and calls reset, which
 * cancels the thread and clears the rows, so late results are dropped.
 */
package app.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FormatUtil;
import clipboard.ClipboardHelper;

/**
 * a dialog to provide detailed information of multiple files
 */
public class MultiFileInfoDialog {
    /**
     * Weak, so this object does not keep the activity alive; the long-click listener checks get()
     * for null before using it.
     */
    private WeakReference<Context> contextRef;

    private AlertDialog dialog;
    private ListView listView;
    private MultiDetailAdapter adapter;
    /**
     * The caller's lists, held by reference: row i shows keys[i] beside values[i], and reset
     * clears both.
     */
    private ArrayList<String> keys;
    private ArrayList<String> values;
    /**
     * Paths to measure, held by reference and read by the worker thread.
     */
    private ArrayList<String> paths;

    private LayoutInflater inflater;
    /**
     * Row indices the two setters write to; an index outside values makes its setter do nothing.
     */
    private int sizeIndex;
    private int countsIndex;
    private PathsSizeThread worker;

    /**
     * Runs from every close listener. It hides the list, makes the worker stop at its next
     * cancellation check, and empties the caller's lists.
     */
    private void reset() {
        listView.setVisibility(View.INVISIBLE);

        if (worker != null) {
            worker.cancel();
        }

        if (keys != null) {
            keys.clear();
        }
        if (values != null) {
            values.clear();
        }
    }

    public MultiFileInfoDialog() {
    }

    /**
     * Needs an Activity because the worker checks isFinishing and posts through runOnUiThread. The
     * thread is started after show, so dialog is non-null when its result arrives.
     */
    public void showDetails(Activity activity, String title, ArrayList<String> keys, ArrayList<String> values, ArrayList<String> paths, Drawable icon, int sizeIndex, int countsIndex) {
        this.contextRef = new WeakReference<>(activity);
        this.keys = keys;
        this.values = values;
        this.paths = paths;
        this.sizeIndex = sizeIndex;
        this.countsIndex = countsIndex;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        listView = (ListView) v.findViewById(R.id.detailList);
        adapter = new MultiDetailAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int pos, long arg3) {
                // Long-pressing a row copies its value text to the clipboard; returning false
                // leaves the event unconsumed.
                if (pos >= 0 && pos < MultiFileInfoDialog.this.values.size()) {
                    String text = MultiFileInfoDialog.this.values.get(pos);
                    if (MultiFileInfoDialog.this.contextRef != null && MultiFileInfoDialog.this.contextRef.get() != null) {
                        ClipboardHelper.copyText(text, MultiFileInfoDialog.this.contextRef.get());
                    }
                }
                return false;
            }
        });

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setTitle(title);
        builder.setView(v);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nulling dialog before reset makes the setters ignore a result the worker still
                // posts.
                MultiFileInfoDialog.this.dialog = null;
                reset();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MultiFileInfoDialog.this.dialog = null;
                reset();
            }
        });
        builder.setIcon(icon);
        dialog = builder.create();

        // Also fires after OK or cancel dismiss the dialog, so reset can run twice; repeating it
        // is harmless.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MultiFileInfoDialog.this.dialog = null;
                reset();
            }
        });
        dialog.show();

        // calculate folder size
        worker = new PathsSizeThread(activity, this, paths);
        worker.start();
    }

    /**
     * set counts text
     */
    public void setCountsText(String countsText) {
        // Drops the update once the dialog has closed, or when countsIndex lies outside values,
        // e.g. after reset emptied the list.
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
        if (sizeIndex < 0 || sizeIndex >= values.size())
            return;
        values.set(sizeIndex, sizeText);
        adapter.notifyDataSetChanged();
    }


    /**
     * Non-static inner class, so besides detailsRef it also holds an implicit reference to the
     * enclosing dialog.
     */
    private class PathsSizeThread extends Thread {
        WeakReference<Activity> contextRef;
        WeakReference<MultiFileInfoDialog> detailsRef;
        ArrayList<String> paths;
        /**
         * Volatile because cancel is called on the UI thread while this thread reads the flag.
         */
        volatile boolean canceled;

        long totalSize;

        int fileCount;
        int folderCount;

        public PathsSizeThread(Activity activity, MultiFileInfoDialog details, ArrayList<String> paths) {
            this.contextRef = new WeakReference<>(activity);
            this.detailsRef = new WeakReference<>(details);
            this.paths = paths;
            this.canceled = false;
        }

        /**
         * Cancelled when cancel was called, when the activity or the dialog has been collected, or
         * when the activity is finishing. Each condition latches canceled for later checks.
         */
        private boolean isCanceled() {
            boolean isCanceled = false;
            if (this.canceled) {
                isCanceled = true;
            } else {
                if (contextRef == null || contextRef.get() == null) {
                    this.canceled = true;
                    isCanceled = true;
                } else if (contextRef.get().isFinishing()) {
                    this.canceled = true;
                    isCanceled = true;
                } else if (detailsRef == null || detailsRef.get() == null) {
                    this.canceled = true;
                    isCanceled = true;
                }
            }
            return isCanceled;
        }

        /**
         * Adds only the descendants of targetFile to the counts; run counts targetFile itself.
         * Returns 0 for a missing path or a plain file, and run passes only directories.
         */
        public long computeSize(File targetFile) throws Exception {
            if (isCanceled()) {
                throw new Exception("canceled by user");
            }

            if (!targetFile.exists()) {
                return 0;
            }

            if (!targetFile.isDirectory()) {
                return 0;
            }

            long size = 0;
            Queue<File> files = new LinkedList<>();
            files.add(targetFile);

            while (!files.isEmpty()) {
                if (isCanceled()) {
                    throw new Exception("canceled by user");
                }
                File file = files.poll();
                if (file == null)
                    continue;

                // A null from listFiles, for an unreadable directory or an I/O error, skips that
                // directory.
                File[] childFiles = file.listFiles();
                if (childFiles == null)
                    continue;

                for (File f : childFiles) {
                    if (f.isDirectory()) {
                        files.add(f);
                        ++folderCount;
                    } else if (f.isFile()) {
                        ++fileCount;
                        size = size + f.length();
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
            super.run();

            if (isCanceled()) {
                return;
            }
            // Reset here because computeSize only adds to the counters.
            this.totalSize = 0;
            this.fileCount = this.folderCount = 0;

            try {
                // if activity was already finished
                if (contextRef.get().isFinishing()) {
                    return;
                }
                // calculate total size
                for (String path : paths) {
                    if (isCanceled()) {
                        return;
                    }
                    File file = new File(path);
                    if (file.isDirectory()) {
                        ++folderCount;
                        totalSize += computeSize(file);
                    } else {
                        ++fileCount;
                        totalSize += file.length();
                    }
                    try {
                        // Pauses 10 ms after each path; an interruption is logged and the loop
                        // continues.
                        Thread.sleep(10);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }

                // if canceled, skip the below operation
                if (isCanceled()) {
                    return;
                }

                // A negative total posts nothing, leaving both rows as the caller set them.
                if (totalSize < 0) {
                    return;
                }

                // Size and counts are posted in one runnable after the whole list is summed. The
                // body checks isCanceled again because the dialog can close first.
                contextRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isCanceled())
                            return;

                        // set size text
                        String sizeString = FormatUtil.formatFileSizeWithBytes(contextRef.get(), totalSize);
                        detailsRef.get().setSizeText(sizeString);

                        // set counts text
                        StringBuilder buff = new StringBuilder();
                        buff.append(contextRef.get().getString(R.string.file_info_file)).append(fileCount).append(", ");
                        buff.append(contextRef.get().getString(R.string.file_info_folder)).append(folderCount);
                        detailsRef.get().setCountsText(buff.toString());
                    }
                });
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
            }
        }
    }


    /**
     * Binds the same row layout as the single-file dialog, but it has no permission row and
     * handles no button clicks.
     */
    private class MultiDetailAdapter extends BaseAdapter {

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
            ViewGroup item;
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
            // The shared row layout includes a change button, which is always hidden here.
            changeButton.setVisibility(View.GONE);

            return item;
        }
    }
}
