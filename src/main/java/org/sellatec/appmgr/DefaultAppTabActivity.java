/*
 * Hosts two tabs, each running an embedded activity (DefaultAppManager and DefaultSetAppList), and
 * offers the same options menu from the menu key and from a floating button. The back key is
 * forwarded to the activity shown in the current tab so each tab handles its own back navigation.
 * The host handles back itself only when that lookup finds no activity or throws. The floating
 * button builds a popup from the options-menu callbacks and routes its clicks to
 * onOptionsItemSelected, so both menus behave alike.
 */
package org.sellatec.appmgr;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import androidx.appcompat.widget.PopupMenu;

import com.github.clans.fab.FloatingActionButton;

import org.dalvero.zipperplus.R;
import org.test.flashtest.pref.MainPreferences;
import org.test.flashtest.util.AppLog;

public class DefaultAppTabActivity extends TabActivity implements View.OnClickListener
{
    private FloatingActionButton fabMenu;
    private TabHost tabHost;

    @Override
    public void onBackPressed()
    {
        try
        {
            //get current focused Activity
            TabHost tab = this.getTabHost();
            // With intent content, TabHost registers each embedded activity in the
            // LocalActivityManager under its tab tag, so the tag finds the current tab's activity.
            String id = tab.getCurrentTabTag();
            Activity currentActivity = this.getLocalActivityManager().getActivity(id);

            if (currentActivity != null)
            {
                //if you use this ,this method will go to this Activity's onBackPressed()
                currentActivity.onBackPressed();
                // Returning skips super.onBackPressed, which would otherwise finish the whole tab
                // host.
                return;
            }
        }
        catch (Exception e)
        {
            AppLog.logThrowable(e);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (fabMenu == v)
        {
            try
            {
                showPopupMenu(v);
            }
            catch (Exception e)
            {
                AppLog.logThrowable(e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.defaultapp_tab);

        fabMenu = (FloatingActionButton) findViewById(R.id.fab);
        fabMenu.setOnClickListener(this);

        String strTab[] = {
                getString(R.string.defapp_category),
                getString(R.string.defapp_setted_list)
        };

        tabHost = getTabHost();
        tabHost.setup();

        // Tags are "tag0" and "tag1", built from the tab index, and the change listener below
        // compares against the same strings.
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tag" + 0);
        tab1.setContent(new Intent(this, DefaultAppManager.class));
        tab1.setIndicator(strTab[0]);
        tabHost.addTab(tab1);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("tag" + 1);
        tab2.setContent(new Intent(this, DefaultSetAppList.class));
        tab2.setIndicator(strTab[1]);
        tabHost.addTab(tab2);


        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            public void onTabChanged(String tabId)
            {
                if (tabId.equals("tag" + 0))
                {
                    tabHost.setCurrentTab(0);
                }
                else if (tabId.equals("tag" + 1))
                {
                    tabHost.setCurrentTab(1);
                    tabHost.getCurrentView();
                }
            }
        });
        tabHost.setCurrentTab(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.defaulttapp_tab_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Only the settings item has an action; any other item is still reported as handled.
        if (id == R.id.menu_setting)
        {
            startActivity(new Intent(this, MainPreferences.class));
        }
        return true;
    }

    private void showPopupMenu(View view)
    {
        PopupMenu popup = new PopupMenu(this, view);
        // Calling the activity's own menu callbacks fills the popup with the items of the options
        // menu, including any changes made in onPrepareOptionsMenu.
        onCreateOptionsMenu(popup.getMenu());
        onPrepareOptionsMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                onOptionsItemSelected(item);
                return true;
            }
        });
        popup.show();
    }
}
