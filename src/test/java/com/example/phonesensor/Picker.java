package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** Answers the document picker a screen opened, as a user choosing where to save. */
final class Picker {
    private Picker() {
    }

    /** Picks a new file for the save the screen asked for; returns the lines the screen wrote. */
    static List<String> saveInto(Activity screen, TemporaryFolder folder) throws IOException {
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File file = folder.newFile();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return Files.readAllLines(file.toPath());
    }
}
