/*
 * Drives the Main screen under Robolectric and checks that its bottom navigation and its two-page
 * ViewPager follow each other in both directions. It also checks the shop item: with an activity
 * available it starts an ACTION_VIEW intent with an https link, and when no activity can take that
 * intent it shows a toast instead.
 */
package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void navigationAndPagerKeepEachOtherInStep() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.nav_bottom);
        ViewPager pager = main.findViewById(R.id.vp);
        assertEquals(2, pager.getAdapter().getCount());

        main.findViewById(R.id.item_more).performClick();
        // Idling the main looper runs the posted work, so the page change has taken place before
        // it is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.item_home, navigation.getSelectedItemId());

        main.findViewById(R.id.navigation_jd).performClick();
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https", shop.getData().getScheme());
        // With checkActivities(true), Robolectric refuses intents that no activity matches, so the
        // second tap takes the no-browser path and shows the toast.
        shadowOf(main.getApplication()).checkActivities(true);
        main.findViewById(R.id.navigation_jd).performClick();
        assertEquals("未找到浏览器应用", ShadowToast.getTextOfLatestToast());
    }
}
