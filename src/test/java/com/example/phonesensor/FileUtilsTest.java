/*
 * Checks FileUtils.saveCsvToFile against a folder served as a document tree. A normal call creates
 * one new file ending _spectrum_data.csv, with one value per line. A null context, null data, or a
 * tree Uri whose authority has no provider must create no file at all.
 */
package com.example.phonesensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.example.phonesensor.host.FolderDocumentsProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesOneValueALineIntoANewSpectrumFile() throws Exception {
        File picked = folder.newFolder();
        Uri tree = FolderDocumentsProvider.serve(picked);

        FileUtils.saveCsvToFile(RuntimeEnvironment.getApplication(), tree, new float[]{0.5f, 1.25f, 3f});

        File[] written = picked.listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().endsWith("_spectrum_data.csv"));
        // Values are written in Float's own text form, so 3f becomes 3.0.
        assertArrayEquals(new String[]{"0.5", "1.25", "3.0"}, Files.readAllLines(written[0].toPath()).toArray());
    }

    @Test
    public void writesNothingWithoutContextDataOrAWritableFolder() throws Exception {
        File picked = folder.newFolder();
        Uri tree = FolderDocumentsProvider.serve(picked);
        Context context = RuntimeEnvironment.getApplication();

        // None of these three calls may throw, since the test would then fail before its
        // assertion; all of them must leave the folder empty.
        FileUtils.saveCsvToFile(null, tree, new float[]{1f});
        FileUtils.saveCsvToFile(context, tree, null);
        FileUtils.saveCsvToFile(context, Uri.parse("content://com.example.phonesensor.nowhere/tree/root"), new float[]{1f});

        assertEquals(0, picked.listFiles().length);
    }
}
