/*
 * Shows a two-level help index in an ExpandableListView and opens a detail screen for the chosen
 * entry. onCreate creates the empty lists, binds the list view and adapter, then starts
 * HelpLoadTask. Its background step unzips the help archive from assets into a temp folder, copies
 * PNG assets into the folder for the device language, and parses that folder's Help_Index.hlp JSON
 * into groups and their child items. The adapter is attached only in onPostExecute, after the
 * shared lists are filled. A child click passes the item's title, JSON file path and image folder
 * to HelpDetailActivity.
 */
package help;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.settings.AppPaths;
import org.dalvero.zipperplus.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.Toasts;

public class HelpActivity extends MyActivity implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {

    /**
     * One index group as parsed from the JSON; groupIndex is the group's position in the JSON
     * array, which can differ from its list position when earlier groups were skipped for having
     * no children.
     */
    class HelpGroup {
        long groupIndex;
        String title;
        String key;
        /**
         * active picks the highlighted background in getGroupView; collapsed is rewritten from the
         * list's expanded state each time the group row is bound.
         */
        boolean active;
        boolean collapsed;

        public HelpGroup(long groupIndex, String title, String key, boolean active, boolean collapsed) {
            this.groupIndex = groupIndex;
            this.title = title;
            this.key = key;
            this.active = active;
            this.collapsed = collapsed;
        }
    }

    /**
     * One child entry; fileName is resolved against helpFolder when the entry is clicked, and
     * groupIndex, like HelpGroup's, is the raw JSON index.
     */
    class HelpItem {
        long groupIndex;
        String title;
        String fileName;

        public HelpItem(long groupIndex, String title, String fileName) {
            this.groupIndex = groupIndex;
            this.title = title;
            this.fileName = fileName;
        }
    }

    /**
     * Reads groups and childrenByGroup directly, so it must only be attached after HelpLoadTask
     * has finished filling them; group and child ids are their positions.
     */
    public class MyExpandableListAdapter extends CustomBaseExpandableListAdapter {
        private int normalBgColor;
        private int expandedBgColor;
        private int textColor;

        public MyExpandableListAdapter() {
            super();
            expandedBgColor = Color.parseColor("#FFFAE1");
            normalBgColor = Color.parseColor("#ffffff");
            textColor = Color.parseColor("#6e6e6e");
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children are keyed by list position, not by JSON index; a missing key or a
            // childPosition past the end yields null, which getChildView and onChildClick both
            // tolerate.
            ArrayList<HelpItem> children = childrenByGroup.get(groupPosition);
            if (children != null && childPosition < children.size())
                return children.get(childPosition);
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout itemLayout;
            // Reuses the recycled row when given one; otherwise inflates without attaching, since
            // the list view adds the returned row itself.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemLayout = (LinearLayout) inflater.inflate(R.layout.help_list_childrow, parent, false);
            } else {
                itemLayout = (LinearLayout) convertView;
            }

            TextView titleTv = (TextView) itemLayout.findViewById(R.id.contentTv);
            HelpItem item = (HelpItem) getChild(groupPosition, childPosition);
            if (item != null) {
                titleTv.setText(item.title);
            }
            return itemLayout;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group with no entry in the map reports zero children; loading never stores an
            // empty list, so this covers only missing keys.
            int rtn = 0;
            ArrayList<HelpItem> children = childrenByGroup.get(groupPosition);
            if (children != null && children.size() > 0)
                rtn = children.size();
            return rtn;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition < groups.size())
                return groups.get(groupPosition);
            return null;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LinearLayout itemLayout;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemLayout = (LinearLayout) inflater.inflate(R.layout.help_list_grprow, parent, false);
            } else {
                itemLayout = (LinearLayout) convertView;
            }
            ViewGroup groupRootLayout = (ViewGroup) itemLayout.findViewById(R.id.groupRootLayout);
            TextView groupNameTv = (TextView) itemLayout.findViewById(R.id.help_grpname);
            HelpGroup item = (HelpGroup) getGroup(groupPosition);
            if (item != null) {
                groupNameTv.setText(item.title);
                // Both branches set a color because a recycled row may still carry the previous
                // group's background.
                if (item.active) {
                    groupRootLayout.setBackgroundColor(expandedBgColor);
                } else {
                    groupRootLayout.setBackgroundColor(normalBgColor);
                }

                // Keeps the model's collapsed flag in step with the list's actual expanded state
                // each time the row is drawn.
                if (isExpanded)
                    item.collapsed = false;
                else
                    item.collapsed = true;
            }
            return itemLayout;
        }

        /**
         * Ids are positions, which stay fixed because nothing changes the lists after
         * onPostExecute attaches the adapter.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Loads the help index off the main thread; stopped and isCancelled are both checked through
     * shouldStop between steps, so a stop request ends the work at the next check rather than
     * immediately.
     */
    private class HelpLoadTask extends CommonTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        private boolean stopped;

        /**
         * stop task
         */
        public void stopTask() {
            // Only the first call sets stopped and requests cancellation; later calls do nothing.
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (shouldStop())
                return;
            // create progress dialog
            progressDialog = ProgressDialogs.createProgressDialog(HelpActivity.this);
            progressDialog.setMessage(HelpActivity.this.getString(R.string.msg_wait_a_moment));
            progressDialog.setCanceledOnTouchOutside(true);
            // Tapping outside or pressing back cancels the dialog, which stops the task so the
            // remaining load steps are skipped.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (shouldStop())
                        return;
                    HelpLoadTask.this.stopTask();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (shouldStop())
                return null;
            // load data
            groups.clear();
            childrenByGroup.clear();

            // Everything is unpacked under a HelpFiles folder inside AppPaths.tempDeleteDir,
            // created if absent.
            final File tmpHomeFolder = new File(AppPaths.tempDeleteDir, "HelpFiles");
            if (!tmpHomeFolder.exists())
                tmpHomeFolder.mkdirs();

            try {
                extractHelpZip(tmpHomeFolder.getAbsolutePath());

                if (shouldStop())
                    return null;
                // get device language
                String lang = Locale.getDefault().getLanguage().toLowerCase();
                helpFolder = new File(tmpHomeFolder, lang + File.separator + "json");
                // Only PNG files from the assets help folder are copied; they go beside the JSON
                // so HelpDetailActivity can resolve image names against helpFolder.
                copyAssets("help", helpFolder);
                if (shouldStop())
                    return null;
                // If the language folder does not exist the index is not read, and the list is
                // shown empty.
                if (helpFolder.isDirectory()) {
                    File indexFile = new File(helpFolder, "Help_Index.hlp");

                    String indexJson = readStream(new FileInputStream(indexFile));
                    JSONObject jsonObject = new JSONObject(indexJson);
                    // Expected shape: {groups:[{title,key,child:[{title,filename}]}]}; any missing
                    // key makes getString or getJSONArray throw, which ends parsing and goes to
                    // the catch below with whatever groups were already added.
                    JSONArray arrays = jsonObject.getJSONArray("groups");
                    for (int i = 0; i < arrays.length(); i++) {
                        JSONObject groupObject = (JSONObject) arrays.get(i);
                        String groupTitle = groupObject.getString("title");
                        String groupKey = groupObject.getString("key");
                        ArrayList<HelpItem> children = new ArrayList<HelpItem>();
                        JSONArray child = groupObject.getJSONArray("child");
                        for (int j = 0; j < child.length(); j++) {
                            JSONObject childObject = (JSONObject) child.get(j);
                            String childTitle = childObject.getString("title");
                            String filename = childObject.getString("filename");
                            HelpItem hitem = new HelpItem(i, childTitle, filename);
                            children.add(hitem);
                        }
                        // Groups without children are dropped, so list positions can run behind
                        // JSON indices: if JSON group 1 is empty, JSON group 2 is stored at
                        // position 1 with map key 1, while its groupIndex stays 2.
                        if (children.size() > 0) {
                            HelpGroup group = new HelpGroup(i, groupTitle, groupKey, false, false);
                            groups.add(group);
                            childrenByGroup.put(groups.size() - 1, children);
                        }
                    }
                }
            } catch (final Exception e) {
                AppLog.logThrowable(e);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (shouldStop())
                            return;
                        if (!TextUtils.isEmpty(e.getMessage()))
                            Toasts.showToastDuration(HelpActivity.this, e.getMessage(), Toast.LENGTH_LONG);
                    }
                });
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // After a stop nothing touches the views, so the list is left without an adapter.
            if (shouldStop())
                return;
            if (progressDialog != null)
                progressDialog.dismiss();
            // set adapter
            listView.setAdapter(adapter);
        }

        /**
         * Decodes the whole stream as UTF-8 into a String; the input is closed in finally even if
         * reading fails, and a null stream yields an empty string.
         */
        public String readStream(InputStream is) throws IOException {
            if (is != null) {
                Writer writer = new StringWriter();

                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    is.close();
                }
                return writer.toString();
            } else {
                return "";
            }
        }

        /**
         * Copies each asset under path whose name ends in .png into outDir under the same name, in
         * 1 KB chunks, checking for a stop after every entry; nothing here creates outDir, so it
         * must already exist or FileOutputStream throws.
         */
        private void copyAssets(String path, File outDir) throws IOException {
            String[] sources = getAssets().list(path);
            for (int i = 0; i < sources.length; i++) {
                AppLog.logInfo(sources[i]);
                if (sources[i].endsWith(".png")) {
                    InputStream is = getAssets().open(path + File.separator + sources[i]);
                    try {
                        File out = new File(outDir, sources[i]);
                        OutputStream os = new FileOutputStream(out);
                        try {
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = is.read(buffer)) > 0) {
                                os.write(buffer, 0, read);
                            }
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }
                }
                if (shouldStop())
                    return;
            }
        }

        private boolean shouldStop() {
            return stopped || isCancelled();
        }

        /**
         * Writes each entry to outdir plus the entry name, adding a separator unless the name
         * starts with one, e.g. outdir /x and entry en/json/a.hlp give /x/en/json/a.hlp. Parent
         * folders are created first, directory entries only become folders, and a stop is honored
         * after each file entry. Any exception is logged and swallowed, so a bad archive leaves a
         * partial extraction without failing the load.
         */
        private void unzip(InputStream zipfileStream, String outdir) {
            try {
                ZipInputStream zipInputStream = new ZipInputStream(zipfileStream);
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    StringBuilder currentFullPath = new StringBuilder();
                    currentFullPath.append(outdir);
                    if (!zipEntry.getName().startsWith(File.separator)) {
                        currentFullPath.append(File.separator);
                    }
                    currentFullPath.append(zipEntry.getName());
                    File entryFile = new File(currentFullPath.toString());
                    if (!entryFile.getParentFile().exists()) {
                        entryFile.getParentFile().mkdirs();
                    }
                    if (zipEntry.isDirectory()) {
                        entryFile.mkdirs();
                        continue;
                    } else {
                        FileOutputStream fos = new FileOutputStream(entryFile);
                        byte[] buffer = new byte[1024];
                        int n;
                        while ((n = zipInputStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, n);
                        }
                        fos.close();
                    }
                    if (shouldStop())
                        break;
                }
                zipInputStream.close();

            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        /**
         * Opening the asset can still throw IOException to doInBackground; failures inside unzip
         * are already handled there.
         */
        private void extractHelpZip(String outdir) throws IOException {
            InputStream inputStream = getAssets().open(zipPath);
            try {
                unzip(inputStream, outdir);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * groups holds only groups that have children, in list order; childrenByGroup maps each list
     * position to that group's items. Both are filled on the background thread and read by the
     * adapter on the UI thread.
     */
    private ExpandableListView listView;
    private ArrayList<HelpGroup> groups;
    private HashMap<Integer, ArrayList<HelpItem>> childrenByGroup;
    private MyExpandableListAdapter adapter;
    /**
     * Asset path of the archive unpacked by extractHelpZip.
     */
    private final String zipPath = "help/help.zip";
    /**
     * Language-specific folder set during loading; while it is null, child clicks do nothing.
     */
    private File helpFolder;

    private void bindViews() {
        listView = (ExpandableListView) findViewById(R.id.listview);
    }

    private void initAdapter() {
        adapter = new MyExpandableListAdapter();
        // The activity itself handles both click kinds; the adapter is attached later by
        // onPostExecute.
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
    }

    private void initData() {
        groups = new ArrayList<HelpGroup>();
        childrenByGroup = new HashMap<Integer, ArrayList<HelpItem>>();
    }

    private HelpLoadTask loadTask;

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean rtn = false;
        HelpItem helpItem = (HelpItem) adapter.getChild(groupPosition, childPosition);
        if (helpItem != null) {
            if (helpFolder != null && helpFolder.exists() && helpFolder.isDirectory()) {
                Intent intent = new Intent(HelpActivity.this, HelpDetailActivity.class);
                intent.putExtra("extra_title", helpItem.title);
                // The detail screen reads the JSON from helpFolder joined with the item's
                // fileName, and looks up images in helpFolder itself.
                intent.putExtra("extra_json_fiepath", helpFolder.getAbsolutePath() + File.separator + helpItem.fileName);
                intent.putExtra("extra_image_folder_path", helpFolder.getAbsolutePath());
                startActivity(intent);
                rtn = true;
                return rtn;
            }
        }
        return rtn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        // initData must run before the task starts, since doInBackground clears and fills these
        // lists; bindViews must precede initAdapter, which sets listeners on listView.
        initData();
        bindViews();
        initAdapter();
        loadTask = new HelpLoadTask();
        loadTask.startTask((Void) null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the task makes the pending callbacks skip their UI work after the activity is
        // destroyed.
        if (loadTask != null) {
            loadTask.stopTask();
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }
}
