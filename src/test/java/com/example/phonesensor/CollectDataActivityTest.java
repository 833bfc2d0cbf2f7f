/*
 * Drives a transmittance collection in CollectDataActivity under Robolectric: a reference run with
 * no sample, then a sample run, then a save through the document picker, after which the CSV rows
 * are checked. A second test leaves the screen and returns in the middle of a collection.
 */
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
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectDataActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ActivityController<CollectDataActivity> transmittanceCollection() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The extras set the type, three frames per run, and the two labels that lead each saved
        // row.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectDataActivity.class)
                .putExtra("CollectDataType", "透射谱")
                .putExtra("count_of_collect_data", 3)
                .putStringArrayListExtra("LabelList", new ArrayList<>(Arrays.asList("河水", "5mg")));
        return Robolectric.buildActivity(CollectDataActivity.class, intent).setup();
    }

    @Test
    public void aTransmittanceCollectionWritesARowPerFrameWithTheLabelsFirst() throws Exception {
        CollectDataActivity activity = transmittanceCollection().get();
        View sample = activity.findViewById(R.id.btn_CollectData_sample);
        View save = activity.findViewById(R.id.btn_SaveCollectedData);

        // Frames at 200 during the reference run and at 100 during the sample run should give 100
        // / 200 = 0.5, which is checked at the middle value below.
        SpecTestActivityTest.showUniformBand(200);
        activity.findViewById(R.id.btn_CollectData_no_sample).performClick();
        // The sample button becoming visible and enabled marks the end of the reference run.
        Await.until(() -> sample.getVisibility() == View.VISIBLE && sample.isEnabled());
        Await.settled(); // captures the run posted beyond its count come in as background frames
        SpecTestActivityTest.showUniformBand(100);
        sample.performClick();
        Await.until(() -> save.getVisibility() == View.VISIBLE);

        save.performClick(); // straight to the picker: Android 13 and later grant no storage permission
        List<String> rows = Picker.saveInto(activity, folder);
        assertEquals(3, rows.size());
        for (String row : rows) {
            String[] cells = row.split(",");
            // Each row holds the two labels followed by 1080 spectrum values.
            assertEquals(2 + 1080, cells.length);
            assertEquals("河水", cells[0]);
            assertEquals("5mg", cells[1]);
            // Cell 2 + 540 is spectrum position 540, halfway along the row.
            assertEquals(0.5f, Float.parseFloat(cells[2 + 540]), 0.01f);
        }
    }

    @Test
    public void leavingTheScreenDuringACollectionFinishesItOnReturn() {
        ActivityController<CollectDataActivity> controller = transmittanceCollection();
        View sample = controller.get().findViewById(R.id.btn_CollectData_sample);
        SpecTestActivityTest.showUniformBand(200);
        controller.get().findViewById(R.id.btn_CollectData_no_sample).performClick();
        // Pausing only once a reference frame is buffered makes sure the pause lands inside the
        // run.
        Await.until(() -> controller.get().NoSampleBufferQueue.size() >= 1);

        controller.pause();
        // Waiting through Await keeps the main looper running while the screen is paused, so
        // captures posted during the absence are handled before resume.
        long away = System.currentTimeMillis() + 500; // the collection loop keeps posting captures
        Await.until(() -> System.currentTimeMillis() > away);
        controller.resume();
        // Resuming must let the run finish, which shows and enables the sample button.
        Await.until(() -> sample.getVisibility() == View.VISIBLE && sample.isEnabled());
    }
}
