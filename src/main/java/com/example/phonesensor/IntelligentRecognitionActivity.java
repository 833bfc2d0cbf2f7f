/*
 * Lets the user start a new on-site test, start real-time detection, or pick a local CSV file
 * whose spectrum is checked and then handed to a model-selection fragment. readCsvFromFile parses
 * a picked file into exported_data, and only a read of exactly 1080 values sets
 * show_modelSelect_fragment. The picker result is delivered before onResume runs, and onResume
 * uses that flag to decide what to show. When the flag is set, the fragment container is shown and
 * the three buttons are hidden; otherwise the container is hidden and the buttons are shown.
 * onPause clears the flag, so the fragment is shown once for each successful read. The fragment
 * reports the chosen model back through onModelSelected, which opens the result screen.
 */
package com.example.phonesensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.phonesensor.Fragment.ModelSelectionFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IntelligentRecognitionActivity extends AppCompatActivity implements ModelSelectionFragment.OnModelSelectedListener {

    private static final String TAG = "智能识别";
    private Button btn_newTest, btn_recognition,btn_realTimeDetection;
    private FrameLayout selectModelFrameLayout;
    /**
     * Spectrum values from the last file read, one per data row. It is null until a file has been
     * parsed, and each completed read replaces it, even when the length check then fails.
     */
    private float[] exported_data;
    private ActivityResultLauncher<Intent> filePickerLauncher;
    /**
     * Only a read of exactly 1080 values sets this, and every pause clears it; onResume is its
     * only reader.
     */
    private boolean show_modelSelect_fragment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intelligent_recognition);
        Log.d(TAG, "onCreate: 进入智能识别");

        // 初始化按钮
        btn_newTest = findViewById(R.id.btn_newtest);
        btn_recognition = findViewById(R.id.btn_recognition);
        btn_realTimeDetection=findViewById(R.id.btn_realTimeDetection);

        //初始化模型选择碎片界面容器
        selectModelFrameLayout = findViewById(R.id.fragmentOfSelectModel_container);

        // 设置新建测试按钮点击事件
        btn_newTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 现场采集数据检测");
                Intent intent = new Intent(IntelligentRecognitionActivity.this, NewTestActivity.class);
                startActivity(intent);
            }
        });

        // 设置读取文件按钮点击事件，选取本地文件
        btn_recognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 读取文件数据检测");
                // ACTION_OPEN_DOCUMENT with any MIME type and CATEGORY_OPENABLE lets the user
                // choose any file that can be opened as a stream; the row format is only checked
                // while parsing.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The launcher is assigned further down in onCreate; this listener reads the field
                // only when clicked, by which time that assignment has run.
                filePickerLauncher.launch(intent);
            }
        });

        //设置实时数据检测点击监听
        btn_realTimeDetection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 开始实时检测");
                Intent intent=new Intent(IntelligentRecognitionActivity.this,RealTimeDetectionActivity.class);
                startActivity(intent);
            }
        });

        // 注册文件选择器的回调
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Uri uri = result.getData().getData();
                        if (uri != null) {
                            readCsvFromFile(uri);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the fields as arguments, so a new fragment receives the data read just before
        // this resume.
        showModelSelectionFragment(show_modelSelect_fragment,exported_data);
        Log.d(TAG, "onResume: 我在执行");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because of this reset, coming back from the result screen or any other activity resumes
        // with the buttons shown instead of creating a new fragment.
        show_modelSelect_fragment=false;
        Log.d(TAG, "onPause: 我在执行");

    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: 我在执行");
        // 检查选择模型 碎片是否已显示
        if (btn_newTest.getVisibility() == View.INVISIBLE && selectModelFrameLayout.getVisibility() == View.VISIBLE) {
            Log.d(TAG, "onBackPressed: 显示出来");
            btn_newTest.setVisibility(View.VISIBLE);
            btn_recognition.setVisibility(View.VISIBLE);
            btn_realTimeDetection.setVisibility(View.VISIBLE);
            selectModelFrameLayout.setVisibility(View.INVISIBLE);
        } else if (!isFinishing() && !isDestroyed()) {
                // 如果Fragment没有显示，且未在结束，显示确认对话框
                showExitConfirmationDialog();
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: 我在执行");
    }


    // 显示退出确认对话框的方法
    private void showExitConfirmationDialog() {
        // Only the positive button finishes the activity; the negative one just dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("退出确认")
                .setMessage("您确定要退出当前活动吗？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(); // 结束当前 Activity
                    }
                })
                .setNegativeButton("否", null)
                .show();
    }

    // 读取 CSV 文件的方法
    private void readCsvFromFile(Uri uri) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                List<Float> data = new ArrayList<>();
                String line;
                // The first line is read and discarded as a header, so a file with only one line
                // yields zero values and fails the length check.
                reader.readLine();
                // 读取文件的每一行
                while ((line = reader.readLine()) != null) {
                    // The value is taken from the second column. A line without a second field or
                    // with non-numeric text ends the read as a failed one.
                    String[] parts = line.split(",");
                    // 解析数据
                    float numericValue = Float.parseFloat(parts[1]);
                    // Example: the row "400,0.52" adds 0.52; any columns after the second are
                    // ignored.
                    data.add(numericValue);
                }

                reader.close();
                inputStream.close();
                //将光谱数据导出到模型接口程序
                exported_data = new float[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    exported_data[i] = data.get(i);
                }
                //检测数据大小最好是1080，所以提示不过也无所谓
                if(exported_data.length==1080) {
                    Toast.makeText(this, "文件读取成功!", Toast.LENGTH_SHORT).show();
                    show_modelSelect_fragment=true;
                }
                else{
                    Toast.makeText(this, "数据长度应为1080!", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "readCsvFromFile: 数据长度:"+exported_data.length);
                }
            }
        } catch (IOException | IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(this, "读取文件失败", Toast.LENGTH_SHORT).show();
        }
    }

    // 显示模型选择碎片的方法
    private void showModelSelectionFragment(Boolean show_modelSelect_fragment, float[] exported_data) {
        // Runs on every resume. The true branch replaces whatever fragment is in the container
        // with a new instance holding the given data, and adds the transaction to the back stack.
        if (show_modelSelect_fragment) {
            selectModelFrameLayout.setVisibility(View.VISIBLE);
            btn_newTest.setVisibility(View.INVISIBLE);
            btn_recognition.setVisibility(View.INVISIBLE);
            btn_realTimeDetection.setVisibility(View.INVISIBLE);

            ModelSelectionFragment fragment = ModelSelectionFragment.newInstance(exported_data);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragmentOfSelectModel_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            // The container is set to GONE here but to INVISIBLE in onBackPressed. Both hide it,
            // and onBackPressed only tests for VISIBLE.
            selectModelFrameLayout.setVisibility(View.GONE);
            btn_newTest.setVisibility(View.VISIBLE);
            btn_recognition.setVisibility(View.VISIBLE);
            btn_realTimeDetection.setVisibility(View.VISIBLE);
        }
    }

    // 模型选择碎片的回调
    @Override
    public void onModelSelected(String selectedModel, float[] exportedData) {
        // ModelSelectionFragment calls this through OnModelSelectedListener. The model name and
        // data travel as the "model" and "exported_data" extras, so the result screen must read
        // them under the same keys.
        Intent intent = new Intent(IntelligentRecognitionActivity.this, ShowDetectResultActivity.class);
        intent.putExtra("model", selectedModel);
        intent.putExtra("exported_data", exportedData);
        startActivity(intent);
    }
}
