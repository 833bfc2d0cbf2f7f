package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class NewTestActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recognizeHandsTheSampleToBlankRatioToTheModelChoice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NewTestActivity activity = Robolectric.buildActivity(NewTestActivity.class).setup().get();
        View sample = activity.findViewById(R.id.btn_NewTest_sample);
        View recognize = activity.findViewById(R.id.btn_newTest_Recognize);

        SpecTestActivityTest.showUniformBand(200);
        activity.findViewById(R.id.btn_NewTest_no_sample).performClick();
        Await.until(() -> sample.getVisibility() == View.VISIBLE);
        SpecTestActivityTest.showUniformBand(100);
        sample.performClick();
        Await.until(() -> recognize.getVisibility() == View.VISIBLE);

        recognize.performClick();
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewTestModelSelectActivity.class.getName(), select.getComponent().getClassName());
        float[] ratio = select.getFloatArrayExtra("exported_data");
        assertEquals(1080, ratio.length);
        for (float value : ratio) {
            assertEquals(0.5f, value, 0.01f);
        }

        activity.findViewById(R.id.btn_newTest_NextStep).performClick();
        String[] row = Picker.saveInto(activity, folder).get(0).split(",");
        assertEquals("Transmittance", row[0]);
        assertEquals(0.5f, Float.parseFloat(row[540]), 0.01f);
    }
}
