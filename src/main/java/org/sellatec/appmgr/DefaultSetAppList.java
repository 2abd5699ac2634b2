/*
 * Lists apps that have preferred activities registered with the package manager, one sorted row
 * per package, each with a button that opens the intent DefaultAppHelper builds for that package.
 * Each onResume stops any running LoadAppsTask and starts a new one. In doInBackground the task
 * groups the preferred filters by package, and in onPostExecute it replaces the outer apps list
 * that AppListAdapter2 reads and refreshes the list. A separate help button shows one
 * DefaultAppHelpView popup at a time.
 */
package org.sellatec.appmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.defaults.DefaultAppHelpView;
import app.defaults.DefaultAppHelper;

import ga.AppEntry;
import tutorial.TutorialDismissListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ViewUtil;

public class DefaultSetAppList extends MyActivity implements View.OnClickListener
{
    private ListView appListView;
    private AppListAdapter2 adapter;
    /**
     * Raw list of AppEntry objects; LoadAppsTask replaces it as a whole rather than editing it in
     * place, so the adapter never sees a partly built list.
     */
    private ArrayList apps;
    private LoadAppsTask loadTask;
    private DefaultAppHelpView helpPopup;
    private ImageButton clearHelpButton;
    private DefaultAppHelper appHelper;

    private void initViews()
    {
        appListView = (ListView) this.findViewById(R.id.appListView);
        clearHelpButton = (ImageButton) this.findViewById(R.id.clearHelpBtn);
        clearHelpButton.setOnClickListener(this);
    }

    private void initList()
    {
        apps = new ArrayList();
        adapter = new AppListAdapter2(this);
        appListView.setAdapter(adapter);
        appListView.setDrawSelectorOnTop(true);
        ViewUtil.setListSelector(appListView, this);
    }

    @Override
    public void onClick(View v)
    {
        if (clearHelpButton == v)
        {
            // Dismissing the previous popup first keeps repeated taps from stacking several help
            // views.
            if (helpPopup != null)
            {
                helpPopup.dismiss();
            }
            helpPopup = new DefaultAppHelpView(this);
            helpPopup.setBackgroundImage(R.drawable.defapp_help_clear);
            helpPopup.setDismissListener(new TutorialDismissListener()
            {
                @Override
                public void onDismiss()
                {
                }
            });
            helpPopup.onViewClicked(clearHelpButton);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so this comes before
        // setContentView; it enables the title-bar spinner that LoadAppsTask switches on and off.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.defaultapp_set_list);

        appHelper = new DefaultAppHelper(this);

        initViews();
        initList();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (loadTask != null)
        {
            loadTask.stopTask();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloading on each resume picks up defaults changed while the user was elsewhere;
        // stopping the old task sets its flag so its result cannot overwrite the new one.
        if (loadTask != null)
        {
            loadTask.stopTask();
        }
        loadTask = new LoadAppsTask();
        loadTask.startTask(new Void[]{null});
    }

    class AppListAdapter2 extends BaseAdapter implements View.OnClickListener
    {
        private LayoutInflater inflater;
        private Context context;

        public AppListAdapter2(Context con)
        {
            this.context = con;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount()
        {
            return apps.size();
        }

        public Object getItem(int position)
        {
            if (position >= 0 && position < apps.size())
            {
                return apps.get(position);
            }
            return null;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup table)
        {
            View view = null;
            ViewHolder vh = null;

            // View recycling: a new row stores its child views in a ViewHolder tag, and a recycled
            // row reuses them.
            if (convertView == null)
            {
                vh = new ViewHolder();
                view = inflater.inflate(R.layout.defaultapp_set_item, null);
                vh.icon = (ImageView) view.findViewById(R.id.appIconIv);
                vh.name = (TextView) view.findViewById(R.id.appNameTv);
                vh.clearButton = (Button) view.findViewById(R.id.clearButton);
                view.setTag(vh);
            }
            else
            {
                view = convertView;
                vh = (ViewHolder) view.getTag();
            }

            AppEntry entry = (AppEntry) getItem(position);
            if (entry != null)
            {
                vh.icon.setImageBitmap(entry.icon);
                vh.name.setText(entry.label);
                vh.clearButton.setOnClickListener(this);
                // The row position is stored on the button so the shared click handler can find
                // the entry; because rows are recycled, the tag is rewritten on every bind.
                vh.clearButton.setTag(position);
            }
            else
            {
                // Clearing the listener and tag keeps a recycled row from acting on a stale
                // position.
                vh.clearButton.setOnClickListener(null);
                vh.clearButton.setTag(null);
            }
            return view;
        }

        @Override
        public void onClick(View v)
        {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer)
            {
                int position = (Integer) tag;
                // The entry is looked up again by position because the list may have been replaced
                // and shortened since the row was bound; getItem returns null for an out-of-range
                // position, and a null intent below simply does nothing.
                AppEntry app = (AppEntry) adapter.getItem(position);
                if (app != null)
                {
                    try
                    {
                        Intent i = appHelper.createAppSettingsIntent(app.packageName);
                        if (i != null)
                        {
                            DefaultSetAppList.this.startActivity(i);
                        }
                    }
                    catch (Exception e)
                    {
                        AppLog.logThrowable(e);

                    }
                }
            }
        }
    }

    class ViewHolder
    {
        public ImageView icon;
        public TextView name;
        public Button clearButton;
    }

    class LoadAppsTask extends CommonTask<Void, Void, Void>
    {
        private ArrayList result;
        private boolean stopped = false;

        public LoadAppsTask()
        {
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // Hides the spinner that onPreExecute turned on.
            setProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

        /**
         * The flag is set before cancel so that a run which keeps going still discards its result
         * in onPostExecute.
         */
        public void stopTask()
        {
            stopped = true;
            this.cancel(true);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            if (stopped)
            {
                this.cancel(true);
                return null;
            }

            result = new ArrayList();
            List<IntentFilter> list = new ArrayList<IntentFilter>();
            List<ComponentName> hlist = new ArrayList<ComponentName>();
            PackageManager pm = getPackageManager();

            // getPreferredActivities fills the two lists in parallel, so the filter at index i
            // belongs to the component at index i; a null package name asks for all packages.
            pm.getPreferredActivities(list, hlist, null);

            // Keyed by package name, so filters from one app merge into one entry and rows come
            // out sorted by package. For example, two filters from a.b and one from c.d give two
            // rows, with a.b and its two filters first.
            TreeMap<String, AppEntry> map = new TreeMap<String, AppEntry>();

            // If an exception stops the loop partway, the entries already collected are kept,
            // because the map is copied out after the catch.
            try
            {
                // The loop runs over the component list and indexes the filter list with the same
                // i.
                int size = hlist.size();
                for (int i = 0; i < size; i++)
                {
                    ComponentName componentName = hlist.get(i);
                    IntentFilter intentFilter = list.get(i);
                    String packageName = componentName.getPackageName();

                    AppEntry entry = map.get(packageName);
                    if (entry == null)
                    {
                        entry = new AppEntry();
                        entry.init(appHelper, DefaultSetAppList.this, packageName);
                        entry.addFilter(intentFilter);
                        map.put(packageName, entry);
                    }
                    else
                    {
                        entry.addFilter(intentFilter);
                    }
                }
            }
            catch (Exception e)
            {
                AppLog.logThrowable(e);
            }
            Collection<AppEntry> values = map.values();
            result.addAll(values);
            // A stop requested during the scan marks the task cancelled, so onPostExecute ignores
            // the result.
            if (stopped)
            {
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // No UI update once the activity is finishing.
            if (DefaultSetAppList.this.isFinishing())
                return;

            setProgressBarIndeterminateVisibility(false);

            if (!stopped && !isCancelled())
            {
                // Assigning the field swaps the adapter's data, because the adapter reads apps
                // directly rather than holding its own copy.
                apps = result;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
