/*
 * Checks RealTimeDetectionActivity against a ModelServer that is started before each test and
 * stopped after it. sampleAtHalfAfter gathers blank frames at brightness 200, switches the scene
 * to 100, and waits until the response text shows a value within 0.01 of HALF, the server's answer
 * for transmittance 0.5. The tests then check that detection keeps running past 25 captures, that
 * a blank set of only two frames is enough, and that the no-sample button still works before the
 * camera is allowed.
 */
package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.example.phonesensor.host.ModelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RealTimeDetectionActivityTest {
    /** The concentration for transmittance 0.5 everywhere: 2.5 mg/L per absorbance x -log10(0.5). */
    private static final double HALF = ModelServer.concentration("/spa/lin", new double[]{0.5});
    private ModelServer server;

    @Before
    public void pointAtThisMachine() throws Exception {
        System.setProperty("phonesensor.model.host", "127.0.0.1");
        server = ModelServer.start();
    }

    @After
    public void forgetHost() {
        server.stop();
        System.clearProperty("phonesensor.model.host");
    }

    /**
     * Blank frames at 200 until the given number are kept, then the sample at 100; returns once the
     * screen shows the phosphate concentration of transmittance 0.5.
     */
    private static RealTimeDetectionActivity sampleAtHalfAfter(int blankFrames) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RealTimeDetectionActivity activity = Robolectric.buildActivity(RealTimeDetectionActivity.class).setup().get();
        TextView response = activity.findViewById(R.id.textview_RealTimeDetection_ServerResponse);
        SpecTestActivityTest.showUniformBand(200);
        activity.findViewById(R.id.btn_RealTimeDetection_NoSample).performClick();
        // Waits for both the queue size and first, so the sample step starts only after the wanted
        // number of blank frames has been kept and a first frame exists.
        Await.until(() -> activity.NoSampleBufferQueue.size() >= blankFrames && activity.first != null);
        SpecTestActivityTest.showUniformBand(100);
        activity.findViewById(R.id.btn_RealTimeDetection_Sample).performClick();

        // The pattern requires three decimals, and the value check keeps waiting through any
        // reading that is not yet the 0.5 transmittance result.
        Await.until(() -> response.getText().toString().matches("总磷:\\d+\\.\\d{3}mg/L")
                && Math.abs(value(response) - HALF) < 0.01);
        return activity;
    }

    @Test
    public void sampleFramesShowThePhosphateConcentrationFromTheServer() {
        RealTimeDetectionActivity activity = sampleAtHalfAfter(5);
        // more frames than the 20 images the reader holds: detection goes on only if each image is closed
        Await.until(() -> ReflectionHelpers.<Integer>getField(activity, "captureCounter") > 25);
        // The shown value must still equal HALF after those extra frames.
        assertEquals(HALF, value(activity.findViewById(R.id.textview_RealTimeDetection_ServerResponse)), 0.01);

        activity.findViewById(R.id.btn_RealTimeDetection_Quit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sampleTappedAfterTwoNoSampleFramesComparesWithThoseTwo() {
        // Only two blank frames are kept, and the helper still reaches HALF, so the ratio is taken
        // against those two frames.
        sampleAtHalfAfter(2).findViewById(R.id.btn_RealTimeDetection_Quit).performClick();
    }

    @Test
    public void noSampleTappedBeforeTheCameraIsAllowedWaitsForTheSampleStep() {
        RealTimeDetectionActivity activity = Robolectric.buildActivity(RealTimeDetectionActivity.class).setup().get();
        // Without the permission granted, setup asks for CAMERA first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.findViewById(R.id.btn_RealTimeDetection_NoSample).performClick();
        // Even without camera access, the tap moves the screen on to the sample button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_RealTimeDetection_Sample).getVisibility());
    }

    private static double value(TextView response) {
        String text = response.getText().toString();
        // Parses the text between ':' and "mg/L"; for example "总磷:1.234mg/L" gives 1.234.
        return Double.parseDouble(text.substring(text.indexOf(':') + 1, text.indexOf("mg/L")));
    }
}
