/*
 * Tests the collection set-up form on Main's page 1 and on CreateDatabaseActivity. The type, count
 * and labels travel as extras to CollectDataActivity. Empty labels, a zero count, or, on
 * CreateDatabaseActivity, a count under 30 are reported by toast and start no activity.
 */
package com.example.phonesensor.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.phonesensor.CollectDataActivity;
import com.example.phonesensor.CreateDatabaseActivity;
import com.example.phonesensor.Main;
import com.example.phonesensor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CreateDatabaseFragmentTest {

    /** Page 1 of Main, as a user reaches it through the bottom navigation. */
    private static Activity collectionPage() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.item_more).performClick();
        // Idling runs anything the tap posted, so the page change is done before the form is used.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void addLabel(Activity screen, String label) {
        ((EditText) screen.findViewById(R.id.editText_label)).setText(label);
        screen.findViewById(R.id.btn_add_label).performClick();
        // Adding and removing labels each ask for confirmation in a dialog that must be accepted.
        confirm();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The count text checked below follows this call alone, so the form reacts to progress set in
     * code as well as by dragging.
     */
    private static void count(Activity screen, int value) {
        ((SeekBar) screen.findViewById(R.id.seekBar_data_count)).setProgress(value);
    }

    private static String toastAfter(Activity screen, int button) {
        // The toast record is reset first so the returned text belongs to this click; it is null
        // if the click showed no toast.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void typeCountAndLabelsReachTheCollection() {
        Activity main = collectionPage();
        ((RadioButton) main.findViewById(R.id.radio_intensity_data)).performClick();
        count(main, 40);
        assertEquals("当前值:40/100", ((TextView) main.findViewById(R.id.textView_number_of_CollectData)).getText().toString());
        addLabel(main, "河水");
        addLabel(main, "5mg");
        addLabel(main, "多余");
        // Remove takes off the last label added, 多余, which leaves 河水 and 5mg in that order.
        main.findViewById(R.id.btn_remove_label).performClick();
        confirm();

        main.findViewById(R.id.btn_startCollectData).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CollectDataActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("强度谱", intent.getStringExtra("CollectDataType"));
        assertEquals(40, intent.getIntExtra("count_of_collect_data", 0));
        assertEquals(Arrays.asList("河水", "5mg"), intent.getStringArrayListExtra("LabelList"));
    }

    @Test
    public void missingLabelsAndCountsAreToldAndStartNothing() {
        Activity main = collectionPage();
        ((EditText) main.findViewById(R.id.editText_label)).setText("   ");
        // A label made only of spaces is refused as no label.
        assertEquals("请输入一个标签", toastAfter(main, R.id.btn_add_label));
        assertEquals("没有标签可以删除", toastAfter(main, R.id.btn_remove_label));
        // Labels are checked first: with no labels the empty-list message shows even though the
        // count is also 0.
        assertEquals("标签列表不能为空", toastAfter(main, R.id.btn_startCollectData));
        addLabel(main, "河水");
        assertEquals("采集数据条数不能为0", toastAfter(main, R.id.btn_startCollectData));
        assertNull(shadowOf(main).getNextStartedActivity());

        // CreateDatabaseActivity, with no type picked here, sends 透射谱 and sets a floor of 30
        // frames: 29 is refused and 30 starts the collection.
        Activity settings = Robolectric.buildActivity(CreateDatabaseActivity.class).setup().get();
        addLabel(settings, "河水");
        count(settings, 29);
        assertEquals("采集数据条数至少为30", toastAfter(settings, R.id.btn_startCollectData));
        assertNull(shadowOf(settings).getNextStartedActivity());
        count(settings, 30);
        settings.findViewById(R.id.btn_startCollectData).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals("透射谱", intent.getStringExtra("CollectDataType"));
        assertEquals(30, intent.getIntExtra("count_of_collect_data", 0));
    }
}
