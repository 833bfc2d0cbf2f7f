/*
 * Checks SpecTestActivity's blank-then-sample measurement and what happens after the 下一步 button.
 * showUniformBand, which the other capture tests also use, builds a 1920x1080 band from 1080
 * levels and hands it to CameraScene. measure runs the blank at 200 and then a sample band, while
 * runSample repeats only the sample step. One test checks the saved Transmittance row for a
 * half-bright sample. The other cancels the save picker and reads the chart page's averaged and
 * real spectra. It then exports once into a stream that runs out of space and once into a picked
 * folder, and finally runs a second sample that saves into the same folder.
 */
package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.example.phonesensor.Fragment.chartFragment;
import com.example.phonesensor.host.CameraScene;
import com.example.phonesensor.host.FolderDocumentsProvider;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpecTestActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void showUniformBand(float brightness) {
        float[] level = new float[1080];
        Arrays.fill(level, brightness);
        CameraScene.show(CameraScene.band(1920, 1080, level));
    }

    /** A blank run, then a sample run showing the camera the given band, up to the 下一步 button. */
    private static SpecTestActivity measure(float[] sampleBand) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SpecTestActivity activity = Robolectric.buildActivity(SpecTestActivity.class).setup().get();
        View sample = activity.findViewById(R.id.btn_SpecTest_sample);
        showUniformBand(200);
        activity.findViewById(R.id.btn_SpecTest_no_sample).performClick();
        // The sample button appears once the blank run is finished.
        Await.until(() -> sample.getVisibility() == View.VISIBLE);
        runSample(activity, sampleBand);
        return activity;
    }

    private static void runSample(SpecTestActivity activity, float[] sampleBand) {
        View next = activity.findViewById(R.id.btn_NextStep);
        CameraScene.show(CameraScene.band(1920, 1080, sampleBand));
        activity.findViewById(R.id.btn_SpecTest_sample).performClick();
        // The next-step button becoming visible marks the end of the sample run.
        Await.until(() -> next.getVisibility() == View.VISIBLE);
    }

    @Test
    public void sampleAtHalfTheBlankSavesTransmittanceOfOneHalf() throws Exception {
        // A one-element band at 100: the expected 0.5 at every position shows it covers the whole
        // frame against the blank's 200.
        SpecTestActivity activity = measure(new float[]{100});

        activity.findViewById(R.id.btn_NextStep).performClick();
        String[] row = Picker.saveInto(activity, folder).get(0).split(",");
        assertEquals("Transmittance", row[0]);
        // The label plus 1080 values.
        assertEquals(1081, row.length);
        for (int i = 1; i < row.length; i++) {
            assertEquals(0.5f, Float.parseFloat(row[i]), 0.01f);
        }
    }

    @Test
    public void theSpectrumPageShowsTheSmoothedRealSpectrumAndExportsIntoThePickedFolder() throws Exception {
        float[] step = new float[1080];
        for (int row = 0; row < step.length; row++) {
            // Rows below 515 at 100 give 0.5 against the blank, and the rest at 60 give 60 / 200 =
            // 0.3, a step that the chart's curves have to follow.
            step[row] = row < 515 ? 100 : 60;
        }
        SpecTestActivity activity = measure(step);
        activity.findViewById(R.id.btn_NextStep).performClick();
        Intent file = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The save picker is cancelled, and the chart page is still expected to appear afterwards.
        shadowOf(activity).receiveResult(file, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        chartFragment page = (chartFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        LineChart chart = page.requireView().findViewById(R.id.chart);
        LineDataSet averaged = chart.getData().getDataSetByIndex(0);
        // 301 entries starting at x = 400 cover 400 to 700 in steps of one, and the first point
        // lies in the 0.5 part of the step.
        assertEquals(301, averaged.getEntryCount());
        assertEquals(400f, averaged.getEntryForIndex(0).getX(), 0f);
        assertEquals(0.5f, averaged.getEntryForIndex(0).getY(), 0.01f);
        float around505 = 0;
        // The mean of the 41 averaged points from x = 485 to 525, each read at index x - 400.
        for (int x = 485; x <= 525; x++) {
            around505 += averaged.getEntryForIndex(x - 400).getY() / 41;
        }

        ((Switch) page.requireView().findViewById(R.id.switch_data)).setChecked(true);
        LineDataSet real = chart.getData().getDataSetByIndex(0);
        // The real set starts at x = 380, so x = 505 sits at index 125.
        assertEquals(271, real.getEntryCount());
        assertEquals(380f, real.getEntryForIndex(0).getX(), 0f);
        assertEquals(around505, real.getEntryForIndex(505 - 380).getY(), 0.002f);
        // Staying below 0.47 shows that the step toward 0.3 pulls this neighbourhood under the
        // flat 0.5.
        assertTrue(around505 < 0.47f);

        // storage that fills up while the file is written: the page says the save failed
        page.requireView().findViewById(R.id.btn_selectedfileSaved).performClick();
        Intent fullTree = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri full = FolderDocumentsProvider.serve(folder.newFolder());
        // Writes to the document 满.csv in that tree go to /dev/full, where every write fails for
        // lack of space.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                DocumentsContract.buildDocumentUriUsingTree(full, "满.csv"), new FileOutputStream("/dev/full"));
        shadowOf(activity).receiveResult(fullTree, Activity.RESULT_OK, new Intent().setData(full));
        AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(named).getView()).setText("满");
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The failed write reaches the user as the toast 保存失败.
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());

        File picked = folder.newFolder();
        page.requireView().findViewById(R.id.btn_selectedfileSaved).performClick();
        Intent tree = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        shadowOf(activity).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.serve(picked)));
        // Accepting the dialog with its default name writes one file whose name starts with 真实光谱.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File[] saved = picked.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("真实光谱"));
        List<String> rows = Files.readAllLines(saved[0].toPath());
        assertEquals("Index,Value", rows.get(0));
        // A header followed by 1080 index,value rows.
        assertEquals(1081, rows.size());

        page.requireView().findViewById(R.id.btn_continuetest).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Continue hides the chart page, so only the sample step is run again.
        assertTrue(page.isHidden());
        runSample(activity, step);
        activity.findViewById(R.id.btn_NextStep).performClick();
        List<String> names = new ArrayList<>();
        for (File f : picked.listFiles()) {
            names.add(f.getName());
        }
        // Four files: the real spectrum saved earlier plus three from this run, told apart by
        // their name prefixes; the assertion message lists the names if the count is different.
        assertEquals(names.toString(), 4, names.size());
        assertTrue(names.stream().anyMatch(n -> n.startsWith("光谱") && n.endsWith("SpecData.csv")));
        assertTrue(names.stream().anyMatch(n -> n.startsWith("训练数据")));
        File rgb = new File(picked, names.stream().filter(n -> n.startsWith("RGB分量")).findFirst().get());
        // The RGB file starts with the NS_R column and holds six lines.
        assertEquals("NS_R", Files.readAllLines(rgb.toPath()).get(0).split(",")[0]);
        assertEquals(6, Files.readAllLines(rgb.toPath()).size());
    }
}
