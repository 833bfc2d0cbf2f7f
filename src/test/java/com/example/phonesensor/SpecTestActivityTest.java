package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.example.phonesensor.host.CameraScene;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpecTestActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void showUniformBand(float brightness) {
        float[] level = new float[1080];
        Arrays.fill(level, brightness);
        CameraScene.show(CameraScene.band(1920, 1080, level));
    }

    @Test
    public void sampleAtHalfTheBlankSavesTransmittanceOfOneHalf() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SpecTestActivity activity = Robolectric.buildActivity(SpecTestActivity.class).setup().get();
        View sample = activity.findViewById(R.id.btn_SpecTest_sample);
        View next = activity.findViewById(R.id.btn_NextStep);

        showUniformBand(200);
        activity.findViewById(R.id.btn_SpecTest_no_sample).performClick();
        Await.until(() -> sample.getVisibility() == View.VISIBLE);
        showUniformBand(100);
        sample.performClick();
        Await.until(() -> next.getVisibility() == View.VISIBLE);

        next.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File saved = folder.newFile("spectrum.csv");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));

        String[] row = Files.readAllLines(saved.toPath()).get(0).split(",");
        assertEquals("Transmittance", row[0]);
        assertEquals(1081, row.length);
        for (int i = 1; i < row.length; i++) {
            assertEquals(0.5f, Float.parseFloat(row[i]), 0.01f);
        }
    }
}
