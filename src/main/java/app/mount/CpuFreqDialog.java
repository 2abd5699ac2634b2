/*
 * Builds a dialog that lists text rows and keeps one row live with per-CPU frequencies. show()
 * finds or inserts the current-frequency row, fills the adapter and shows the dialog. It then
 * starts a Timer whose task reads frequencies off the main thread and posts a rebuild of every
 * adapter row to the main handler. The dialog listeners and the polling share only the cancelled
 * flag and the timer, and every close path sets the one and cancels the other. The adapter splits
 * each row at its first newline into title and content views.
 */
package app.mount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sellatec.app.CpuFreqReader;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

/**
 * Shows text rows in a dialog and, while it is open, rewrites the current-frequency row every two seconds with per-CPU
 * frequencies. Each row is split at its first newline into a title and a content part.
 */
public class CpuFreqDialog {

    /**
     * Row strings in display order; emptied and refilled on every refresh tick.
     */
    private SystemDetailAdapter adapter;
    /**
     * Created only at the end of show(), after the dialog is already visible; it runs timerTask
     * off the main thread.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Rows actually shown, including any current-frequency placeholder inserted by show(); the
     * refresh rebuilds from this array, not from the caller's.
     */
    private String[] lines;
    /**
     * Index into lines of the row whose content is replaced by CPU readings; -1 only while show()
     * is still searching.
     */
    private int selectedIndex;
    /**
     * Every close path sets this flag. It is checked on the timer thread and again on the main
     * thread, so a refresh that was already posted does nothing once the dialog is closed.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    public void show(final Context context, String[] lines) {
        // Null or empty input returns here, before any dialog or timer is created.
        if (lines == null || lines.length == 0)
            return;
        this.lines = lines;
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(null);
        adapter = new SystemDetailAdapter(context);
        selectedIndex = -1;
        // The row to refresh is the first one whose text contains this localized label anywhere,
        // not only in its title.
        String cur_freq = context.getString(R.string.cur_freq);
        for (int i = 0; i < lines.length; i++) {
            if (selectedIndex == -1 && lines[i].contains(cur_freq)) {
                selectedIndex = i;
                break;
            }
        }
        // With no matching row, a placeholder whose title is the label and whose content is empty
        // is inserted at index 1, or appended when there is a single row. For example, [A, B, C]
        // becomes [A, label+newline, B, C] with selectedIndex 1, and [A] becomes [A,
        // label+newline], also index 1.
        if (selectedIndex == -1) {
            List<String> tmpList = new ArrayList<String>(Arrays.asList(lines));
            if (tmpList.size() >= 2) {
                selectedIndex = 1;
            } else {
                selectedIndex = tmpList.size();
            }
            tmpList.add(selectedIndex, cur_freq + "\n");
            lines = tmpList.toArray(new String[tmpList.size()]);
            // The field must hold the expanded array, because the refresh loop indexes this.lines
            // with selectedIndex.
            this.lines = lines;
        }
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            adapter.addItem(line);

        }
        // Tapping any row, not only the frequency row, stops polling and closes the dialog.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    cancelled.set(true);
                    timer.cancel();
                    dialog.dismiss();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
        // A back press or a touch outside cancels the dialog, and Android then dismisses it, so
        // the dismiss listener below runs as well.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    cancelled.set(true);
                    timer.cancel();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface d) {
                try {
                    cancelled.set(true);
                    // The timer is assigned only after dialog.show(), so a dismissal before that
                    // point finds it null.
                    if (timer != null)
                        timer.cancel();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Runs on the Timer thread each tick. If at least one reading is non-empty it posts a
        // single UI rebuild and returns; if every reading is empty, polling stops for good.
        timerTask = new TimerTask() {

            @Override
            public void run() {
                if (cancelled.get())
                    return;
                ArrayList<String> cpuFreqs = CpuFreqReader.readCurrentFrequencies(ImageViewerApp.instance); // get CPU freq
                for (String freq : cpuFreqs) {
                    if (StringUtils.isNotEmpty(freq)) {
                        // Adapter changes and notifyDataSetChanged are done on the main thread
                        // through the application's handler; the runnable captures the cpuFreqs
                        // list read on this tick.
                        ImageViewerApp.instance.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (cancelled.get())
                                    return;
                                try {
                                    // Every row is re-added so the list keeps its order; only the
                                    // selected row's text differs from lines.
                                    adapter.clear();
                                    for (int i = 0; i < CpuFreqDialog.this.lines.length; i++) {
                                        // The row at selectedIndex is rebuilt on every tick.
                                        // For example, title "Cur" with readings ["1200", "
                                        // "] becomes "Cur\nCPU0: 1200\nCPU1: Stopped".
                                        if (i == selectedIndex) {
                                            String title = "";

                                            // The title is the text before the first newline; a
                                            // row without one, or starting with one, gets no
                                            // title, and the adapter then shows the first CPU line
                                            // as the title.
                                            int idx = CpuFreqDialog.this.lines[i].indexOf("\n");
                                            if (idx > 0) {
                                                title = CpuFreqDialog.this.lines[i].substring(0, idx);
                                            }
                                            StringBuilder sb = new StringBuilder();
                                            if (StringUtils.isNotEmpty(title)) {
                                                sb.append(title);
                                            }
                                            for (int ii = 0; ii < cpuFreqs.size(); ii++) {
                                                String cpu = cpuFreqs.get(ii);
                                                // A newline goes before each CPU line except when
                                                // nothing precedes it.
                                                if (sb.length() > 0) {
                                                    sb.append("\n");
                                                }
                                                if (TextUtils.isEmpty(cpu.trim())) {
                                                    cpu = "Stopped";
                                                }
                                                // CPU numbers are list positions, starting at 0.
                                                sb.append("CPU" + ii + ": " + cpu);
                                            }
                                            String lStr = sb.toString();
                                            adapter.addItem(lStr);
                                        } else {
                                            adapter.addItem(CpuFreqDialog.this.lines[i]);
                                        }

                                    }
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }

                            }
                        });
                        // One post per tick is enough because the runnable walks the whole list;
                        // this loop only checks that some reading is non-empty.
                        return;
                    }
                }
                // no frequency reported: stop polling
                CpuFreqDialog.this.timer.cancel();
            }

        };
        timer = new Timer();
        // First read after one second, then every two seconds, each run scheduled relative to the
        // actual start of the previous one (fixed-delay scheduling).
        timer.schedule(timerTask, 1000, 2000);

    }

    /**
     * Holds row strings only; views are built from them in getView.
     */
    private static class SystemDetailAdapter extends BaseAdapter {

        private Context context;
        private List items;
        private LayoutInflater inflater;

        public SystemDetailAdapter(Context context) {
            this.context = context;
            items = new ArrayList();
            inflater = LayoutInflater.from(context);
        }

        public void addItem(String string) {
            items.add(string);
        }

        public void clear() {
            items.clear();
        }

        @Override
        public String getItem(int position) {
            return (String) items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the view's tag, avoiding repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.system_detail_item, parent, false);
                holder = new ViewHolder();
                holder.iconView = (View) convertView.findViewById(R.id.iconIv);
                holder.titleView = (TextView) convertView.findViewById(R.id.titleTv);
                holder.contentView = (TextView) convertView.findViewById(R.id.contentTv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String str = getItem(position);
            // The icon is hidden on every row, including recycled ones.
            holder.iconView.setVisibility(View.GONE);
            int idx = str.indexOf('\n');
            // A newline at index 0 does not split: the whole string, newline included, goes to the
            // title. For example, Cur, newline, CPU0: 1200 gives title Cur and content CPU0: 1200.
            if (idx > 0) {
                String title = str.substring(0, idx);
                String content = str.substring(idx + 1);
                holder.titleView.setText(title);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.contentView.setText(content);
                holder.contentView.setVisibility(View.VISIBLE);
            } else {
                // Without a split the content view is hidden, so a recycled view never shows stale
                // content.
                holder.titleView.setText(str);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.contentView.setVisibility(View.GONE);
            }
            return convertView;
        }

        static class ViewHolder {

            View iconView;
            TextView titleView;
            TextView contentView;
        }
    }

}
