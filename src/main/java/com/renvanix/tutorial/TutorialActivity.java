/*
 * Shows a nine-page swipeable tutorial, each page with an image and a step text, and a page
 * indicator bound to the pager. The adapter pairs each position with entries from three parallel
 * arrays and hands them to a new page fragment through its arguments bundle. The fragment reads
 * those arguments in onCreate, fills its views in onCreateView, and shows a close button on the
 * last page only, which finishes the host activity.
 */
package com.renvanix.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import app.bitmapcache.ViewerSettings;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.InkPageIndicator;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.FileIntentUtils;

import app.ui.ArgsClearingFragment;

public class TutorialActivity extends MyAppCompatActivity {

    // Our viewPager
    private ViewPager pager;

    // Our PagerAdapter (Given that we use a FragmentPagerAdapter)
    private TutorialPagerAdapter pagerAdapter;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated views use it.
        if (ViewerSettings.getInstance().appTheme == 1) {
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_tutorial_act_layout1);
        setTitle(R.string.how_to_use);

        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        // Bind the page indicator to the pager
        View indicator = findViewById(R.id.indicator);
        // The layout can hold either kind of indicator, and each is bound to the same pager.
        if (indicator instanceof CirclePageIndicator) {
            CirclePageIndicator cpi = (CirclePageIndicator) indicator;
            cpi.setViewPager(pager);
            cpi.setFillColor(Color.parseColor("#0000ff"));
            cpi.setStrokeColor(Color.parseColor("#0000ff"));
        } else {
            InkPageIndicator ipi = (InkPageIndicator) indicator;
            ipi.setViewPager(pager);
        }
    }

    class TutorialPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        /**
         * titles, imageResIds and stepTexts are parallel arrays indexed by page position, so all
         * three must keep the same length of nine entries.
         */
        final String[] titles = new String[]{
                "Page1",
                "Page2",
                "Page3",
                "Page4",
                "Page5",
                "Page6",
                "Page7",
                "Page8",
                "Page9"
        };

        final int[] imageResIds = new int[]{
                R.drawable.wt_tutorial1,
                R.drawable.wt_tutorial2,
                R.drawable.wt_tutorial3,
                R.drawable.wt_tutorial4,
                R.drawable.wt_tutorial5,
                R.drawable.wt_tutorial6,
                R.drawable.wt_tutorial7,
                R.drawable.wt_tutorial8,
                R.drawable.wt_tutorial9,
        };

        /**
         * These getString calls run when the adapter is built, which happens in onCreate after the
         * layout is set, so the activity's resources are already available.
         */
        final String[] stepTexts = new String[]{
                getString(R.string.msg_tutorial_step1),
                getString(R.string.msg_tutorial_step2),
                getString(R.string.msg_tutorial_step3),
                getString(R.string.msg_tutorial_step4),
                getString(R.string.msg_tutorial_step5),
                getString(R.string.msg_tutorial_step6),
                getString(R.string.msg_tutorial_step7),
                getString(R.string.msg_tutorial_step8),
                getString(R.string.msg_tutorial_step9),
        };

        /**
         * The page count comes from titles, and getItem indexes the other two arrays with
         * positions below it.
         */
        private int pageCount = titles.length;

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            int resId = imageResIds[position];
            String stepText = stepTexts[position];
            // Each page receives the total count so it can tell whether it is the last page.
            return TutorialPageFragment.newInstance(position, resId, pageCount, stepText);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the array for any position.
            return titles[position % titles.length];
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public int getIconResId(int index) {
            // The same icon is returned for every page.
            return R.drawable.ab_box;
        }
    }

    /**
     * Holds one tutorial page, built from the index, image, page count and text in its arguments
     * bundle. The host activity is kept from onAttach so the close button can finish it.
     */
    public static class TutorialPageFragment extends ArgsClearingFragment implements View.OnClickListener {
        private ImageView imageView;
        private TextView expText;
        private Button closeButton;
        int pageIndex;
        int imageResId;
        int pageCount;
        String text;
        Activity activity;

        private void bindViews(View rootView) {
            expText = (TextView) rootView.findViewById(R.id.expTv);
            imageView = (ImageView) rootView.findViewById(R.id.imageIv);
            closeButton = (Button) rootView.findViewById(R.id.closeButton);

            expText.setText(text);
            imageView.setImageResource(imageResId);

            // Only the last page shows the close button
            if (pageIndex == pageCount - 1) {
                closeButton.setOnClickListener(this);
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }

        public static TutorialPageFragment newInstance(int pageIndex, int resourceId, int pageCount, String text) {
            TutorialPageFragment fragment = new TutorialPageFragment();
            // The 1 is only a starting capacity, and the bundle grows to hold all four entries.
            Bundle args = new Bundle(1);
            // These keys must match the ones read in onCreate, or the page gets default values.
            args.putInt("pos", pageIndex);
            args.putInt("resourceid", resourceId);
            args.putInt("totalpage", pageCount);
            args.putString("text", text);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // The activity reference is kept only when the context is an Activity, so onClick
            // checks it for null before finishing.
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
        }

        @Override
        public void onClick(View v) {
            if (closeButton == v) {
                if (activity != null) {
                    activity.finish();
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments, the fields keep their defaults of 0 and null.
            if (getArguments() != null) {
                pageIndex = getArguments().getInt("pos");
                imageResId = getArguments().getInt("resourceid");
                pageCount = getArguments().getInt("totalpage");
                text = getArguments().getString("text");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The page is inflated without a parent, and bindViews fills in the text, the image
            // and the close button before the view is returned.
            View rootView = inflater.inflate(R.layout.wifi_tutorial_act_page1, null);
            bindViews(rootView);
            return rootView;
        }
    }
}
