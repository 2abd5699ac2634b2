/*
 * Shows a seven-page tutorial in a ViewPager that the user swipes through, with a page indicator
 * bound to the same pager. The adapter turns each position into a fragment, using parallel arrays
 * of titles, images and step texts indexed by position. The first six pages are PageFragment
 * instances with an image and text, and the final page is a LastPageFragment with a close button.
 * Each fragment gets its data through an argument Bundle, reads it in onCreate and binds it in
 * onCreateView. Tapping a close button finishes the hosting activity.
 */
package org.test.flashtest.browser.smb.tutorial;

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
import app.ui.ArgsClearingFragment;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.InkPageIndicator;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.FileIntentUtils;

public class SmbTutorialAct extends MyAppCompatActivity {

  private ViewPager pager;

  private TutorialPagerAdapter pagerAdapter;


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    FileIntentUtils.applyLanguage(this);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    ViewerSettings setting = ViewerSettings.getInstance();
    // setTheme must run before super.onCreate and setContentView, or the views are built with the
    // default theme. The dark theme is used only when appTheme is 1.
    if (setting.appTheme == 1) {
      setTheme(R.style.AppCompat_NoActionBar_Black900);
    }
    super.onCreate(bundle);
    setContentView(R.layout.wifi_tutorial_act_layout1);
    setTitle(R.string.how_to_use);

    pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
    pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);
    View mPageIndicator = findViewById(R.id.indicator);
    // The layout decides which indicator type is present; anything that is not a
    // CirclePageIndicator is cast to InkPageIndicator, so the indicator view must be one of these
    // two types.
    if (mPageIndicator instanceof CirclePageIndicator) {
      CirclePageIndicator pageIndicator = (CirclePageIndicator) mPageIndicator;
      pageIndicator.setViewPager(pager);
      pageIndicator.setFillColor(Color.parseColor("#0000ff"));
      pageIndicator.setStrokeColor(Color.parseColor("#0000ff"));
    } else {
      ((InkPageIndicator) mPageIndicator).setViewPager(pager);
    }
  }


  /**
   * Builds one fragment per position, and getItem decides which fragment class to use from the
   * position.
   */
  class TutorialPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    /**
     * The titles, icons and stepTexts arrays run in parallel by page position, and pageCount is
     * taken from titles, so all three must keep the same length (7) or getItem throws on an
     * out-of-range index.
     */
    final String[] titles = {
        "Page1",
        "Page2",
        "Page3",
        "Page4",
        "Page5",
        "Page6",
        "Page7",
    };
    /**
     * The last entry is 0 because the final page is built by LastPageFragment, which never reads
     * an image.
     */
    final int[] icons = {
        R.drawable.smb_tutorial1,
        R.drawable.smb_tutorial2,
        R.drawable.smb_tutorial3,
        R.drawable.smb_tutorial4,
        R.drawable.smb_tutorial5,
        R.drawable.smb_tutorial6,
        0,
    };

    /**
     * The strings are resolved through the outer activity when the adapter is constructed, which
     * happens in onCreate after the content view is set.
     */
    final String[] stepTexts = {
        getString(R.string.smb_msg_tutorial_step1),
        getString(R.string.smb_msg_tutorial_step2),
        getString(R.string.smb_msg_tutorial_step3),
        getString(R.string.smb_msg_tutorial_step4),
        getString(R.string.smb_msg_tutorial_step5),
        getString(R.string.smb_msg_tutorial_step6),
        getString(R.string.smb_msg_tutorial_step7),
    };

    private int pageCount = titles.length;

    public TutorialPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      int icon = icons[position];
      String stepText = stepTexts[position];
      // With pageCount 7, position 6 goes to LastPageFragment and positions 0 to 5 go to
      // PageFragment.
      if (position == pageCount - 1) {
        return LastPageFragment.newInstance(position, pageCount, stepText);
      } else {
        return PageFragment.newInstance(position, icon, pageCount, stepText);
      }
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // The modulo keeps any position inside the titles array.
      return titles[position % titles.length];
    }

    @Override
    public int getCount() {
      return pageCount;
    }

    @Override
    public int getIconResId(int position) {
      // Every page reports the same icon.
      return R.drawable.ab_box;
    }
  }

  public static class PageFragment extends ArgsClearingFragment implements View.OnClickListener {
    Activity activity;
    private TextView textView;
    private ImageView imageView;
    private Button closeButton;

    int position;
    int imageResId;
    int totalPages;
    String text = "";

    /**
     * Runs from onCreateView, so the fields it reads must already be filled by onCreate from the
     * arguments.
     */
    private void bindViews(View v) {
      textView = (TextView) v.findViewById(R.id.expTv);
      imageView = (ImageView) v.findViewById(R.id.imageIv);
      closeButton = (Button) v.findViewById(R.id.closeButton);

      textView.setText(text);
      imageView.setImageResource(imageResId);
      // The close button appears only when this page is the last one; with the adapter above,
      // PageFragment only gets positions 0 to 5 of 7, so the button stays hidden.
      if (position == totalPages - 1) {
        // last page
        closeButton.setOnClickListener(this);
        closeButton.setVisibility(View.VISIBLE);
      } else {
        closeButton.setVisibility(View.GONE);
      }
    }

    public static PageFragment newInstance(int position, int imageResId, int totalPages, String text) {
      PageFragment f = new PageFragment();

      Bundle b = new Bundle(1);
      b.putInt("saved_pos_key", position);
      b.putInt("saved_resid_key", imageResId);
      b.putInt("saved_total_page_key", totalPages);
      b.putString("saved_text_key", text);

      f.setArguments(b);

      return f;
    }

    @Override
    public void onAttach(Context context) {
      super.onAttach(context);
      // The activity is kept only if the context is an Activity, which is why onClick checks for
      // null before calling finish.
      if (context instanceof Activity) {
        activity = (Activity) context;
      }
    }

    @Override
    public void onClick(View view) {
      if (closeButton == view) {
        if (activity != null) {
          activity.finish();
        }
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without arguments the fields keep their defaults (position 0, image 0, total 0, empty
      // text), and with total 0 the close button stays hidden.
      if (getArguments() != null) {
        this.position = getArguments().getInt("saved_pos_key");
        this.imageResId = getArguments().getInt("saved_resid_key");
        this.totalPages = getArguments().getInt("saved_total_page_key");
        this.text = getArguments().getString("saved_text_key");
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The view is inflated with no parent, so the layout's root layout parameters are not
      // resolved against the container.
      View v = inflater.inflate(R.layout.wifi_tutorial_act_page1, null);
      bindViews(v);

      return v;
    }
  }

  public static class LastPageFragment extends ArgsClearingFragment implements View.OnClickListener {
    Activity activity;
    int position;
    int totalPages;
    String text = "";

    private TextView textView;
    private Button closeButton;

    /**
     * Unlike PageFragment, this page has no image, and its close button is always wired and
     * visible.
     */
    private void bindViews(View v) {
      closeButton = (Button) v.findViewById(R.id.closeButton);
      textView = (TextView) v.findViewById(R.id.expTv);

      textView.setText(text);

      closeButton.setOnClickListener(this);
      closeButton.setVisibility(View.VISIBLE);
    }

    public static LastPageFragment newInstance(int position, int totalPages, String text) {
      LastPageFragment f = new LastPageFragment();

      Bundle b = new Bundle(1);
      b.putInt("saved_pos_key", position);
      b.putInt("saved_total_page_key", totalPages);
      b.putString("saved_text_key", text);

      f.setArguments(b);

      return f;
    }

    @Override
    public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof Activity) {
        activity = (Activity) context;
      }
    }

    @Override
    public void onClick(View view) {
      if (closeButton == view) {
        if (activity != null) {
          activity.finish();
        }
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() != null) {
        this.position = getArguments().getInt("saved_pos_key");
        this.totalPages = getArguments().getInt("saved_total_page_key");
        this.text = getArguments().getString("saved_text_key");
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // This uses a different layout from the other pages.
      View v = inflater.inflate(R.layout.smb_tutorial_part, null);
      bindViews(v);

      return v;
    }
  }
}
