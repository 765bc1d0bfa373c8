/*
 * Starts the app with both permissions and checks that the pager has three pages. Each page must
 * have its title and, once shown with showPage, its own scroll view.
 */
package com.user.derekpoon.networkusage;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MainActivityTest extends AppFixture {

    @Test
    public void startShowsTheThreeScreensEachReachable() {
        start(true);
        PagerAdapter adapter = ((ViewPager) mActivity.findViewById(R.id.viewPager)).getAdapter();
        String[] titles = {"Current", "History", "Setting"};
        int[] screens = {R.id.scrollViewCurrent, R.id.scrollViewHistory, R.id.scrollViewSetting};

        // The adapter's count comes from the title list, so it must match the three expected
        // titles.
        assertEquals(3, adapter.getCount());
        for (int page = 0; page < 3; page++) {
            showPage(page);
            assertEquals(titles[page], adapter.getPageTitle(page));
            assertNotNull(mActivity.findViewById(screens[page]));
        }
    }
}
