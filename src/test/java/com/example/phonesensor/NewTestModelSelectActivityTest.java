/*
 * Runs NewTestModelSelectActivity against a ModelServer on this machine, which it reaches through
 * the phonesensor.model.host property that each test sets and then clears. phosphateResult
 * launches the screen with a spectrum, taps the phosphate button and waits until the result text
 * changes from its waiting message. One test compares that text with the server's own
 * concentration for values 350 to 649. The other checks the text shown for a refused spectrum and
 * the text shown when no server is running.
 */
package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.example.phonesensor.host.ModelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NewTestModelSelectActivityTest {

    @Before
    public void pointAtThisMachine() {
        System.setProperty("phonesensor.model.host", "127.0.0.1");
    }

    @After
    public void forgetHost() {
        System.clearProperty("phonesensor.model.host");
    }

    static float[] spectrum() {
        float[] values = new float[1080];
        // A sine wave between 0.1 and 0.7, so no value is zero and neighbouring values differ.
        for (int i = 0; i < values.length; i++) {
            values[i] = 0.4f + 0.3f * (float) Math.sin(i / 60.0);
        }
        return values;
    }

    private static String phosphateResult(float[] spectrum) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewTestModelSelectActivity.class)
                .putExtra("exported_data", spectrum);
        NewTestModelSelectActivity activity = Robolectric.buildActivity(NewTestModelSelectActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_NewTest_phosphate).performClick();
        TextView result = activity.findViewById(R.id.textview_Result);
        Await.until(() -> !result.getText().toString().equals("请等待..."));
        return result.getText().toString();
    }

    @Test
    public void phosphateShowsTheServersConcentrationForValues350To649() throws Exception {
        ModelServer server = ModelServer.start();
        try {
            float[] spectrum = spectrum();
            double[] cropped = new double[300];
            for (int i = 0; i < cropped.length; i++) {
                // Indices 350 to 649, 300 values in all, are handed to the server's /lin model to
                // build the expected text.
                cropped[i] = spectrum[350 + i];
            }
            String expected = String.format(Locale.US, "%.3fmg/L", ModelServer.concentration("/lin", cropped));
            assertEquals(expected, phosphateResult(spectrum));

            float[] brighterThanTheBlank = new float[1080];
            Arrays.fill(brighterThanTheBlank, 1.6f);
            // A flat spectrum of 1.6 must show the same concentration as the single value 1.6f,
            // widened from float as the app's values are; that concentration is negative.
            double below = ModelServer.concentration("/lin", new double[]{1.6f});
            assertEquals(String.format(Locale.US, "%.3fmg/L", below), phosphateResult(brighterThanTheBlank));
            assertTrue(below < 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedSpectrumShowsTheStatusAndNoServerShowsTheNetworkMessage() throws Exception {
        float[] withZero = spectrum();
        // One zero at index 400, inside the 350 to 649 range that is sent, makes the server answer
        // with status 400.
        withZero[400] = 0;
        ModelServer server = ModelServer.start();
        try {
            assertTrue(phosphateResult(withZero).startsWith("Error: 400"));
        } finally {
            server.stop();
        }
        // The server has been stopped by this point, so the same request now fails to connect.
        assertTrue(phosphateResult(spectrum()).startsWith("请检查网络连接"));
    }
}
