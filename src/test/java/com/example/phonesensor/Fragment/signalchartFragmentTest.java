package com.example.phonesensor.Fragment;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.example.phonesensor.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class signalchartFragmentTest {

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
            spectrum[i] = i / 1000f;
        }

        LineDataSet slice = shown(spectrum, true);
        assertEquals(301, slice.getEntryCount());
        assertEquals(400f, slice.getEntryForIndex(0).getX(), 0f);
        assertEquals(0.4f, slice.getEntryForIndex(0).getY(), 1e-6f);
        assertEquals(700f, slice.getEntryForIndex(300).getX(), 0f);
        assertEquals(0.7f, slice.getEntryForIndex(300).getY(), 1e-6f);

        LineDataSet whole = shown(spectrum, false);
        assertEquals(1080, whole.getEntryCount());
        assertEquals(1079f, whole.getEntryForIndex(1079).getX(), 0f);
    }
}
