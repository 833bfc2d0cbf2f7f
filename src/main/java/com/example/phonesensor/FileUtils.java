/*
 * Saves a float array as a new CSV file inside a directory tree the user picked through the
 * Storage Access Framework. A timestamped name is built and the file is created through
 * DocumentFile. The values are then written, one per line, through the content resolver's output
 * stream.
 */
package com.example.phonesensor;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    private static final String TAG = "相机会话";

    /**
     * Returns without writing anything if the context or data is null, the picked tree can't be
     * resolved or written, or file creation fails. The caller gets no signal in any of these
     * cases.
     */
    public static void saveCsvToFile(Context context, Uri pickedDir, float[] csvData) {
        if (null == context || null == csvData){
            Log.d(TAG, "saveCsvToFile: context为null");
            //如果上下文为空或者数据为空则退出函数
            return;
        }

        DocumentFile pickedDirFile = DocumentFile.fromTreeUri(context, pickedDir);

        if (null == pickedDirFile || !pickedDirFile.canWrite()) {
            Log.d(TAG, "saveCsvToFile: pickedDir为null" + pickedDirFile);

            return;
        }

        // Uses the pattern yyyyMMdd_HHmmss in the default locale, so two saves within the same
        // second ask for the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
                new Date());
        String fileName = timeStamp + "_spectrum_data.csv";
        DocumentFile csvFile = pickedDirFile.createFile("text/csv", fileName);
        if (null == csvFile){
            return;
        }

        OutputStream fout = null;
        try {
            fout = context.getContentResolver().openOutputStream(csvFile.getUri());

            // create a csv file
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fout);
            // 写入光谱数据到CSV文件
            for (float v : csvData) {
                // Each value is written in Java's float-to-string form followed by a newline,
                // giving a one-column file; for example, 0.5f becomes the line "0.5".
                outputStreamWriter.write(v + "\n");
            }
            // Closing the writer first flushes its buffered text into fout; closing only fout
            // could lose that text.
            outputStreamWriter.close();
            fout.close();

        } catch (IOException e) {
            e.printStackTrace();
            // A write that failed partway leaves the stream open; close it here.
            try { if (fout != null) fout.close(); } catch (IOException ignored) { }
        }

    }

}
