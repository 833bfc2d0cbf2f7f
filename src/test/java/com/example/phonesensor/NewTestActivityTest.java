/*
 * Checks NewTestActivity after a blank run and a sample run at half the blank's brightness. The
 * recognize button must pass the 1080-value sample-to-blank ratio on to
 * NewTestModelSelectActivity. The next-step button must save a Transmittance row and open
 * ShowDetectResultActivity. Once that screen's init result comes back, an init button must appear,
 * and tapping it restarts the blank step. Both tests start from the state that measured() builds,
 * which grants the camera permission before setup.
 */
package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class NewTestActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A blank run, then a sample at half the blank's brightness, up to 识别 and 下一步. */
    private static ActivityController<NewTestActivity> measured() {
        // Granted before setup, so the activity starts with the camera already allowed; the blank
        // and sample steps both read frames from it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<NewTestActivity> controller = Robolectric.buildActivity(NewTestActivity.class).setup();
        NewTestActivity activity = controller.get();
        View sample = activity.findViewById(R.id.btn_NewTest_sample);
        SpecTestActivityTest.showUniformBand(200);
        activity.findViewById(R.id.btn_NewTest_no_sample).performClick();
        Await.until(() -> sample.getVisibility() == View.VISIBLE);
        // The sample button shows only after the blank run, and progressStatus reading 20 at that
        // moment pins how many blank frames that run takes.
        assertEquals("blank frames processed when the sample step opens", 20, activity.progressStatus);
        // A sample at 100 against the blank's 200 gives an expected ratio of 100 / 200 = 0.5 at
        // every position.
        SpecTestActivityTest.showUniformBand(100);
        sample.performClick();
        Await.until(() -> activity.findViewById(R.id.btn_newTest_NextStep).getVisibility() == View.VISIBLE);
        return controller;
    }

    @Test
    public void recognizeHandsTheSampleToBlankRatioToTheModelChoice() {
        NewTestActivity activity = measured().get();
        activity.findViewById(R.id.btn_newTest_Recognize).performClick();
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewTestModelSelectActivity.class.getName(), select.getComponent().getClassName());
        float[] ratio = select.getFloatArrayExtra("exported_data");
        // One ratio for each of the 1080 band entries the scene was built with.
        assertEquals(1080, ratio.length);
        for (float value : ratio) {
            assertEquals(0.5f, value, 0.01f);
        }
    }

    @Test
    public void nextStepSavesAndItsResultScreenCanInitialiseTheTest() throws Exception {
        ActivityController<NewTestActivity> controller = measured();
        NewTestActivity activity = controller.get();
        activity.findViewById(R.id.btn_newTest_NextStep).performClick();
        // Column 0 holds the label, so row[540] is one value from the middle of the saved row.
        String[] row = Picker.saveInto(activity, folder).get(0).split(",");
        assertEquals("Transmittance", row[0]);
        assertEquals(0.5f, Float.parseFloat(row[540]), 0.01f);

        Intent result = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShowDetectResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("新测试", result.getStringExtra("result_source"));
        assertEquals(0.5f, result.getFloatArrayExtra("exported_data")[540], 0.01f);
        ShowDetectResultActivity screen = Robolectric.buildActivity(ShowDetectResultActivity.class, result).setup().get();
        screen.findViewById(R.id.btn_ShowDetectResult_Init).performClick();

        // The result is delivered while the activity is stopped, then restart and resume follow,
        // which is the order Android uses when a started activity returns.
        controller.pause().stop();
        shadowOf(activity).receiveResult(result, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        controller.restart().resume();
        // Lets the work queued by the result and by resume finish before the init button's
        // visibility is read.
        Await.settled();
        View init = activity.findViewById(R.id.btn_NewTest_init);
        assertEquals(View.VISIBLE, init.getVisibility());
        init.performClick();
        Await.until(() -> activity.findViewById(R.id.btn_NewTest_no_sample).getVisibility() == View.VISIBLE);
        // Tapping init hides the init button again once the blank-step button is back.
        assertEquals(View.GONE, init.getVisibility());
    }
}
