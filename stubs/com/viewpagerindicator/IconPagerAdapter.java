// Stand-in for ViewPagerIndicator's IconPagerAdapter (JakeWharton's library; Maven Central has
// only an apklib built on the old support library): an adapter that names an icon per page.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
