/*
 * Shows one measured spectrum handed over by the launching screen and offers four follow-ups.
 * onCreate reads the "exported_data" float array from the intent, draws it in a chart fragment,
 * and wires the buttons: two return a code to the caller and close, one saves the spectrum as CSV,
 * and one passes it on to model selection. Saving is two steps: saveFile opens the system "create
 * document" picker, and onActivityResult writes specData through the URI the picker returns.
 * specData may be null throughout, because the extra may be absent.
 */
package com.example.phonesensor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.phonesensor.Fragment.SpecChartFragment;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class ShowDetectResultActivity extends AppCompatActivity {
    private static final String TAG = "智能识别";
    /**
     * Read from the intent and only logged here.
     */
    private String result_source;
    private String modelResponse;
    private float[] specData;
    /**
     * Read from the "model" extra; no shown code in this class reads the field afterwards.
     */
    private String model;
    private Button btn_ShowDetectResult_Init;
    private Button btn_ShowDetectResult_continueTest;
    private Button btn_ShowDetectResult_chooseDirSaveData;
    private Button btn_ShowDetectResult_cognize;
    private TextView textview_showDetectResult_ServerResponse;
    private TextView textview_showDetectResult_model;
    //保存数据权限
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * onActivityResult matches on this value to tell the picker's result apart.
     */
    private static final int CREATE_FILE_REQUEST_CODE = 1; // 任意选择一个整数值作为请求代码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_detect_result);

        model=getIntent().getStringExtra("model");
        // May be null when the extra is missing; the chart, the CSV writer and the forwarded
        // intent all receive it as is.
        specData=getIntent().getFloatArrayExtra("exported_data");
        if (specData != null) {
            Log.d(TAG,"Spectrum data length: " + specData.length);
        } else {
            Log.e(TAG,"Spectrum data is null");
        }
        result_source=getIntent().getStringExtra("result_source");


        Log.d(TAG, "onCreate: 传递数据的长度:"+(specData != null ? specData.length : 0));
        Log.d(TAG, "onCreate: 数据来源:"+result_source);

        textview_showDetectResult_model=findViewById(R.id.textview_showDetectResult_model);
        textview_showDetectResult_ServerResponse=findViewById(R.id.textview_showDetectResult_ServerResponse);
        btn_ShowDetectResult_Init=findViewById(R.id.btn_ShowDetectResult_Init);
        btn_ShowDetectResult_continueTest=findViewById(R.id.btn_ShowDetectResult_continueTest);
        btn_ShowDetectResult_chooseDirSaveData=findViewById(R.id.btn_ShowDetectResult_chooseDirSaveData);
        btn_ShowDetectResult_cognize=findViewById(R.id.btn_ShowDetectResult_cognize);

        //显示光谱数据
        show_spec_data(specData);


        btn_ShowDetectResult_Init.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 初始化");
                Intent intent = new Intent();
                // 11 is the code the caller receives for "initialize", as opposed to 22 for
                // "continue testing"; finish() right after hands it back.
                intent.putExtra("sharedVariable", 11);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btn_ShowDetectResult_continueTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 继续测试");
                //返回值，告知主界面继续测试
                Intent intent = new Intent();
                intent.putExtra("sharedVariable", 22);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btn_ShowDetectResult_chooseDirSaveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 保存此次hhhh数据");
                // The permission request is asynchronous, so the picker below is launched without
                // waiting for the answer; the file itself is written through the picker's URI.
                requestWritePermission();
                // The pattern MMdd_HHmmss gives a month-day_hour-minute-second stamp, so saves
                // made in different seconds get different suggested names.
                String timestamp = new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault()).format(new Date());
                String fileName = "数据" + timestamp + ".csv";
                saveFile(specData,fileName);
            }
        });


        btn_ShowDetectResult_cognize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 进入识别");
                // This activity is not finished, so returning from model selection comes back
                // here.
                Intent ModelSelectIntent = new Intent(ShowDetectResultActivity.this, NewTestModelSelectActivity.class);
                ModelSelectIntent.putExtra("exported_data", specData);
                startActivity(ModelSelectIntent);
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker gives a result code other than RESULT_OK and nothing is written.
        if (requestCode == CREATE_FILE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            // 执行写入操作
            if (uri != null) {
                // 将数据写入到选定的文件中
                writeDataToFile(uri,specData,"Transmittance");
            }
        }
    }

    /**
     * Writes one CSV line: the type label, then every value, e.g. "Transmittance,0.5,0.6". Without
     * data the save fails. A null stream from the resolver writes nothing and shows no toast.
     */
    private void writeDataToFile(Uri uri,float[] data,String detectType) {
        // 使用 BufferedWriter 将数据写入文件
        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
            if (data == null) throw new IOException("没有光谱数据");
            if (outputStream != null) {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
                // 构造数据值字符串
                StringBuilder valuesBuilder = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    valuesBuilder.append(data[i]);
                    if (i < data.length - 1) {
                        valuesBuilder.append(",");
                    }
                }
                // 将数据写入文件
                String line = detectType + "," + valuesBuilder.toString();
                writer.write(line);
                writer.newLine();
                // 刷新缓冲区，确保数据已写入到文件中
                writer.flush();
                writer.close();
                outputStream.close();
                Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void show_spec_data(float[] data) {
        // The fragment gets the array as received, null included.
        SpecChartFragment spec_chart = SpecChartFragment.newInstance(data);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.showDetectResult_fragment_container_drawData, spec_chart)
                .commit();
    }


    /**
     * Cuts the 200 values at indices 450 to 649 for any of the three model names ("磷", "氨氮",
     * "高锰酸盐"): data[450] becomes croppedData[0] and data[649] becomes croppedData[199]. Any other
     * model, null included, gives an empty array. The input must hold at least 650 values, or
     * arraycopy throws.
     */
    private float[] cropData(String model, float[] data) {
        float[] croppedData = new float[0];
        // 根据当前的模型截取数据
        if (Objects.equals(model, "磷")) {
            croppedData = new float[200];
            System.arraycopy(data, 450, croppedData, 0, 200);
        }
        if (Objects.equals(model, "氨氮")) {
            croppedData = new float[200];
            System.arraycopy(data, 450, croppedData, 0, 200);
        }
        if (Objects.equals(model, "高锰酸盐")) {
            croppedData = new float[200];
            System.arraycopy(data, 450, croppedData, 0, 200);
        }
        return croppedData;
    }

    private void saveFile(float[] data,String fileName) {
        // ACTION_CREATE_DOCUMENT lets the user pick the location and name; fileName is only the
        // suggested title.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, CREATE_FILE_REQUEST_CODE);
    }

    // 请求写入存储空间权限
    private void requestWritePermission() {
        // Below API 23 this permission is granted at install time, so the request is made only on
        // newer versions and only when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
            }
        }
    }


}
