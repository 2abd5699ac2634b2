/*
 * A tabbed pager of map screens, plus a board tab when ViewerSettings reports Korean, with menu
 * actions to launch an external app, add a download folder, or clear stored search results.
 * onCreate first shows a one-time intro dialog unless a preference records that it was dismissed
 * with the checkbox ticked. initViews runs once that dialog is answered, cancelled or fails. Pager
 * setup is delayed by 100 ms. After that, the adapter keeps each live fragment by position, so
 * page changes, back presses and the menu key can be passed to the BaseMenuFragment at that
 * position.
 */
package org.test.flashtest.minecraft;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.board.BaseMenuFragment;
import app.board.DownloadedMapFragment;
import app.board.BoardListFragment;
import app.board.InstalledMapFragment;

import app.bitmapcache.ViewerSettings;

import app.dialog.DialogHelper;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.minecraft.db.CraftDao;
import org.test.flashtest.minecraft.db.DbManager;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class MineCraftUtilMainActivity extends MyAppCompatActivity
{
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;

    private InstalledMapFragment installedMapFragment;
    private MapPagerAdapter pagerAdapter;
    private DownloadedMapFragment downloadedMapFragment;
    private BoardListFragment gameTalkFragment;




    private void openAddDownloadFolder()
    {
        Intent intent = new Intent(this, MineCraftAddDownloadFolderActivity.class);
        startActivity(intent);
    }



    /**
     * Starts an explicit launcher component by package and class. When that app is not installed,
     * startActivity throws ActivityNotFoundException. That exception is caught here, and its
     * message is toasted only if it is non-empty.
     */
    private void launchMinecraft()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }



    private void initViews()
    {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With at most three pages and a limit of 2, every page stays within the limit from any
        // position, so swiping does not destroy pages and registeredFragments keeps each page once
        // it is created.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);


        setupViewPager();
    }



    /**
     * The confirm action opens the shared database if needed and calls CraftDao.DeleteAll. Any
     * failure is only logged, and the cancel action does nothing beyond its isFinishing check.
     */
    private void confirmDeleteSearchResults()
    {
        DialogHelper.showCancelableDialog(
                this, getString(R.string.minecraft_delete_search_result),
                getString(R.string.minecraft_delete_search_result_exp),
                getString(R.string.ok_btn),
                new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) { return; }

                        try {
                            // Creates and opens the database on the application's static field
                            // only on first use; later calls reuse the same instance.
                            if (ImageViewerApp.minecraftDb == null) {
                                ImageViewerApp.minecraftDb = new DbManager(ImageViewerApp.instance);
                                ImageViewerApp.minecraftDb.OpenDB();
                            }

                            CraftDao dao = new CraftDao(ImageViewerApp.minecraftDb);
                            dao.DeleteAll();
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                },
                getString(R.string.cancel_btn),
                new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) { return; }
                    }
                },
                true
        );
    }




    /**
     * Initialize the viewpager and tabs
     */
    private void setupViewPager()
    {
        tabLayout.setDistributeEvenly(true);
        // Every callback here is empty; the real page handling is the listener added to viewPager
        // below.
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position)
            {
            }
        });


        // pagerAdapter stays null until this runs 100 ms later, which is why onBackPressed and
        // onKeyDown check it for null.
        tabLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) return;

                pagerAdapter = new MapPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setViewPager(viewPager);
            }
        }, 100);

        // lastPage starts at -1, so the first selection always fires, and reselecting the same
        // page is ignored. Every registered fragment that is not gone gets the new position, not
        // just the selected page. Swiping from tab 0 to tab 1 calls onMenuSelected(1) on each live
        // page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int lastPage = -1;

            @Override
            public void onPageSelected(int position)
            {
                if (lastPage != position) {
                    lastPage = position;
                    int totalCount = pagerAdapter.getCount();
                    for (int i = 0; i < totalCount; i++) {
                        BaseMenuFragment fragment = pagerAdapter.getFragmentAt(i);
                        if (fragment != null && !fragment.isFragmentGone()) {
                            fragment.onMenuSelected(position);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }






    public void setDownloadedMapFragment(DownloadedMapFragment downloadedMapFragment)
    {
        this.downloadedMapFragment = downloadedMapFragment;
    }



    public void setGameTalkFragment(BoardListFragment fragment)
    {
        gameTalkFragment = fragment;
    }


    public void setInstalledMapFragment(InstalledMapFragment installedMapFragment)
    {
        this.installedMapFragment = installedMapFragment;
    }



    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // The current page gets the back press first; if its isBackHandled returns true, the
        // activity stays open.
        if (pagerAdapter != null) {
            int currPos = viewPager.getCurrentItem();
            if (currPos >= 0) {
                BaseMenuFragment fragment = pagerAdapter.getFragmentAt(currPos);
                if (fragment != null && !fragment.isFragmentGone()) {
                    if (fragment.isBackHandled()) {
                        return;
                    }
                }
            }
        }
        super.onBackPressed();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this comes ahead of both
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_craft_util_main);


        boolean checkedIntroMsg = AppPrefs.getBooleanPrefOr(MineCraftUtilMainActivity.this, "pref_min_checked_intro_msg", false);

        if (checkedIntroMsg) {
            initViews();
            return;
        }

        try {
            //처음 실행시에 안내 메시지를 보여준다.
            String title = getString(R.string.notice_caption);
            String msg = getString(R.string.minecraft_intro_explain);

            SpannableString spannable = new SpannableString(msg);
            // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the
            // message into spans. Those spans become clickable only once a LinkMovementMethod is
            // set on the message view after show().
            Linkify.addLinks(spannable, Linkify.ALL);

            AlertDialog.Builder dlgBuilder = new RoundCornerAlertDialogBuilder(this).setTitle(title).setMessage(spannable);

            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            // The left padding is 15 dp, and the top, right and bottom are each 10 dp.
            int padding = (int) DensityUtil.dpToPx(15);
            container.setPadding(padding, (int) DensityUtil.dpToPx(10), (int) DensityUtil.dpToPx(10), (int) DensityUtil.dpToPx(10));
            final AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
            checkBox.setText(getString(R.string.noMoreSee_cb));
            checkBox.setChecked(false);
            container.addView(checkBox);
            dlgBuilder.setView(container);

            dlgBuilder.setIcon(DialogHelper.getInfoIcon(2));

            DialogInterface.OnClickListener dlgBtnListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The skip preference is saved only when OK is pressed with the box
                        // ticked. Closing with back does not save it, so the notice appears again
                        // on the next launch.
                        if (checkBox.isChecked()) {
                            AppPrefs.putBooleanPref(MineCraftUtilMainActivity.this, "pref_min_checked_intro_msg", true);
                        }
                        //메인 화면을 초기화 한다.
                        initViews();
                    }
                }
            };

            // The dialog is cancelable by default, so this listener makes sure the pager is still
            // built when the user dismisses the notice with back.
            dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    //메인 화면을 초기화 한다.
                    initViews();
                }
            });
            dlgBuilder.setPositiveButton(R.string.ok, dlgBtnListener);
            AlertDialog dlg = dlgBuilder.show();

            // The message view exists only once the dialog has been created, so this lookup has to
            // follow show().
            TextView mTextView = (TextView) dlg.findViewById(android.R.id.message);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception e) {
            AppLog.logThrowable(e);

            //에러가 발생하면 그냥 메인 화면을 보여준다.
            initViews();
            return;
        }
    }



    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The menu key is always consumed here, even when no adapter or fragment exists yet. Only
        // the current page's fragment receives it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (pagerAdapter != null) {
                    int currPos = viewPager.getCurrentItem();
                    if (currPos >= 0) {
                        BaseMenuFragment fragment = pagerAdapter.getFragmentAt(currPos);
                        if (fragment != null) {
                            fragment.onKeyOpenSubmenu(keyCode, event);
                        }
                    }
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each of the three handled items returns true; any other id goes to the base class.
        int itemId = item.getItemId();
        if (itemId == R.id.menu_launch_minecraft) {
            launchMinecraft();
            return true;
        } else if (itemId == R.id.menu_add_map_folder) {
            openAddDownloadFolder();
            return true;
        } else if (itemId == R.id.menu_delete_search_result) {
            confirmDeleteSearchResults();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Page count and titles are fixed at construction, so the board tab exists only when the
     * adapter is built in Korean mode.
     */
    class MapPagerAdapter extends FragmentPagerAdapter
    {
        private String[] pageTitles;
        /**
         * Filled in instantiateItem and cleared in destroyItem, so it holds only pages that are
         * currently attached. The entries are stored raw and cast back to BaseMenuFragment in
         * getFragmentAt.
         */
        SparseArray registeredFragments = new SparseArray();

        public MapPagerAdapter(FragmentManager fm)
        {
            super(fm);

            if (ViewerSettings.getInstance().isKorean) {
                //한국어일때는 게임 토크를 추가한다.
                pageTitles = new String[] {
                        getString(R.string.minecraft_util_downloaded_mapfile),
                        getString(R.string.minecraft_installed_maplist),
                        getString(R.string.minecraft_game_talk)
                };
            } else {
                pageTitles = new String[] {
                        getString(R.string.minecraft_util_downloaded_mapfile),
                        getString(R.string.minecraft_installed_maplist)
                };
            }
        }


        /**
         * Returns null for a position with no attached fragment, for example before the adapter's
         * first layout pass.
         */
        public BaseMenuFragment getFragmentAt(int position) {
            return (BaseMenuFragment) registeredFragments.get(position);
        }



        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }


        @Override
        public int getCount() {
            return pageTitles.length;
        }

        /**
         * Case 2 is reachable only when pageTitles has three entries, because getCount bounds the
         * positions the pager asks for.
         */
        @Override
        public Fragment getItem(int position)
        {
            switch (position) {
                case 0:
                    return new DownloadedMapFragment();
                case 1:
                    return new InstalledMapFragment();
                case 2:
                    return new BoardListFragment();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return pageTitles[position];
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Registering here rather than in getItem also captures fragments that the
            // FragmentManager restored by tag, since getItem is skipped for those.
            BaseMenuFragment fragment = (BaseMenuFragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }
    }
}
