/*
 * Collects camera-based spectra for a labelled sample set and saves them as CSV. The screen reads
 * a data type, a count and a label list from its Intent, and opens the first listed camera with
 * fixed manual exposure, a lit torch and a 2x crop. On a button press a background loop asks for
 * one still capture about every 100 ms. Each frame is converted to a bitmap, blurred and handed to
 * an asynchronous processor, and each result is kept in a bounded queue mirrored into a buffer.
 * For 透射谱 a background run comes before the sample run, and saving divides each sample row by the
 * mean background row; 强度谱 saves the sample rows as they are. Saving checks storage permission,
 * opens the system document picker and writes the buffer once a URI comes back; a nested AsyncTask
 * can also post a buffer with labels as JSON to a training server.
 */
package com.example.phonesensor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.phonesensor.Utils.ModelStorage;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

/**
 * The camera follows visibility: onPause closes it and onResume reopens it when isCameraOpened is
 * false, while the collected rows stay in the fields.
 */
public class CollectDataActivity extends AppCompatActivity {
    private static final String TAG = "收集数据";
    /**
     * Request code for the create-document picker; onActivityResult writes the CSV only when this
     * code comes back. PERMISSION_REQUEST_CODE has the same value 1, which does not clash because
     * permission results and activity results arrive through different callbacks.
     */
    private static final int CREATE_FILE_REQUEST_CODE = 1;

    private String collectDataType;
    /**
     * Number of rows each run keeps. It is read from the Intent with a default of 0 and sizes both
     * spectrum buffers, the progress bar maximum and the repeat count of each label.
     */
    private int count_of_collect_data;
    private ProgressDialog progressDialog;
    private int number_of_labels;
    private ArrayList<String> labelList;
    /**
     * Each entry of labelList repeated count_of_collect_data times in list order; built once in
     * onCreate and passed to saveFile.
     */
    private String[] labels_of_sample;
    private int index_of_label = 0;
    /**
     * Toggle read by show_button_of_sample: while false, the next call unlocks sample collection;
     * once true, the next call shows the save button. The 强度谱 path flips it already in onCreate,
     * so its first run leads straight to saving.
     */
    Boolean collect_data_finished = false;

    // 存储数据的缓冲区 透射谱计算
    float[][] NoSampleBuffer;
    /**
     * SampleBuffer and NoSampleBuffer hold one spectrum row per kept result and are allocated with
     * count_of_collect_data rows in onCreate; rows stay null until dataSave fills them from the
     * matching queue.
     */
    float[][] SampleBuffer;
    /**
     * Transmission rows produced by getSpecBuffer when saving starts; onActivityResult writes this
     * field for 透射谱, so it has to be set before the picker returns.
     */
    float[][] SpecBuffer;

    //用于进度条显示
    private ProgressBar progressBar;
    /**
     * Count of finished processing callbacks in the current run. onTaskCompleted increments it and
     * the collection thread polls it to decide when to stop.
     */
    private int progressStatus = 0;
    /**
     * Created while the activity is constructed on the main thread, so the runnables the
     * collection thread posts run on the UI thread.
     */
    private Handler handler = new Handler();

    //用于展示收集数据的详细信息
    private TextView textview_show_collectdata_Info;
    private TextView textview_show_progress;

    //用于存储背景数据和注释数据
    Queue<float[]> NoSampleBufferQueue = new LinkedList<>();
    /**
     * Both queues keep the newest results in arrival order and are trimmed to the buffer length in
     * dataSave. They are never cleared, so a second run of the same kind pushes out the oldest
     * rows of the first.
     */
    Queue<float[]> SampleBufferQueue = new LinkedList<>();

    // 控制按钮
    private Button btn_CollectData_no_sample;
    private Button btn_CollectData_sample;
    private Button btn_SaveCollectedData;
    private Button btn_traindata;

    // 控制批量处理拍摄的图片
    boolean EnableProcess = false;
    /**
     * EnableProcess switches the image listener from discarding frames to processing them;
     * needDataOfNoSample routes each result to the background or the sample buffer. The button
     * handlers set both before capture starts, and neither is reset when a run ends.
     */
    boolean needDataOfNoSample = false;

    // 控制拍摄图片方法
    CaptureRequest.Builder captureBuilder = null;
    //设置相机ID
    private String mCameraId;
    // CameraManager负责检测、描述和连接到相机
    private CameraManager mCameraManager;
    // 表示image是否已打开
    public boolean isCameraOpened = false;
    boolean isCameraPermissionGranted = false;
    // 一个 CameraDevice 对象，表示相机的连接实例。它允许你管理相机实例、打开和关闭相机会话，以及与相机硬件进行交互
    private CameraDevice mCameraDevice;
    // 一个 CameraCaptureSession 对象，用于捕获图像的会话。它允许你发送捕获请求、配置捕获会话、停止捕获会话等操作
    private CameraCaptureSession mCaptureSession;
    // ImageReader的默认分辨率是1080P -> 1920*1080
    int imageWidth = 1920;
    /**
     * Resolution passed to ImageReader.newInstance; setupImageReader assigns the same 1920 by 1080
     * values again.
     */
    int imageHeight = 1080;
    // ImageReader负责捕获图像
    ImageReader imageReader;

    // 图像处理
    private CrossCorrelation crossCorrelation;

    // 相机画面显示
    private SurfaceView collect_data_surfaceView;

    // 模型名称
    private String model;
    // 覆盖层
    private OverlayView collectData_overlayView;
    // 权限说明弹窗
    private View popupView;
    /**
     * showPermissionExplainPopup sets popupView and rootView, and onRequestPermissionsResult uses
     * them to take the explanation overlay down again.
     */
    private ViewGroup rootView;

    /**
     * Reads the extras, allocates the buffers and the label array, starts opening the camera and
     * wires the three buttons. The Intent must carry LabelList, because its size is read at once
     * and getStringArrayListExtra returns null for a missing extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collect_data);

        //将bottom_navigation_view 下面的图标禁止 重复 点击
        BottomNavigationView bottomNavigationView = findViewById(R.id.nav_bottom);

        Menu menu = bottomNavigationView.getMenu();
        // Disables every bottom navigation item, so the menu cannot be used to leave the screen
        // while collecting.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setEnabled(false);
        }

        Log.d(TAG, "onCreate: 进入新测试");
        // 初始化OpenCV
        if (!OpenCVLoader.initDebug()) {
            Log.e("OpenCV", "OpenCV 初始化失败");
        } else {
            Log.d("OpenCV", "OpenCV 初始化成功");
        }

        // 获取上一界面传来的Label列表
        Intent intent = getIntent();
        collectDataType = intent.getStringExtra("CollectDataType");
        count_of_collect_data = getIntent().getIntExtra("count_of_collect_data", 0);
        labelList = intent.getStringArrayListExtra("LabelList");
        //label个数（一个样品）
        number_of_labels = labelList.size();
        // Each buffer gets exactly count_of_collect_data rows; dataSave never writes past that,
        // since its queues are trimmed to the same length.
        NoSampleBuffer = new float[count_of_collect_data][];
        SampleBuffer = new float[count_of_collect_data][];

        //生成收集样本中的标签顺序
        generateLabelsOfSample();

        // 初始化ImageReader -> 转为异步
        openCamera();

        // 查找组件

        // 初始化TextView 显示收集数据信息
        textview_show_collectdata_Info = findViewById(R.id.textview_show_collectdata_Info);
        textview_show_progress = findViewById(R.id.textview_show_progress);
        collect_data_surfaceView = findViewById(R.id.collectData_surfaceView);

        //初始化进度条
        progressBar = findViewById(R.id.progressBar);
        // 初始化CollectData按钮
        btn_CollectData_no_sample = findViewById(R.id.btn_CollectData_no_sample);
        btn_CollectData_sample = findViewById(R.id.btn_CollectData_sample);
        // 初始化保存按钮
        btn_SaveCollectedData = findViewById(R.id.btn_SaveCollectedData);
        // 初始化覆盖层
        collectData_overlayView = findViewById(R.id.collectData_overlayView);

        //输出上一界面传来的数据
        Log.d(TAG, "onCreate: 接收到的数据");
        Log.d(TAG, "onCreate: 一个样品的label数目:" + number_of_labels);
        Log.d(TAG, collectDataType + ",次数:" + count_of_collect_data + ",标签:" + labelList);
        // 设置TextView显示数据
        textview_show_collectdata_Info.setText("数据类型: " + collectDataType + "\n" + "采集数目: " + count_of_collect_data + "\n" + "样品标签: " + labelList);

        // 设置按钮可见性
        btn_SaveCollectedData.setVisibility(View.INVISIBLE);
        // 根据测量数据类型显示按钮

        if (Objects.equals(collectDataType, "强度谱")) {
            // 强度谱 needs no background: the sample button is shown, and the first
            // show_button_of_sample call enables it and sets the flag, so the run that follows
            // leads to saving.
            btn_CollectData_sample.setVisibility(View.VISIBLE);
            show_button_of_sample();//显示样品按钮配置
            btn_CollectData_no_sample.setEnabled(false);
        }
        // 透射谱 needs the background run first; the sample button stays hidden until that run ends.
        if (Objects.equals(collectDataType, "透射谱")) {
            btn_CollectData_no_sample.setVisibility(View.VISIBLE);
            btn_CollectData_sample.setVisibility(View.INVISIBLE);
        }

        // 设置按钮点击事件
        btn_CollectData_no_sample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Background run: results go to NoSampleBuffer. stopPreview halts any repeating
                // request, so the only frames reaching the reader come from the loop's single
                // captures.
                needDataOfNoSample = true;
                EnableProcess = true;
                stopPreview();
                startDataCollection(btn_CollectData_no_sample);
            }
        });
        btn_CollectData_sample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sample run: results go to SampleBuffer.
                needDataOfNoSample = false;
                EnableProcess = true;
                stopPreview();
                startDataCollection(btn_CollectData_sample);
            }
        });
        btn_SaveCollectedData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving starts with the permission check, which either asks for access or goes
                // straight to the document picker.
                checkAndRequestStoragePermission();
            }
        });
    }

    // 页面关闭
    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while the screen is hidden; captureSingleImage does nothing until
        // onResume reopens it.
        closeCamera();
        Log.d(TAG, "onPause: 摄像头已关闭");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 在Activity可见并获得焦点时打开摄像头
        if (!isCameraOpened) {
            openCamera();
            Log.d(TAG, "onResume: 尝试打开摄像头");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭摄像头
        Log.d(TAG, "onDestroy: 关闭摄像头");
        closeCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request uses this code; the camera request in openCamera uses 200, so
        // for that result only the overlay removal below runs.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 获取当前日期和时间
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault());
                // The suggested name is 数据集, then month-day_hour-minute-second, then the data type
                // and .csv, built the same way as in checkAndRequestStoragePermission.
                String currentTime = dateFormat.format(new Date());
                String fileName = "数据集" + currentTime + this.collectDataType + ".csv";
                if (Objects.equals(collectDataType, "强度谱")) {
                    saveFile(SampleBuffer, fileName, this.labels_of_sample);
                }
                if (Objects.equals(collectDataType, "透射谱")) {
                    SpecBuffer = getSpecBuffer(this.NoSampleBuffer, this.SampleBuffer);
                    Log.d(TAG, "onClick: 透射谱数目:" + SpecBuffer.length);
                    // count_of_collect_data must be at least 1 here, since the last row is indexed
                    // to log its length.
                    Log.d(TAG, "onClick: 每条数据长度:" + SpecBuffer[count_of_collect_data - 1].length);
                    saveFile(SpecBuffer, fileName, this.labels_of_sample);
                }

                Log.d(TAG, "onClick: 保存数据");
            } else {
                // 权限被拒绝
                Toast.makeText(this, "权限被拒绝，无法保存数据", Toast.LENGTH_SHORT).show();
                showGoToSettingsDialog();  // 引导用户去设置权限
            }

        }
        // Runs for every permission result, so the overlay added by showPermissionExplainPopup
        // goes away whatever the answer.
        if (popupView != null && rootView != null) {
            rootView.removeView(popupView);
        }
    }

    /**
     * Finishes the save that saveFile began: the picker's URI receives the buffer that matches the
     * data type, SampleBuffer for 强度谱 or SpecBuffer for 透射谱. Each row is prefixed with the whole
     * labelList, not labels_of_sample. A cancelled picker or a missing URI writes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CREATE_FILE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    // 检查 uri 是否为 null
                    if (uri != null) {
                        // 将 labelList 转换为 String[]
                        String[] labels = labelList.toArray(new String[0]);
                        if (Objects.equals(collectDataType, "强度谱")) {
                            writeDataToFile(uri, this.SampleBuffer, labels, count_of_collect_data);
                        }
                        if (Objects.equals(collectDataType, "透射谱")) {
                            writeDataToFile(uri, this.SpecBuffer, labels, count_of_collect_data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one collection pass. A background thread posts a capture and a progress update to the
     * UI thread about every 100 ms until more than count_of_collect_data results have been
     * processed. Captures are not matched to results, so several can be in flight at once, and the
     * queues in dataSave keep only the newest rows. Example with count 3: the loop stops once
     * progressStatus reaches 4, and if five results arrive in all, the rows hold results 3 to 5.
     */
    private void startDataCollection(Button button) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(count_of_collect_data);
        // Reset for each run, so the loop condition and the progress bar start from zero; the
        // buffers and queues are not reset.
        progressStatus = 0;
        button.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The bound is inclusive: the loop ends only when progressStatus exceeds the
                // count, so at least count + 1 results are processed.
                while (progressStatus <= count_of_collect_data) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 更新进度条
                            progressBar.setProgress(progressStatus);
                            // Share of processed results as a percentage, e.g. 2 of 4 shows
                            // 50.00%.
                            float progressPercentage = ((float) progressStatus / count_of_collect_data) * 100;
                            // 格式化进度百分比
                            String formattedPercentage = String.format("%.2f%%", progressPercentage);
                            // 更新TextView
                            textview_show_progress.setText("当前进度:" + formattedPercentage);
                            // 采集图像
                            captureSingleImage();
                            Log.d(TAG, "run: 当前进度条:" + formattedPercentage);
                        }
                    });

                    try {
                        Thread.sleep(100); // 每100毫秒更新一次
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After the loop the UI thread disables the pressed button and moves the button
                // state on: after a background run this enables the sample button, after a sample
                // run it shows the save button.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(false);
                        // 更新样品按钮状态
                        show_button_of_sample();
                        btn_CollectData_sample.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    //显示样品按钮配置
    private void show_button_of_sample() {
        // Two-step switch driven by collect_data_finished. For 透射谱 it is called after the
        // background run and again after the sample run; for 强度谱 it is called in onCreate and
        // after the sample run.
        if (collect_data_finished) {
            // 收集完成后
            btn_CollectData_sample.setEnabled(false);
            // 使保存按钮可见
            btn_SaveCollectedData.setVisibility(View.VISIBLE);
        } else {
            btn_CollectData_sample.setEnabled(true);
            // 更改按钮文字为样品采集
            btn_CollectData_sample.setText("样品采集");
            // 标记已收集
            collect_data_finished = true;
        }
    }

    private void requestWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
            }
        }
    }

    // 权限请求和保存文件
    private void checkAndRequestStoragePermission() {
        // Permission already granted goes straight to saving, and so does Android 13 and later,
        // which never grants it (the document picker needs none). After an earlier denial the
        // settings dialog is shown instead of asking again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // On a first request the system dialog and the explanation overlay appear together;
            // onRequestPermissionsResult removes the overlay and finishes the save if access is
            // granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showGoToSettingsDialog();  // 提示用户权限被拒绝，引导去设置界面
            } else {
                // 请求写入权限
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                showPermissionExplainPopup();
            }
        } else {
            // 获取当前日期和时间
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault());
            String currentTime = dateFormat.format(new Date());
            String fileName = "数据集" + currentTime + this.collectDataType + ".csv";
            if (Objects.equals(collectDataType, "强度谱")) {
                saveFile(SampleBuffer, fileName, this.labels_of_sample);
            }
            if (Objects.equals(collectDataType, "透射谱")) {
                // SpecBuffer is rebuilt from the current background and sample rows on every save,
                // so a later save reflects any runs done since.
                SpecBuffer = getSpecBuffer(this.NoSampleBuffer, this.SampleBuffer);
                Log.d(TAG, "onClick: 透射谱数目:" + SpecBuffer.length);
                Log.d(TAG, "onClick: 每条数据长度:" + SpecBuffer[count_of_collect_data - 1].length);
                saveFile(SpecBuffer, fileName, this.labels_of_sample);
            }

            Log.d(TAG, "onClick: 保存数据");
        }
    }

    /**
     * Opens this app's details page in system settings through a package: URI, where permissions
     * denied earlier can be granted; cancelling does nothing.
     */
    private void showGoToSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("需要相机权限")
                .setMessage("您已拒绝相机权限，请前往设置开启权限以继续使用相机功能。")
                .setPositiveButton("前往设置", (dialog, which) -> {
                    // 引导用户去设置页面
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Adds the explanation layout to the activity's content frame, centred horizontally with a 20
     * px top margin. Each call inflates a new view and replaces the popupView reference.
     */
    private void showPermissionExplainPopup(){
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // 使用 LayoutInflater 加载自定义布局
        LayoutInflater inflater = LayoutInflater.from(this);
        popupView = inflater.inflate(R.layout.permission_explain_overlay, rootView, false);

        // 设置弹出窗口的位置
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP
        );
        // 设置距离顶部的边距
        layoutParams.topMargin = 20;


        // 将弹出窗口添加到根布局
        rootView.addView(popupView, layoutParams);

    }

    // 打开Camera，初始化相机设备
    public void openCamera() {
        // 初始化CameraManager
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // Uses the first id the CameraManager lists; if listing fails, mCameraId keeps its earlier
        // value and is passed to openCamera as it stands.
        try {
            // 获取后置摄像头ID
            mCameraId = mCameraManager.getCameraIdList()[0];
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        try {
            // Without camera permission, the request is made with code 200 and the method returns
            // with isCameraOpened still false. The permission dialog pauses the activity, so
            // onResume calls openCamera again once the dialog closes.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // 请求相机权限
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 200);
                return; // 等待权限请求结果
            }

            // 打开相机设备
            mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                // 相机打开回调函数
                @Override
                public void onOpened(@NonNull CameraDevice cameraDevice) {
                    // The order matters: the reader must exist before createCaptureSession asks
                    // for its surface. With a null handler these callbacks run on the calling
                    // thread's looper, here the main thread.
                    mCameraDevice = cameraDevice;
                    setupImageReader();
                    // 连接到相机会话
                    createCaptureSession();
                }

                // 相机断开回调函数
                @Override
                public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                    // Clearing mCameraDevice and the flag lets the next onResume open the camera
                    // again.
                    cameraDevice.close();
                    mCameraDevice = null;
                    isCameraOpened = false;
                    Log.d(TAG, "onDisconnected: 相机已断开连接");
                }


                // 相机出错回调函数
                @Override
                public void onError(@NonNull CameraDevice cameraDevice, int i) {
                    cameraDevice.close();
                    mCameraDevice = null;
                    isCameraOpened = false;
                }
            }, null);
            // Set as soon as the open is asked for, so that onResume, which follows onCreate
            // before onOpened, does not open the camera a second time.
            isCameraOpened = true;

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onOpened each time the camera opens. The listener is set with a null handler, so
     * it runs on the main looper, and frame conversion and blurring happen on the UI thread.
     */
    public void setupImageReader() {// 配置最大同时打开的Image数目，这里为20（可以修改）
        try {// 获取相机设备支持的分辨率
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] supportedSizes = map.getOutputSizes(ImageFormat.YUV_420_888);// 输出支持的大小
            for (Size size : supportedSizes) {
            }
            // 选择最符合要求的大小
            if (supportedSizes.length > 0) {
                imageWidth = 1920;
                imageHeight = 1080;
            }
            // The size is 1920×1080 whatever the camera lists as supported. At most 20 images can
            // be held open at once, so every acquired image must be closed. A reopened camera
            // gets a new reader, so the previous one is closed first.
            if (imageReader != null) imageReader.close();
            imageReader = ImageReader.newInstance(imageWidth, imageHeight, ImageFormat.YUV_420_888, 20);//输出格式为YUV:ImageFormat.YUV_420_888，最多同时持有20帧
            // 创建ImageReader.OnImageAvailableListener
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    // 一旦图像捕获完成立即调用此回调
                    if (EnableProcess) {
                        // 获取下一帧图像
                        Image image = imageReader.acquireNextImage();
                        // 检查是否获取到image
                        if (image != null) {
                            Log.d(TAG, "开始处理 图像高：" + image.getHeight() + " 图像宽:" + image.getWidth());
                            // The image is closed in finally even when processImage fails.
                            // processImage has already turned it into a bitmap before its
                            // asynchronous step, so nothing later needs the Image. An IOException
                            // is rethrown unchecked.
                            try {
                                processImage(image);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            } finally {
                                image.close();
                            }
                            Log.d(TAG, "处理完成，开始下一次捕获");
                        }
                    } else {
                        // 在未接获开始处理回调时，丢弃所有帧
                        Image image = imageReader.acquireLatestImage();
                        // 检查image，如果不关掉所有的image那么imagereader中的队列长度将会达到上限
                        if (image != null) {
                            image.close();
                        }
                        Log.d(TAG, "未开始处理");
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a session whose only output is the reader surface, then prepares captureBuilder with
     * fixed manual settings. No repeating request is started, so the reader receives frames only
     * from captureSingleImage.
     */
    private void createCaptureSession() {
        try {// 获取Surface
            Surface imageReaderSurface = imageReader.getSurface();
            mCameraDevice.createCaptureSession(Arrays.asList(imageReaderSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // 获取cameraCaptureSession
                    mCaptureSession = cameraCaptureSession;
                    try {
                        // 创建CaptureRequest请求
                        captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        captureBuilder.addTarget(imageReaderSurface);
                        // With auto exposure off, sensitivity 20 and an exposure time of
                        // 10,000,000 ns (10 ms) apply as given. White balance, focus and
                        // stabilization are fixed and the torch stays lit, so background and
                        // sample frames are taken under the same settings.
                        captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, 20);
                        captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 10000000L); // 设置曝光时间为10ms
                        captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF); // 关闭自动白平衡
                        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF); // 关闭自动曝光
                        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF); // 关闭自动对焦
                        captureBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, 26f);  // 设置焦距
                        captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);  // 关闭光学防抖
                        captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH); // 设置闪光灯常亮
                        // Crops the sensor to the central half of each dimension, a 2x zoom;
                        // getZoomRect computes the rectangle.
                        setZoom(captureBuilder, 2);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "捕获参数配置完成,开始预览 ");
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Log.e(TAG, "Failed to create capture session");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // 预览
    private void previewSpec(){
        try {
            captureBuilder.removeTarget(imageReader.getSurface());
            mCaptureSession.setRepeatingRequest(captureBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops any repeating request on the session; before the session exists it does nothing.
     */
    private void stopPreview() {
        // 停止预览（如果正在预览）
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void captureSingleImage() {
        // While the screen is paused the camera is closed; the collection loop's captures are
        // skipped until onResume has reopened it.
        if (mCaptureSession == null) return;
        // Adds the reader surface to captureBuilder and sends one still request with no capture
        // callback; the frame it produces reaches the reader listener. The collection loop calls
        // this on the UI thread.
        try {
            captureBuilder.addTarget(imageReader.getSurface());
            mCaptureSession.capture(captureBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts the YUV frame to a bitmap, blurs it with kernel size 5 and hands it to a new
     * ImageProcessor for asynchronous work. The callback counts every completion in
     * progressStatus, failed ones included, but stores only successful results through dataSave,
     * so a run can count more results than it stores.
     */
    private void processImage(Image image) throws IOException {
        // 处理每一帧图像
        ImageProcessor imageProcessor = new ImageProcessor();
        // 转为bitmap -> 高斯模糊 -> 数据处理
        int kernelSize = 5;//高斯模糊
        Bitmap rgbBitmap = ImageUtils.YUV_420_888toBitmap(image);

        // 高斯模糊
        Bitmap blurredBitmap = GaussianBlurProcessor.applyGaussianBlur(rgbBitmap, kernelSize);
        // 异步处理图像帧
        imageProcessor.processImageAsync(blurredBitmap, new ImageProcessor.TaskListener() {
            @Override
            public void onTaskCompleted(Result result) {
                // 处理图像完成后的回调
                progressStatus++;
                Log.d(TAG, "onTaskCompleted: 完成次数:" + progressStatus);
                if (result != null) {
                    Log.d(TAG, "processing image");
                    // rgbSumValues is copied, so later changes to the result's array do not reach
                    // the stored row; dataSave copies it once more.
                    dataSave(result.rgbSumValues.clone());
                } else {
                    Log.e(TAG, "Failed to process image");// 处理失败的情况
                }
            }
        });
    }

    /**
     * Appends a copy of the spectrum to the queue for the current run kind. Once the queue is
     * longer than the buffer it drops the oldest entry, then rewrites the buffer rows from the
     * queue in order. Example with a 3-row buffer holding a, b, c: adding d removes a and the rows
     * become b, c, d. Until the queue is full, rows beyond its size keep their earlier values.
     */
    private void dataSave(float[] SpectrumData) {
        if (needDataOfNoSample) {
            // 添加数据到缓冲区
            NoSampleBufferQueue.add(SpectrumData.clone());
            // 检查缓冲区是否已满
            if (NoSampleBufferQueue.size() > NoSampleBuffer.length) {
                // 移除最旧的数据
                NoSampleBufferQueue.remove();
            }
            // 将缓冲区中的数据复制到 NoSampleBuffer
            int i = 0;
            for (float[] data : NoSampleBufferQueue) {
                NoSampleBuffer[i] = data;
                i++;
            }
        } else {
            // 添加数据到缓冲区
            SampleBufferQueue.add(SpectrumData.clone());
            // 检查缓冲区是否已满
            if (SampleBufferQueue.size() > SampleBuffer.length) {
                // 移除最旧的数据
                SampleBufferQueue.remove();
            }
            // 将缓冲区中的数据复制到 SampleBuffer
            int i = 0;
            for (float[] data : SampleBufferQueue) {
                SampleBuffer[i] = data;
                i++;
            }
        }
    }

    /**
     * This builds the transmission spectrum. backgroundBuffer (the background rows) is averaged
     * per column. Each sampleBuffer row is compensated and then divided by that mean column by
     * column. For example, a mean of 200 and a compensated value of 150 give 0.75.
     * backgroundBuffer[0] sets the row length, so every row of both buffers must be non-null and
     * at least that long.
     */
    private float[][] getSpecBuffer(float[][] backgroundBuffer, float[][] sampleBuffer) {
        Log.e(TAG, "计算光谱"); // 确认方法进入
        if (backgroundBuffer != null && sampleBuffer != null) {
            int backgroundSize = backgroundBuffer.length;
            // The background's first row sets the spectrum length for the mean and for every
            // output row.
            int SpecSize = backgroundBuffer[0].length;

            // 求取背景数据的平均
            float[] meanBackground = new float[SpecSize];
            // Mean of each column over all background rows, e.g. the values 100 and 300 in one
            // column give 200.
            for (int col = 0; col < SpecSize; col++) {
                float sum = 0;
                for (int row = 0; row < backgroundSize; row++) {
                    sum += backgroundBuffer[row][col];
                }
                meanBackground[col] = sum / backgroundSize;
            }

            //创建进行透射谱转换的数组
            int sampleSize = sampleBuffer.length;
            float[][] SpecBuffer = new float[sampleSize][SpecSize];
            // 创建CrossCorrelation对象并传入参数
            crossCorrelation = new CrossCorrelation(meanBackground);
            //将分别进行透射谱处理
            for (int i = 0; i < sampleSize; i++) {
                float[] sampleData = sampleBuffer[i];
                // compensate receives each raw sample row and works against the mean background
                // held by crossCorrelation; its output is indexed up to SpecSize, so it must be at
                // least that long.
                float[] compensatedSample = crossCorrelation.compensate(sampleData); // 降低背景噪音
                float[] frameData = new float[SpecSize];
                for (int j = 0; j < SpecSize; j++) {
                    // A zero mean column gives 0 instead of a quotient, so columns that were dark
                    // in the background come out as 0.
                    if (meanBackground[j] != 0) {
                        frameData[j] = compensatedSample[j] / meanBackground[j];
                    } else {
                        frameData[j] = 0; // 避免除以零
                    }
                }
                // 存储计算后的帧
                SpecBuffer[i] = frameData;
            }
            return SpecBuffer;
        } else {
            Log.e(TAG, "输入数组为空");
            return null;
        }
    }

    // 将数据写入文件的方法
    private void writeDataToFile(Uri uri, float[][] dataBuffer, String[] labelsOfSample, int count_of_collect_data) {
        // Writes one CSV line per buffer row: every label, then every value, separated by commas,
        // with the trailing comma removed. Example: labels A and B with the row 1.0, 2.5 give
        // A,B,1.0,2.5. Any failure, such as a null row, is only logged, and nothing is shown to
        // the user.
        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
            if (outputStream != null) {
                // 创建BufferedWriter
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
                //遍历每行
                for (float[] row : dataBuffer) {
                    StringBuilder line = new StringBuilder();
                    for (String label : labelsOfSample) {
                        line.append(label).append(",");
                    }
                    //添加数据
                    for (float value : row) {
                        line.append(value).append(",");
                    }
                    // 移除最后多余的逗号
                    line.deleteCharAt(line.length() - 1);
                    // 写入行
                    writer.write(line.toString());
                    writer.newLine();
                }
                // 刷新并关闭BufferedWriter

                writer.flush();
                writer.close();
                Log.d(TAG, "CSV文件已保存: " + uri.getPath());
            }
        } catch (Exception e) {
            Log.e(TAG, "保存CSV文件时出错", e);
        }
    }

    /**
     * Opens the system create-document picker for a CSV file, with the given name as the suggested
     * title. onActivityResult later writes the content from the fields, not from the arguments
     * passed here.
     */
    private void saveFile(float[][] data, String fileName, String[] labels) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, CREATE_FILE_REQUEST_CODE);
    }

    /**
     * Repeats each label count_of_collect_data times, grouped by label: A and B with count 3 give
     * A, A, A, B, B, B. An empty list or a count of 0 gives an empty array.
     */
    private void generateLabelsOfSample() {
        // 计算总长度
        int totalLength = labelList.size() * count_of_collect_data;
        // 初始化数组
        labels_of_sample = new String[totalLength];

        int index = 0;
        for (String label : labelList) {
            for (int i = 0; i < count_of_collect_data; i++) {
                labels_of_sample[index++] = label;
            }
        }
    }

    /**
     * Returns the training endpoint only for the operation 训练模型; any other value returns null.
     */
    private URL getRightUrl(String operation_type) throws MalformedURLException {
        URL url = null;

        if (Objects.equals(operation_type, "训练模型")) {
            Log.e(TAG, "训练模型");
            url = new URL("http://203.0.113.10:6000/traindata");
        }

        return url;
    }

    private void setZoom(CaptureRequest.Builder builder, float zoomFactor) throws CameraAccessException {
        // 获取相机裁剪尺寸（代表传感器尺寸）
        Rect cropRect = getZoomRect(zoomFactor);
        builder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
    }

    /**
     * Centred crop of the active array, shrunk by zoomFactor in both dimensions. Example: a 4000
     * by 3000 array at factor 2 gives a 2000 by 1500 crop from (1000, 750) to (3000, 2250). The
     * int casts truncate, so the crop can be one pixel smaller than the exact quotient.
     */
    private Rect getZoomRect(float zoomFactor) throws CameraAccessException {
        // 获取传感器尺寸
        Rect activeArraySizeRect = mCameraManager.getCameraCharacteristics(mCameraId).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // 计算放大后的尺寸
        int cropWidth = (int) (activeArraySizeRect.width() / zoomFactor);
        int cropHeight = (int) (activeArraySizeRect.height() / zoomFactor);
        // 计算裁剪区域的起点
        int left = (activeArraySizeRect.width() - cropWidth) / 2;
        int top = (activeArraySizeRect.height() - cropHeight) / 2;
        // 返回一个代表裁剪区域的Rect对象
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    // 关闭摄像头
    public void closeCamera() {
        // Closes the session before the device and nulls both. A second call, as from onPause
        // followed by onDestroy, does nothing more, and captureSingleImage finds no session.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        isCameraOpened = false;
    }

    // 请求写入权限
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Posts a buffer and its labels to the training server off the UI thread and reports the
     * outcome with toasts. execute must receive the model name, the float[][] buffer and the
     * String[] labels in that order, because doInBackground casts each position.
     */
    private class SendDataToServerTask extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            String model_type = (String) params[0];
            float[][] dataBuffer = (float[][]) params[1];
            String[] labelsOfSample = (String[]) params[2];
            return sendDataToServer(model_type, dataBuffer, labelsOfSample);
        }

        @Override
        protected void onPostExecute(String result) {
            // 关闭进度对话框
            Log.d(TAG, "result:" + result);
            // progressDialog is dismissed only if it exists and is showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // 处理从服务器返回的结果
            try {
                // Results starting with Error: are not JSON, so they reach the JSONException
                // branch and the toast shows the raw text. On success, the modelname field is
                // stored in the ModelStorage singleton before the toast. A JSON reply with neither
                // a success status nor an error field shows nothing.
                JSONObject json = new JSONObject(result);
                if (json.has("status") && json.getString("status").equals("success")) {
                    // 成功返回模型名称和状态信息
                    String modelName = json.getString("modelname");
                    // 存储模型名称
                    ModelStorage.getInstance().addModelName(modelName);
                    Toast.makeText(CollectDataActivity.this, "模型 " + modelName + " 训练完成！", Toast.LENGTH_LONG).show();
                } else if (json.has("error")) {
                    // 显示错误信息
                    Toast.makeText(CollectDataActivity.this, "服务器错误：" + json.getString("error"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // JSON解析错误
                Log.e(TAG, "JSON Parsing Error", e);
                Toast.makeText(CollectDataActivity.this, "服务器返回非预期结果：" + result, Toast.LENGTH_LONG).show();
            }
        }

        // 解析服务器返回的JSON数据中的message字段
        private String parseServerResponse(String responseText) {
            // Returns the message field of a JSON reply, or 解析错误 when that field is missing or the
            // text is not JSON.
            try {
                JSONObject jsonObject = new JSONObject(responseText);
                if (jsonObject.has("message")) {
                    return jsonObject.getString("message");
                } else {
                    return "解析错误";
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing server response: " + e.getMessage(), e);
                return "解析错误";
            }
        }

        /**
         * Builds a JSON body with modelname, data as an array of row arrays, and labels, sends it
         * by POST and returns the response body on HTTP 200. Other status codes and any exception
         * become a string starting with Error:, so the caller always receives text. A NaN or
         * infinite value in a row makes JSONArray.put throw, which also ends in that string.
         */
        private String sendDataToServer(String model_type, float[][] dataBuffer, String[] labelsOfSample) {
            try {
                //构建 JSON 对象
                JSONObject jsonObject = new JSONObject();
                JSONArray dataArray = new JSONArray();
                //将 dataBuffer 转换为 JSON 数组
                for (float[] row : dataBuffer) {
                    JSONArray rowArray = new JSONArray();
                    for (float value : row) {
                        rowArray.put(value);
                    }
                    dataArray.put(rowArray);
                }
                JSONArray labelsArray = new JSONArray();
                for (String value : labelsOfSample) {
                    labelsArray.put(value);
                }
                jsonObject.put("modelname", model_type);
                jsonObject.put("data", dataArray);
                jsonObject.put("labels", labelsArray);
                //发送 POST 请求到服务器
                Log.e(TAG,"训练模型");
                URL url = new URL("http://203.0.113.10:6000/traindata");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; utf-8");
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = jsonObject.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
                //处理响应
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                        String responseLine;
                        while ((responseLine = br.readLine()) != null) {
                            // Lines are trimmed and joined with no separator, which keeps a JSON
                            // reply parseable as one string.
                            response.append(responseLine.trim());
                        }
                    }
                    return response.toString();
                } else {
                    return "Error: " + responseCode;
                }
            } catch (Exception e) {
                return "Error: " + e.getMessage();
            }
        }
    }

}
