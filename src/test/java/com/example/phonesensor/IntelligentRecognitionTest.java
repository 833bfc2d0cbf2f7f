/*
 * Walks the recognition flow under Robolectric: from Main to IntelligentRecognitionActivity, then
 * picking a CSV through the document picker and choosing a model. On ShowDetectResultActivity it
 * checks charting, forwarding, saving and returning results. Files of the wrong length or with
 * malformed lines are refused by toast, and back leaves the model choice before it asks to exit.
 */
package com.example.phonesensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IntelligentRecognitionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** From Main's home page to the recognition menu, as a user taps 智能识别. */
    private static ActivityController<IntelligentRecognitionActivity> openMenu() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_IntelligentRecognition).performClick();
        // The intent Main actually started is used, so any extras it carries reach the menu.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(IntelligentRecognitionActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(IntelligentRecognitionActivity.class, started).setup();
    }

    private Uri pick(ActivityController<IntelligentRecognitionActivity> menu, int values) throws Exception {
        return pick(menu, values, "");
    }

    /** Picks a CSV of values, then the tail, through the document picker; the screen is paused while the picker is up. */
    private Uri pick(ActivityController<IntelligentRecognitionActivity> menu, int values, String tail) throws Exception {
        File csv = folder.newFile();
        // The file is a header line, then rows of index,i / 2000, then the tail as given, so a
        // tail can add a malformed line after valid rows.
        StringBuilder text = new StringBuilder("Index,Value\n");
        for (int i = 0; i < values; i++) {
            text.append(i).append(',').append(i / 2000f).append('\n');
        }
        text.append(tail);
        Files.write(csv.toPath(), text.toString().getBytes());
        menu.get().findViewById(R.id.btn_recognition).performClick();
        Intent picker = shadowOf(menu.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Pausing and stopping before the result, then restarting and resuming, follows the
        // lifecycle a real picker puts the screen beneath it through.
        menu.pause().stop();
        shadowOf(menu.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        menu.restart().resume();
        // Runs whatever the result posted to the main thread, such as the toast the tests read.
        shadowOf(Looper.getMainLooper()).idle();
        return Uri.fromFile(csv);
    }

    @Test
    public void aFileOf1080ValuesLeadsThroughTheModelChoiceToTheResultScreen() throws Exception {
        ActivityController<IntelligentRecognitionActivity> menu = openMenu();
        pick(menu, 1080);
        assertEquals("文件读取成功!", ShadowToast.getTextOfLatestToast());
        menu.get().findViewById(R.id.btn_phosphate).performClick();

        Intent result = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(ShowDetectResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("磷", result.getStringExtra("model"));
        float[] values = result.getFloatArrayExtra("exported_data");
        assertEquals(1080, values.length);
        // Index 500 holds 500 / 2000 = 0.25, which shows the values pass through in order and
        // unchanged.
        assertEquals(500 / 2000f, values[500], 0f);

        // The result screen charts 400-700 and hands the same values on
        ShowDetectResultActivity screen = Robolectric.buildActivity(ShowDetectResultActivity.class, result).setup().get();
        LineDataSet shown = ((LineChart) screen.findViewById(R.id.spec_chart)).getData().getDataSetByIndex(0);
        // Only indices 400 to 700 are charted, which is 301 entries.
        assertEquals(301, shown.getEntryCount());
        assertEquals(400f, shown.getEntryForIndex(0).getX(), 0f);
        screen.findViewById(R.id.btn_ShowDetectResult_cognize).performClick();
        Intent recognize = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewTestModelSelectActivity.class.getName(), recognize.getComponent().getClassName());
        // Recognising forwards the same 1080 values to NewTestModelSelectActivity.
        assertArrayEquals(values, recognize.getFloatArrayExtra("exported_data"), 0f);

        screen.findViewById(R.id.btn_ShowDetectResult_chooseDirSaveData).performClick();
        String[] row = Picker.saveInto(screen, folder).get(0).split(",");
        // The saved row is a Transmittance label followed by all 1080 values, 1081 cells in all,
        // ending with the last value.
        assertEquals("Transmittance", row[0]);
        assertEquals(1081, row.length);
        assertEquals(values[1079], Float.parseFloat(row[1080]), 0f);
    }

    @Test
    public void otherLengthsAreRefusedAndBackRestoresTheMenu() throws Exception {
        ActivityController<IntelligentRecognitionActivity> menu = openMenu();
        pick(menu, 1000);
        // A readable file of 1000 values is refused for its length, and the model choice stays
        // hidden.
        assertEquals("数据长度应为1080!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, menu.get().findViewById(R.id.fragmentOfSelectModel_container).getVisibility());
        for (String badLine : new String[]{"\n", "1080\n", "1080,abc\n"}) {
            // Each tail gives 1079 good rows plus one bad line: an empty line, a line with one
            // column, or a value that is not a number. Each bad line fails the whole read rather
            // than being skipped.
            pick(menu, 1079, badLine);
            assertEquals("读取文件失败", ShadowToast.getTextOfLatestToast());
        }

        pick(menu, 1080);
        // After a good file btn_newtest is hidden. The first back makes all three menu buttons
        // visible again, and only the second back shows the exit confirmation.
        assertEquals(View.INVISIBLE, menu.get().findViewById(R.id.btn_newtest).getVisibility());
        menu.get().onBackPressed();
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.btn_newtest).getVisibility());
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.btn_recognition).getVisibility());
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.btn_realTimeDetection).getVisibility());
        menu.get().onBackPressed();
        assertEquals("退出确认", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aResultScreenWithoutASpectrumReportsItsSaveAsFailed() throws Exception {
        // Started without extras, the screen has no spectrum, so saving must report failure.
        ShowDetectResultActivity screen = Robolectric.buildActivity(ShowDetectResultActivity.class, new Intent()).setup().get();
        screen.findViewById(R.id.btn_ShowDetectResult_chooseDirSaveData).performClick();
        Picker.saveInto(screen, folder);
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theResultScreenTellsItsCallerToInitialiseOrToContinue() {
        int[] codes = {R.id.btn_ShowDetectResult_Init, R.id.btn_ShowDetectResult_continueTest};
        // Init returns 11 and continue returns 22 in sharedVariable, each with RESULT_OK, and both
        // finish the screen.
        int[] expected = {11, 22};
        for (int i = 0; i < codes.length; i++) {
            Intent intent = new Intent().putExtra("model", "磷").putExtra("exported_data", new float[1080]);
            ShowDetectResultActivity screen = Robolectric.buildActivity(ShowDetectResultActivity.class, intent).setup().get();
            screen.findViewById(codes[i]).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals(expected[i], shadowOf(screen).getResultIntent().getIntExtra("sharedVariable", 0));
            assertEquals(true, screen.isFinishing());
        }
    }
}
