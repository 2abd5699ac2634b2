/*
 * Gathers the selected entries of a mixed item list and shows a combined details dialog for them,
 * or a toast when none is selected. On the background thread, collectDetails turns selected
 * CachedImage and ImageInfo entries into paths and builds parallel label and value lists. These
 * hold a size row with a calculating placeholder, a content header and a bulleted list of up to
 * maxItems names. onPostExecute, on the UI thread, passes the three lists to MultiFileInfoDialog
 * unless a stop was requested or the activity is finishing. It then drops every reference so the
 * task cannot be reused.
 */
package org.test.flashtest.browser.task;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.filebrowser.copymove.CachedImage;

import app.bitmapcache.ImageInfo;

import java.io.File;
import java.util.ArrayList;

import app.dialog.DialogHelper;
import app.details.MultiFileInfoDialog;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ProgressDialogTask;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

public class DetailFileListTask extends ProgressDialogTask {

    private Activity activity;
    /**
     * A mixed list: only CachedImage and ImageInfo entries are used, and anything else is ignored.
     */
    private ArrayList<?> items;
    /**
     * Caps how many names go into the content text; the size row and paths still cover every
     * selected entry.
     */
    private final int maxItems = 200;

    /**
     * labels and values are parallel: entry i of one pairs with entry i of the other, and an empty
     * label marks the unlabeled names block.
     */
    private ArrayList<String> labels;
    private ArrayList<String> values;
    private ArrayList<String> paths;


    public DetailFileListTask(Activity activity, ArrayList<?> items) {
        super(activity, true, activity.getString(R.string.reading_a_file));
        paths = new ArrayList<String>();
        labels = new ArrayList<String>();
        values = new ArrayList<String>();
        this.activity = activity;
        this.items = items;
    }

    /**
     * Produces exactly three label/value pairs when something is selected, and leaves both lists
     * empty otherwise.
     */
    private void collectDetails() {
        if (items != null && items.size() > 0) {

            for (Object o : items) {
                if (o instanceof CachedImage) {
                    CachedImage fileItem = (CachedImage) o;
                    // An CachedImage is collected only when its selected flag is set.
                    if (fileItem.selected) {
                        paths.add(fileItem.absolutePath);
                    }
                } else if (o instanceof ImageInfo) {
                    ImageInfo fileItem = (ImageInfo) o;
                    if (fileItem.checked && fileItem.checked) {
                        paths.add(fileItem.path);
                    }
                }
            }

            // Leaves labels and values empty, and onPostExecute then shows the no-selection toast.
            if (paths.size() == 0) {
                return;
            }

            labels.add(activity.getString(R.string.file_info_size));
            values.add(activity.getString(R.string.calculating));

            labels.add(activity.getString(R.string.file_info_content));
            values.add("");
            StringBuilder sb = new StringBuilder();
            // Names are joined by newlines with none after the last one when the list fits. For
            // example, 3 paths give "· a\n· b (folder) \n· c". With 250 paths, the 200th name
            // still gets a newline because 199 < 249, so the marker starts on its own line.
            for (int i = 0; i < paths.size() && i < maxItems; i++) {
                final File file = new File(paths.get(i));
                sb.append("\u00B7 " + file.getName());
                if (file.isDirectory()) {
                    sb.append(" (" + activity.getString(R.string.file_info_folder) + ") ");
                }
                if (i < paths.size() - 1) {
                    sb.append("\n");
                }
            }
            // only mark the list as truncated when entries were left out
            if (paths.size() > maxItems) {
                sb.append("...more...\n");
            }

            labels.add("");
            values.add(sb.toString());

            return;
        }
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        if (isStopRequested())
            return null;

        try {
            collectDetails();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Stop state is sampled before the superclass handler runs.
        boolean stopped = isStopRequested();
        super.onPostExecute(result);
        try {
            if (!stopped) {
                try {
                    if (!activity.isFinishing()) {
                        if (paths.size() != 0) {
                            Drawable icon = null;
                            // The info icon variant passed to DialogHelper.getInfoIcon depends on
                            // the theme: 2 for a light theme, 0 otherwise.
                            if (ThemeUtils.isLightTheme(activity)) {
                                icon = ResourcesCompat.getDrawable(activity.getResources(), DialogHelper.getInfoIcon(2), null);
                            } else {
                                icon = ResourcesCompat.getDrawable(activity.getResources(), DialogHelper.getInfoIcon(0), null);
                            }
                            String title = activity.getString(R.string.file_details);
                            new MultiFileInfoDialog().showDetails(activity, title, labels, values, paths, icon, 0, 1);
                        } else {
                            Toasts.showToastDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        } finally {
            // Runs whether or not the dialog was shown, so the finished task holds no reference to
            // the activity; any later use of these lists would fail.
            activity = null;
            labels = null;
            values = null;
            paths = null;
        }
    }
}
