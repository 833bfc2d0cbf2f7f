package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void navigationAndPagerKeepEachOtherInStep() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.nav_bottom);
        ViewPager pager = main.findViewById(R.id.vp);
        assertEquals(2, pager.getAdapter().getCount());

        main.findViewById(R.id.item_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.item_home, navigation.getSelectedItemId());
    }
}
