/*
 * Builds a three-page ViewPager. Its adapter makes one new fragment for each position and takes
 * the page count and titles from TITLES.
 */
package com.user.derekpoon.networkusage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Holds the Current, History and Setting screens in a pager with a tab strip.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The array's length sets the page count, and its order must match the positions in getItem.
     * Adding a title without a new case would show the Setting screen under that title.
     */
    private static final String[] TITLES = {"Current", "History", "Setting"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return CurrentFragment.newInstance();
                    case 1:
                        return HistoryFragment.newInstance();
                    // Any position other than 0 or 1 gets the Setting screen, so with three titles
                    // only position 2 reaches this branch.
                    default:
                        return SettingFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
    }
}
