/*
 * Hosts moreFragment in a plain FragmentActivity and checks that its three buttons start
 * CheckDatabaseActivity, CreateDatabaseActivity and TrainModelActivity. It then checks that those
 * screens and QualityControlActivity open on their expected headings, and that the data count
 * starts at 0.
 */
package com.example.phonesensor.Fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.example.phonesensor.CheckDatabaseActivity;
import com.example.phonesensor.CreateDatabaseActivity;
import com.example.phonesensor.QualityControlActivity;
import com.example.phonesensor.R;
import com.example.phonesensor.TrainModelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class moreFragmentTest {

    @Test
    public void eachButtonOpensItsScreenOnItsLayout() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        moreFragment more = new moreFragment();
        // commitNow builds the fragment's view before returning, so requireView works straight
        // after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
        int[] buttons = {R.id.btn_CheckDatabase, R.id.btn_CreateDatabase, R.id.btn_TrainModel};
        Class<?>[] screens = {CheckDatabaseActivity.class, CreateDatabaseActivity.class, TrainModelActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            more.requireView().findViewById(buttons[i]).performClick();
            // Each click's intent is taken off here, so the next pass reads only its own.
            Intent intent = Shadows.shadowOf(host).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }

        assertEquals("查看数据库", firstText(Robolectric.buildActivity(CheckDatabaseActivity.class).setup().get()));
        assertEquals("训练模型", firstText(Robolectric.buildActivity(TrainModelActivity.class).setup().get()));
        assertEquals("质量控制", firstText(Robolectric.buildActivity(QualityControlActivity.class).setup().get()));
        Activity create = Robolectric.buildActivity(CreateDatabaseActivity.class).setup().get();
        // The collection count starts at 0 of 100.
        assertEquals("当前值:0/100", ((TextView) create.findViewById(R.id.textView_number_of_CollectData)).getText().toString());
    }

    private static String firstText(Activity screen) {
        // Expects each screen's root layout to be a ViewGroup whose first child is the heading
        // TextView; any other layout fails with a ClassCastException.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }
}
