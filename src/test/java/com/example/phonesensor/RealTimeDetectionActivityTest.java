package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.example.phonesensor.host.ModelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RealTimeDetectionActivityTest {

    @Test
    public void sampleFramesShowThePhosphateConcentrationFromTheServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.setProperty("phonesensor.model.host", "127.0.0.1");
        ModelServer server = ModelServer.start();
        try {
            RealTimeDetectionActivity activity = Robolectric.buildActivity(RealTimeDetectionActivity.class).setup().get();
            TextView response = activity.findViewById(R.id.textview_RealTimeDetection_ServerResponse);
            SpecTestActivityTest.showUniformBand(200);
            activity.findViewById(R.id.btn_RealTimeDetection_NoSample).performClick();
            Await.until(() -> activity.NoSampleBufferQueue.size() >= 5 && activity.first != null);
            SpecTestActivityTest.showUniformBand(100);
            activity.findViewById(R.id.btn_RealTimeDetection_Sample).performClick();

            // transmittance 0.5 everywhere: 2.5 mg/L per absorbance x -log10(0.5)
            double expected = ModelServer.concentration("/spa/lin", new double[]{0.5});
            Await.until(() -> response.getText().toString().matches("总磷:\\d+\\.\\d{3}mg/L")
                    && Math.abs(value(response) - expected) < 0.01);
            // more frames than the 20 images the reader holds: detection goes on only if each image is closed
            Await.until(() -> ReflectionHelpers.<Integer>getField(activity, "captureCounter") > 25);
            assertEquals(expected, value(response), 0.01);

            activity.findViewById(R.id.btn_RealTimeDetection_Quit).performClick();
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
            System.clearProperty("phonesensor.model.host");
        }
    }

    @Test
    public void sampleTappedAfterTwoNoSampleFramesComparesWithThoseTwo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.setProperty("phonesensor.model.host", "127.0.0.1");
        ModelServer server = ModelServer.start();
        try {
            RealTimeDetectionActivity activity = Robolectric.buildActivity(RealTimeDetectionActivity.class).setup().get();
            TextView response = activity.findViewById(R.id.textview_RealTimeDetection_ServerResponse);
            SpecTestActivityTest.showUniformBand(200);
            activity.findViewById(R.id.btn_RealTimeDetection_NoSample).performClick();
            Await.until(() -> activity.NoSampleBufferQueue.size() == 2);
            SpecTestActivityTest.showUniformBand(100);
            activity.findViewById(R.id.btn_RealTimeDetection_Sample).performClick();

            double expected = ModelServer.concentration("/spa/lin", new double[]{0.5});
            Await.until(() -> response.getText().toString().endsWith("mg/L") && Math.abs(value(response) - expected) < 0.01);
            activity.findViewById(R.id.btn_RealTimeDetection_Quit).performClick();
        } finally {
            server.stop();
            System.clearProperty("phonesensor.model.host");
        }
    }

    @Test
    public void noSampleTappedBeforeTheCameraIsAllowedWaitsForTheSampleStep() {
        RealTimeDetectionActivity activity = Robolectric.buildActivity(RealTimeDetectionActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.findViewById(R.id.btn_RealTimeDetection_NoSample).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_RealTimeDetection_Sample).getVisibility());
    }

    private static double value(TextView response) {
        String text = response.getText().toString();
        return Double.parseDouble(text.substring(text.indexOf(':') + 1, text.indexOf("mg/L")));
    }
}
