/*
 * Checks what signalchartFragment and SpecChartFragment chart. A transmittance spectrum is cut to
 * indices 400 to 700, and an intensity spectrum is shown whole. A fragment restored from the back
 * stack must redraw its own spectrum, not one shown later.
 */
package com.example.phonesensor.Fragment;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.example.phonesensor.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class signalchartFragmentTest {

    /**
     * Returns the first data set of the chart built for the given spectrum in a fresh host
     * activity.
     */
    private static LineDataSet shown(float[] spectrum, boolean transmittance) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        signalchartFragment fragment = signalchartFragment.newInstance(spectrum, transmittance);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        LineChart chart = fragment.requireView().findViewById(R.id.chart);
        return chart.getData().getDataSetByIndex(0);
    }

    @Test
    public void transmittanceShowsIndices400To700AndIntensityTheWholeSpectrum() {
        float[] spectrum = new float[1080];
        for (int i = 0; i < spectrum.length; i++) {
            // Each value is its index / 1000, so an entry's y shows which index it came from: x
            // 400 must carry 0.4.
            spectrum[i] = i / 1000f;
        }

        LineDataSet slice = shown(spectrum, true);
        // 400 to 700 inclusive is 301 entries.
        assertEquals(301, slice.getEntryCount());
        assertEquals(400f, slice.getEntryForIndex(0).getX(), 0f);
        assertEquals(0.4f, slice.getEntryForIndex(0).getY(), 1e-6f);
        assertEquals(700f, slice.getEntryForIndex(300).getX(), 0f);
        assertEquals(0.7f, slice.getEntryForIndex(300).getY(), 1e-6f);

        LineDataSet whole = shown(spectrum, false);
        assertEquals(1080, whole.getEntryCount());
        // In intensity mode x is simply the index, ending at 1079.
        assertEquals(1079f, whole.getEntryForIndex(1079).getX(), 0f);
    }

    /** Shows first, then second over it, then goes back: first's chart is rebuilt; returns its first value. */
    private static float rebuiltFromTheBackStack(Fragment first, Fragment second, int chartId) {
        FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        fragments.beginTransaction().add(android.R.id.content, first).commitNow();
        // commitNow cannot be combined with addToBackStack, so the replace is committed and then
        // run at once.
        fragments.beginTransaction().replace(android.R.id.content, second).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        // Popping the back stack rebuilds first's view, which must read its own arguments again.
        fragments.popBackStackImmediate();
        LineChart chart = first.requireView().findViewById(chartId);
        return chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY();
    }

    @Test
    public void aChartRebuiltFromTheBackStackDrawsItsOwnSpectrum() {
        float[] own = new float[1080];
        Arrays.fill(own, 0.25f);
        float[] later = new float[1080];
        Arrays.fill(later, 0.75f);
        // first holds 0.25 everywhere and second holds 0.75, so 0.25 shows the rebuilt chart draws
        // first's data; this holds for both fragment types.
        assertEquals(0.25f, rebuiltFromTheBackStack(signalchartFragment.newInstance(own, true),
                signalchartFragment.newInstance(later, true), R.id.chart), 0f);
        assertEquals(0.25f, rebuiltFromTheBackStack(SpecChartFragment.newInstance(own),
                SpecChartFragment.newInstance(later), R.id.spec_chart), 0f);
    }
}
