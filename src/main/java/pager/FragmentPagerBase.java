package pager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Base of the viewers' page adapters: one fragment per page, created on demand and dropped (with
 * its saved state kept) when it leaves the pager's offscreen window.
 */
public abstract class FragmentPagerBase extends FragmentStatePagerAdapter {

    public FragmentPagerBase(FragmentManager fm) {
        super(fm);
    }
}
