/*
 * Runs a camera-based transmittance measurement. Once camera permission is granted, it opens the
 * first camera with fixed manual exposure, the torch on and a 2x crop, shows a repeating preview,
 * and on each phase button fires a chain of single captures into a YUV ImageReader. Each captured
 * frame is blurred and reduced by ImageProcessor to RGB sum arrays, stored in a 15-slot rolling
 * buffer for the active phase, charted, and handed to a TensorFlow Lite detector on one background
 * thread. The code needs the no-sample phase to finish first, because it builds the reference
 * average and the CrossCorrelation aligner that the sample phase uses. The next step then divides
 * sample averages by reference averages and writes CSV files. Phase flags, the capture counter and
 * the buffers are shared fields read by the image callback, the progress runnable and the save
 * paths.
 */
package com.example.phonesensor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.phonesensor.Fragment.chartFragment;
import com.example.phonesensor.Fragment.signalchartFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.OpenCVLoader;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class SpecTestActivity extends AppCompatActivity {
    static final int REQUEST_CODE_CREATE_DIRECTORY = 123;
    private static final String TAG = "相机会话";
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Phase buttons. Only the no-sample button starts visible; updateProgressBar switches
     * visibility as each 20-capture phase completes.
     */
    private Button btn_SpecTest_init, btn_SpecTest_no_sample, btn_SpecTest_sample, btn_NextStep;
    /**
     * Built from the no-sample column average when that phase reaches captureCount. The sample
     * phase calls compensate on it for every frame, so it must exist before sample capture starts.
     */
    private CrossCorrelation crossCorrelation;
    private TextView textview_SpecTest_show_progress;
    private MappedByteBuffer loadedModel;
    /**
     * Set by showPermissionExplainPopup and removed again from the content view when the camera
     * permission result arrives.
     */
    private ViewGroup rootView;
    private View popupView;

    /**
     * Created once in loadModel and used only from the single-thread executor in DetectImage;
     * onDestroy queues its close on that same executor.
     */
    private Interpreter tflite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spectest);
        // 获取 BottomNavigationView
        BottomNavigationView bottomNavigationView = findViewById(R.id.nav_bottom);
        // Every bottom-navigation item is disabled below, so the menu is shown but cannot switch
        // screens from here.
        Menu menu = bottomNavigationView.getMenu();
        // 禁用菜单项
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(false);
        }
        //处理缓冲池变量
        Nosamplebuffer = new float[buffer_len][];
        Samplebuffer = new float[buffer_len][];
        Log.d("相机会话", "进来了");
        imageSaver = new ImageSaver(this);
        // 处理本设备的摄像
        surfaceView = findViewById(R.id.surfaceView); // 根据您的布局文件中的 ID
        // 处理按钮事件
        btn_SpecTest_init = findViewById(R.id.btn_SpecTest_init);
        btn_SpecTest_no_sample = findViewById(R.id.btn_SpecTest_no_sample);
        btn_SpecTest_sample = findViewById(R.id.btn_SpecTest_sample);
        btn_NextStep = findViewById(R.id.btn_NextStep);
        SpecTest_progressBar = findViewById(R.id.SpecTest_progressBar);
        textview_SpecTest_show_progress = findViewById(R.id.textview_SpecTest_show_progress);

        //状态进来默认隐藏为INVISIBLE
        btn_SpecTest_init.setVisibility(View.INVISIBLE);
        btn_SpecTest_sample.setVisibility(View.INVISIBLE);
        btn_NextStep.setVisibility(View.INVISIBLE);

        //加载训练好的模型
        try {
            // A model that cannot be read becomes an unchecked exception, which aborts onCreate.
            loadModel();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // 指向OpenCV初始化
        if (!OpenCVLoader.initDebug()) {
            // OpenCV 初始化失败
            Log.e("OpenCV", "OpenCV 初始化失败");
        } else {
            // OpenCV 初始化成功
            Log.d("OpenCV", "OpenCV 初始化成功");
        }
        // 点击显示教程
        TextView tv_tutorial = findViewById(R.id.tv_1);
        tv_tutorial.setOnClickListener(v -> {
            showTutorialDialog();
        });

        // 监听器
        btn_SpecTest_init.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Initbtn_Pushed();
            }
        });
        btn_SpecTest_no_sample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Nosamplebtn_Pushed();
            }
        });
        btn_SpecTest_sample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Samplebtn_Pushed();
            }
        });
        btn_NextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads Nosamplebuffer[0].length, so at least one reference row must already be
                // stored when this button is pressed.
                Log.d("相机会话","Nosamplebuffer长度"+Nosamplebuffer[0].length);
                // Per-column ratio of sample averages to reference averages. It is computed again
                // in Nextstepbtn_Pushed and in onActivityResult from the buffers as they are at
                // those times.
                float[] spectrumData = ProcessBufferData(Nosamplebuffer,Samplebuffer);
                // 输出spectrumData的值
                for (int i = 0; i < spectrumData.length; i++) {
                    Log.d("相机会话", "spectrumData[" + i + "] = " + spectrumData[i]);
                }
                Log.d("相机会话","spectrumData"+ spectrumData);
                // 使用SimpleDateFormat格式化当前时间
                SimpleDateFormat sdf = new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault());
                String currentDateAndTime = sdf.format(new Date());
                String defaultFileName = "数据" + currentDateAndTime + ".csv";

                // 调用 saveFile 方法保存文件
                saveFile(spectrumData, defaultFileName);
                // 保存到已选文件夹并打开光谱页面
                Nextstepbtn_Pushed();


                // 重新启用按钮
                btn_SpecTest_no_sample.setEnabled(true);
                btn_SpecTest_sample.setEnabled(true);
            }
        });
        //检测首次使用权限
        checkAndRequestCameraPermission();
        //处理本地图像
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                Log.d("相机会话", "surfaceCreated: Surface 准备好");
                // The camera needs both a granted permission and this surface; whichever arrives
                // last leads to openCamera, here or in onRequestPermissionsResult.
                if (isCameraPermissionGranted) {
                    openCamera();
                } else {
                    Log.d("相机会话", "surfaceCreated: 相机权限未授予，等待授权后再打开相机");
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker started by saveFile is handled; the spectrum is recomputed from the
        // buffers as they stand when the picker returns.
        if (requestCode == CREATE_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // 获取用户选择的 Uri
            Uri uri = data.getData();
            //获取数据以保存
            float [] dataToSave = ProcessBufferData(Nosamplebuffer,Samplebuffer);
            if (uri != null) {
                // 使用 Uri 来写入或保存文件
                writeDataToFile(uri, dataToSave, "Transmittance");
            }
        }
    }

    /**
     * Writes one CSV line: the label, then every value separated by commas; label Transmittance
     * with values [0.5, 0.75] gives Transmittance,0.5,0.75. A null stream writes nothing and shows
     * no message, and an IOException is printed and shown as a failure toast.
     */
    private void writeDataToFile(Uri uri, float[] dataToSave, String labelname) {
        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
            if (outputStream != null) {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));

                // 使用StringBuilder来拼接数据
                StringBuilder dataBuilder = new StringBuilder();
                for (int i = 0; i < dataToSave.length; i++) {
                    dataBuilder.append(dataToSave[i]);
                    if (i < dataToSave.length - 1) {
                        dataBuilder.append(",");
                    }
                }


                // 写入CSV格式数据
                writer.write(labelname+","+dataBuilder.toString());
                writer.newLine();

                writer.flush();
                writer.close();
                outputStream.close();
                // 提示保存成功
                Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // 提示保存失败
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeCamera();
        // The interpreter is closed on the detection thread, after the detections still queued.
        executorService.execute(tflite::close);
        executorService.shutdown();
        Log.d("相机会话", "onDestroy: 我在执行");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause; onResume opens it again when the surface is still
        // valid.
        closeCamera();

        Log.d("相机会话", "onPause: 我在执行");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检查相机权限是否已经授予
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // 权限已经被授予
            isCameraPermissionGranted = true;
            // 检查 surfaceView 是否已经创建，并且没有打开相机
            if (surfaceView.getHolder().getSurface().isValid() && !isCameraOpened) {
                Log.d("相机会话", "onResume: 权限已恢复，重新 openCamera()");
                openCamera();
            }
        } else {
            // 权限被拒绝
            isCameraPermissionGranted = false;
            Log.d("相机会话", "onResume: 没有权限，不执行 openCamera()");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 is the request code passed by checkAndRequestCameraPermission.
        if (requestCode == 200) {
            // 处理权限请求结果
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // CAMERA 权限被授予，执行相应的操作
                isCameraPermissionGranted = true;
                // If the surface is not ready yet, surfaceCreated opens the camera later, because
                // the flag is now set.
                if (surfaceView.getHolder().getSurface().isValid()) {
                    openCamera();
                }

            } else {
                Toast.makeText(this, "权限被拒绝，无法使用相机", Toast.LENGTH_SHORT).show();

                // 显示去设置页面的对话框
                showGoToSettingsDialog();
                Log.d("相机会话","用户");
            }
            // The explanation overlay is added only on the path that calls requestPermissions, so
            // rootView and popupView are set before this result arrives.
            rootView.removeView(popupView);
        }
    }

    /**
     * Builds the tutorial dialog from the inflated layout plus two step captions and images added
     * in code. Only the first image gets full-width layout parameters; the second uses the
     * container's defaults.
     */
    private void showTutorialDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("光谱测试教程");

        // 加载对话框布局文件
        View view = LayoutInflater.from(this).inflate(R.layout.tutorial_dialog_3, null);

        // 获取布局中的容器
        LinearLayout container = view.findViewById(R.id.containerTutorial);

        // 添加文本和图片的视图
        TextView stepTextView = new TextView(this);
        stepTextView.setText("步骤一：");
        stepTextView.setTextSize(16);
        stepTextView.setPadding(0, 8, 0, 8);

        ImageView stepImageView = new ImageView(this);
        stepImageView.setImageResource(R.drawable.step11);
        stepImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stepImageView.setAdjustViewBounds(true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, 8, 0, 16);
        stepImageView.setLayoutParams(layoutParams);

        // 添加步骤一的文本和图片
        container.addView(stepTextView);
        container.addView(stepImageView);

        TextView step2TextView = new TextView(this);
        step2TextView.setText("步骤二：");
        container.addView(step2TextView);

        ImageView step2ImageView = new ImageView(this);
        step2ImageView.setImageResource(R.drawable.step12);
        container.addView(step2ImageView);




        // 设置自定义布局
        builder.setView(view);

        // 添加确定按钮
        builder.setPositiveButton("确定", (dialog, which) -> {
            // 关闭弹窗
            dialog.dismiss();
        });

        // 显示弹窗
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

        /**
         * Directory tree Uri set through setDataSaveUri. When it is null, the three save methods
         * called from Nextstepbtn_Pushed return without writing.
         */
        private Uri SaveDataAddressUri;

        private SurfaceView surfaceView;
        /**
         * Receives single captures only, because previewSpec removes its surface from the
         * repeating preview request.
         */
        ImageReader imageReader;
        private CameraManager mCameraManager;
        private String mCameraId;
        private CameraDevice mCameraDevice;
        private CameraCaptureSession mCaptureSession;
        private ImageSaver imageSaver;
        /**
         * One thread, so detections run one after another in submission order and the interpreter
         * is used by one thread at a time.
         */
        private final ExecutorService executorService = Executors.newSingleThreadExecutor();

        // 用于跟踪拍摄次数
        private int captureCounter = 0;
        private int captureCount = 20;
        private ProgressBar SpecTest_progressBar;
        /**
         * Created with the no-argument constructor while the activity is built on the main thread,
         * so its posts run on the main looper, where views may be changed.
         */
        private Handler handler = new Handler();

        public boolean isCameraOpened = false;


        /**
         * Shared request builder created in onConfigured. previewSpec removes the reader target
         * and captureSingleImage adds it back, so each build carries the targets last set on it.
         */
        CaptureRequest.Builder captureBuilder = null;
        /**
         * Latest per-frame arrays of each phase, kept as the arrays the processor returned rather
         * than copies.
         */
        float[] NoSampleRealValues,SampleRealValues;
        float[] NoSample_R_Values,NoSample_G_Values,NoSample_B_Values;
        float[] Sample_R_Values, Sample_G_Values,Sample_B_Values;
        /**
         * Fixed-size snapshots of the rolling queues, oldest row first, rebuilt by dataSave after
         * each stored frame.
         */
        float[][] Nosamplebuffer,Samplebuffer;
        float[] NoSamplebuffer_ave;
        /**
         * Rolling histories of copied rgbSumValues rows, capped at the buffer length.
         */
        Queue<float[]> NosamplebufferQueue = new LinkedList<>();
        Queue<float[]> SamplebufferQueue = new LinkedList<>();
        // 创建一个缓冲池来存储数据
        int buffer_len = 15;
        /**
         * Size of the ImageReader; setupImageReader assigns the same 1920x1080 values again.
         */
        int imageWidth = 1920;
        int imageHeight = 1080;

        /**
         * Once a phase button sets this, captured frames are processed; nothing in this class sets
         * it back to false.
         */
        boolean EnableProcess = false;
        /**
         * Each phase handler sets exactly one of these three to true; dataSave, processImage and
         * the progress runnable branch on them.
         */
        boolean InitbtnPushed = false;
        boolean NosamplebtnPushed = false;
        boolean SamplebtnPushed = false;
        boolean initcamre = false;

    /**
     * Creates the YUV ImageReader (1920x1080, at most 20 images held at once) that single captures
     * are written into, and installs the listener that drives the capture chain. It must run
     * before createCaptureSession, which reads this reader's surface, and it needs mCameraManager
     * and mCameraId set by openCamera.
     */
    public void setupImageReader() {
        try {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The size list only gates the fixed assignment below; the reader is 1920x1080 either
            // way, because the fields already hold those values.
            Size[] outputSizes = map.getOutputSizes(ImageFormat.YUV_420_888);

            for (Size size : outputSizes) {
            }

            // 设置默认的输出大小
            if (outputSizes.length > 0) {
                imageWidth = 1920;
                imageHeight = 1080;
            }

            // 使用选定的输出大小创建 ImageReader; a reopened camera's previous reader is closed first
            if (imageReader != null) imageReader.close();
            // Up to 20 images may be acquired and not yet closed; each handled image is closed in
            // the finally block, so its slot is freed before the next capture is requested.
            imageReader = ImageReader.newInstance(imageWidth, imageHeight, ImageFormat.YUV_420_888, 20);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // While processing is on, images are taken in arrival order; otherwise only
                    // the newest is taken and dropped, so the reader's queue does not fill while
                    // idle.
                    if (EnableProcess==true) {
                        // 获取捕获到的图像
                        Image image = reader.acquireNextImage();
                        // 处理图像
                        if (image != null) {
                            // 处理图像
                            try {
                                // An IOException from processing is rethrown unchecked on the
                                // callback thread, and the finally block still closes the image.
                                processImage(image);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            } finally {
                                image.close(); // 关闭图像
                            }
                            // Each delivered image adds one, whether or not the asynchronous
                            // processing later succeeds.
                            captureCounter++;
                            // 更新进度条
                            updateProgressBar();
                            Log.d(TAG, "onImageAvailable: " + "次数" + captureCounter);
                            // The next capture is requested only after this image is handled, so
                            // captures run one at a time; with captureCount 20, a counter of 19
                            // requests one more and a counter of 20 ends the chain.
                            if (captureCounter < captureCount) {
                                // 继续捕获图像
                                captureSingleImage();
                            }
                        }
                    }
                    else{
                        Image image = reader.acquireLatestImage();
                        // 未开始处理时直接丢弃图像
                        if (image != null) {
                            image.close(); // 关闭图像
                        }

                        Log.d("相机会话","未开始处理");
                    }
                }
            }, null);

        } catch (CameraAccessException e) {
            // 处理拍摄或预览错误
            e.printStackTrace();
        }
    }

        // 获取不放样品按钮
        public Button getBtnSpecTestNoSample() {
            return btn_SpecTest_no_sample;
        }
        // 获取放样品按钮
        public Button getBtnSpecTestSample() {
            return btn_SpecTest_sample;
        }
        /**
         * Expects a directory tree Uri, since each save method passes it to
         * DocumentFile.fromTreeUri.
         */
        public void setDataSaveUri(Uri uri){
            this.SaveDataAddressUri = uri;
        }





        /**
         * Starts a capture chain in the init phase. Its frames are charted and sent to detection,
         * but dataSave stores nothing because neither buffer flag is set.
         */
        private void Initbtn_Pushed(){
        EnableProcess = true;
        InitbtnPushed = true;
        NosamplebtnPushed = false;
        SamplebtnPushed = false;


        Log.d(TAG,"hhh");
        //完全初始化状态
        captureCounter = 0;
        // Precondition: the capture session must be configured, since this uses captureBuilder and
        // mCaptureSession set in onConfigured.
        captureSingleImage();
        Log.d(TAG, "捕获次数 " + captureCounter);
    }

    /**
     * Starts the reference phase. Its frames fill Nosamplebuffer, and at 20 captures
     * updateProgressBar builds NoSamplebuffer_ave and crossCorrelation from it; the rolling queue
     * is not cleared, so a repeated run pushes older rows out as new ones arrive.
     */
    private void Nosamplebtn_Pushed() {
        EnableProcess = true;
        InitbtnPushed = false;
        NosamplebtnPushed = true;
        SamplebtnPushed = false;
        captureCounter = 0;
        captureSingleImage();
        Log.d(TAG, "捕获次数 " + captureCounter);

        btn_SpecTest_init.setVisibility(View.GONE); // 或者使用 View.INVISIBLE
        btn_SpecTest_sample.setVisibility(View.GONE); // 或者使用 View.INVISIBLE
        btn_NextStep.setVisibility(View.GONE); // 或者使用 View.INVISIBLE

        Log.d(TAG,"进入初始化、不放样品");
    }

    /**
     * Starts the sample phase. Each frame is aligned with crossCorrelation and divided by
     * NoSamplebuffer_ave, so a completed reference phase must come first.
     */
    private void Samplebtn_Pushed(){
        EnableProcess = true;
        InitbtnPushed = false;
        NosamplebtnPushed = false;
        SamplebtnPushed = true;
        captureCounter = 0;
        captureSingleImage();
        Log.d(TAG, "捕获次数 " + captureCounter);
        btn_NextStep.setVisibility(View.GONE); // 或者使用 View.INVISIBLE
        Log.d(TAG,"我在检测样品");

    }

    /**
     * Computes the mean ratio spectrum, the last-frame ratio and the per-row ratio matrix, saves
     * them with the RGB rows to the chosen directory, then shows chartFragment and adds it to the
     * back stack.
     */
    private void Nextstepbtn_Pushed() {
        Log.d("相机会话","Nosamplebuffer长度"+Nosamplebuffer[0].length);
        float[] spectrumData = ProcessBufferData(Nosamplebuffer,Samplebuffer);
        // Ratio of the last sample frame's real sums to the last reference frame's. Divisors below
        // 1 give 1, and arrays of different lengths throw.
        float[] ratio = divideArrays(SampleRealValues,NoSampleRealValues);
        // Row i of the sample buffer is divided by row i of the reference buffer, pairing frames
        // by their position in each rolling buffer.
        float[][] buffermatrix = calculateSpecDataBuffer(Nosamplebuffer,Samplebuffer);
        // 按钮变为不可见
        btn_NextStep.setVisibility(View.INVISIBLE);
        // 跳转到显示曲线的界面
        Log.d(TAG,"进入一个新界面，显示光谱曲线");
        // 检查保存地址是否存在，若存在则保存
        Log.d(TAG, "Nextstepbtn_Pushed: 保存地址是"+SaveDataAddressUri);
        // Each of the three saves creates its own file, and each returns without writing when
        // SaveDataAddressUri is null.
        saveCsvToFile(SaveDataAddressUri,spectrumData);
        saveDataToFile(SaveDataAddressUri,buffermatrix);
        saveRGBDataToFile(SaveDataAddressUri,NoSample_R_Values,NoSample_G_Values,NoSample_B_Values,
                Sample_R_Values,Sample_G_Values,Sample_B_Values);
        chartFragment fragment = chartFragment.newInstance(spectrumData,ratio);
        // 使用 FragmentManager
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // 替换当前 Fragment 或 Activity 的内容
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        // 将事务添加到 back stack 中
        fragmentTransaction.addToBackStack(null);
        // 提交事务
        fragmentTransaction.commit();
    }

    /**
     * Posts a runnable to the main thread that shows the counter as a percentage and switches
     * buttons for the active phase; for example, 7 of 20 gives 7 / 20 * 100 = 35, shown as 35%.
     * The counter is read when the runnable runs, not when it is posted.
     */
    private void updateProgressBar() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 在这里更新UI，包括显示当前捕获次数和进度条
                SpecTest_progressBar.setProgress(captureCounter);
                // 计算百分比
                float percentage = (float) captureCounter / captureCount * 100;

                // 格式化百分比，取整
                String formattedPercentage = String.format("%d%%",(int)percentage);

                textview_SpecTest_show_progress.setText("当前进度: "+formattedPercentage);
                // While the init phase runs, its own button is disabled and the other two are
                // enabled.
                if (InitbtnPushed == true){
                    btn_SpecTest_init.setEnabled(false);
                    btn_SpecTest_sample.setEnabled(true);
                    btn_SpecTest_no_sample.setEnabled(true);
                    // 判断捕获次数是否达到上限
                    if (captureCounter >= captureCount) {
                        // 切换按钮可见性
                        btn_SpecTest_init.setVisibility(View.GONE); // 或者使用 View.INVISIBLE
                        btn_SpecTest_no_sample.setVisibility(View.VISIBLE);
                        btn_SpecTest_sample.setVisibility(View.GONE); // 或者使用 View.INVISIBLE
                        btn_NextStep.setVisibility(View.GONE); // 或者使用 View.INVISIBLE


                    }

                }
                // During the reference phase the no-sample button is disabled, so the run cannot
                // be restarted midway.
                if (NosamplebtnPushed == true){
                    btn_SpecTest_init.setEnabled(true);
                    btn_SpecTest_sample.setEnabled(true);
                    btn_SpecTest_no_sample.setEnabled(false);
                    // 判断捕获次数是否达到上限
                    if (captureCounter >= captureCount) {
                        // 切换按钮可见性
                        btn_SpecTest_init.setVisibility(View.GONE); // 或者使用 View.INVISIBLE
                        btn_SpecTest_sample.setVisibility(View.VISIBLE);
                        btn_NextStep.setVisibility(View.GONE); // 或者使用 View.INVISIBLE


                        // 以无样品数据的列均值作为参考曲线
                        NoSamplebuffer_ave = calculateColumnAverages(Nosamplebuffer);
                        crossCorrelation = new CrossCorrelation(NoSamplebuffer_ave);

                    }
                }
                // During the sample phase, both the sample and no-sample buttons are disabled.
                if(SamplebtnPushed == true){
                    btn_SpecTest_init.setEnabled(true);
                    btn_SpecTest_sample.setEnabled(false);
                    btn_SpecTest_no_sample.setEnabled(false);
                    // 判断捕获次数是否达到上限
                    if (captureCounter >= captureCount) {
                        btn_SpecTest_no_sample.setEnabled(false);

                        btn_SpecTest_init.setVisibility(View.GONE); // 或者使用 View.INVISIBLE
                        btn_NextStep.setVisibility(View.VISIBLE);


                    }

                }

            }
        });
    }

    /**
     * Writes the last reference and last sample frame's R, G and B arrays as six labelled CSV rows
     * (NS_R, NS_G, NS_B, S_R, S_G, S_B) into a new file in the chosen directory tree. It does
     * nothing without a Uri, and only logs when any array is missing or the directory is not
     * writable.
     */
    private void saveRGBDataToFile(Uri imageUri,float [] NoSample_R_Values,float [] NoSample_G_Values,float [] NoSample_B_Values,
                                   float [] Sample_R_Values,float [] Sample_G_Values,float [] Sample_B_Values) {
        // 检查imageUri是否为空
        if (imageUri == null) {
            return;
        }

        // 所有 RGB 分量数组都不为空时才保存
        if (NoSample_R_Values != null && NoSample_G_Values != null && NoSample_B_Values != null
                && Sample_R_Values != null && Sample_G_Values != null && Sample_B_Values != null) {
            DocumentFile pickdir = DocumentFile.fromTreeUri(this, imageUri);

            if (pickdir != null && pickdir.canWrite()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                String currentDateAndTime = sdf.format(new Date());
                // The timestamp uses yyyy_MM_dd_HH_mm_ss, and a new file is created on every call.
                DocumentFile RGBsaveFile = pickdir.createFile("text/csv", "RGB分量" + currentDateAndTime + "RGBData.csv");



                try {
                    OutputStream fileOutputStream = getContentResolver().openOutputStream(RGBsaveFile.getUri());
                    if (fileOutputStream != null) {
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(fileOutputStream));

                        // 写入RGB 3F
                        writeDataRow(writer, "NS_R", NoSample_R_Values);
                        writeDataRow(writer, "NS_G", NoSample_G_Values);
                        writeDataRow(writer, "NS_B", NoSample_B_Values);
                        writeDataRow(writer, "S_R", Sample_R_Values);
                        writeDataRow(writer, "S_G", Sample_G_Values);
                        writeDataRow(writer, "S_B", Sample_B_Values);

                        writer.flush();
                        writer.close();
                        // PrintWriter keeps write errors to itself
                        if (writer.checkError()) throw new IOException("写入失败");
                        fileOutputStream.close();

                        // 提示保存成功
                        Toast.makeText(this, "保存RGB成功!", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // 提示保存失败
                    Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.d(TAG, "saveRGBDataToFile: pickdir: "+pickdir);
                Log.d(TAG, "saveRGBDataToFile: pickdir.canWrite: "+pickdir.canWrite());
            }
        } else {
            Log.d(TAG, "saveRGBDataToFile: context或数组为空");
        }
    }


    // 写入一行 CSV：标签后接各数值
    private void writeDataRow(PrintWriter writer, String label, float[] data) {
        // For example, label NS_R with values [1.0, 2.5] gives the line NS_R,1.0,2.5.
        StringBuilder sb = new StringBuilder();
        sb.append(label);
        for (float value : data) {
            sb.append(',').append(value);
        }
        writer.println(sb.toString());
    }



    private void saveCsvToFile(Uri uriupdate, float[] dataToSaveCSV) {
        // 检查uriupdate是否为空
        if (uriupdate == null) {
            return;
        }

        // 处理dataToSaveCSV数组
        if (dataToSaveCSV != null) {
            DocumentFile pickdir = DocumentFile.fromTreeUri(this, uriupdate);
            if (pickdir != null && pickdir.canWrite()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                String currentDateAndTime = sdf.format(new Date());
                DocumentFile saveFiletry = pickdir.createFile("csv", "光谱" + currentDateAndTime + "SpecData.csv");
                try {
                    OutputStream fileOutputStream = getContentResolver().openOutputStream(saveFiletry.getUri());
                    if (fileOutputStream != null) {
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(fileOutputStream));

                        // 写入标题行
                        writer.println("Index,Value");

                        // 写入数据行
                        for (int i = 0; i < dataToSaveCSV.length; i++) {
                            writer.println(i + "," + dataToSaveCSV[i]);
                        }

                        writer.flush();
                        writer.close();
                        // PrintWriter keeps write errors to itself
                        if (writer.checkError()) throw new IOException("写入失败");
                        fileOutputStream.close();

                        // 提示保存成功
                        Toast.makeText(this, "保存测试集成功!", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // 提示保存失败
                    Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.d(TAG, "saveCsvToFile: pickdir:"+pickdir);
                Log.d(TAG, "saveCsvToFile: pickdir.cnawrite:"+pickdir.canWrite());
            }
        } else {
            Log.d(TAG, "saveCsvToFile: context为空");
        }
    }

    /**
     * Writes the ratio matrix one row per line with comma-separated values, so a full buffer gives
     * 15 lines. Failures are only logged, with no toast.
     */
    private void saveDataToFile(Uri uriUpdate, float[][] dataToSave) {
        // 确保 Uri 和数据矩阵有效
        if (uriUpdate == null || dataToSave == null) {
            Log.d(TAG, "saveCsvToFile: 参数为空");
            return;
        }

        // 获取文件保存目录
        DocumentFile pickerDir = DocumentFile.fromTreeUri(this, uriUpdate);
        if (pickerDir == null || !pickerDir.canWrite()) {
            Log.d(TAG, "saveCsvToFile: 无法写入目录");
            return;
        }

        // 创建文件名
        String currentDateAndTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(new Date());
        DocumentFile saveFileTry = pickerDir.createFile("text/csv", "训练数据" + currentDateAndTime + ".csv");

        // 打开输出流并写入数据
        try (OutputStream fileOutputStream = getContentResolver().openOutputStream(saveFileTry.getUri());
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream))) {
            // 写入数据矩阵
            for (float[] row : dataToSave) {
                // 将每行数据写入文件
                StringBuilder rowBuilder = new StringBuilder();
                for (int i = 0; i < row.length; i++) {
                    rowBuilder.append(row[i]);
                    if (i < row.length - 1) {
                        rowBuilder.append(",");
                    }
                }
                // 将整行数据写入文件
                writer.write(rowBuilder.toString());
                writer.newLine();
            }
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "saveCsvToFile: 写入文件失败", e);
        }
    }



    /**
     * Converts the YUV frame to a bitmap, blurs it with radius 5 and hands it to ImageProcessor.
     * The listener stores the result for the active phase, queues detection, and charts either the
     * raw column sums or, in the sample phase, the aligned and normalized curve.
     */
    private void processImage(Image image) throws IOException {
        // 创建 ImageProcessor 实例
        ImageProcessor imageProcessor = new ImageProcessor();
        Bitmap processBitmap1920 = GaussianBlurProcessor.applyGaussianBlur(ImageUtils.YUV_420_888toBitmap(image),5);
        // 异步处理图片
        imageProcessor.processImageAsync(processBitmap1920, new ImageProcessor.TaskListener() {
            @Override
            public void onTaskCompleted(Result result) {
                if (result != null) {
                    // 处理结果
                    Log.d(TAG,"RGB Sum Values");
                    dataSave(result.rgbSumValues,result.rgbRealSumValues,result.r_values,result.g_values,result.b_values);
                    // 进行目标监测
                    DetectImageAsync(result.rgbBitmap);
                    // 通知开始计算互相关
                    if (SamplebtnPushed == true){
                        // 减去undiff得到对齐曲线
                        float [] specdiff = crossCorrelation.compensate(result.rgbSumValues);
                        float[] normalizedSpectrum = new float[specdiff.length];

                        // 计算归一化的光谱数据
                        for (int detectSpectrumCounter = 0; detectSpectrumCounter < specdiff.length; detectSpectrumCounter++) {
                            // Each aligned value is divided by the reference average at the same
                            // index, and a zero reference gives 0; for example, 50 over 200 gives
                            // 0.25.
                            if (NoSamplebuffer_ave[detectSpectrumCounter] != 0) {
                                normalizedSpectrum[detectSpectrumCounter] = specdiff[detectSpectrumCounter] / NoSamplebuffer_ave[detectSpectrumCounter];
                            } else {
                                normalizedSpectrum[detectSpectrumCounter] = 0;
                            }
                        }

                        // 创建Fragment并传递数据给它
                        signalchartFragment fragment = signalchartFragment.newInstance(normalizedSpectrum, true);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // Each frame replaces the chart fragment without adding to the back stack,
                        // so only the latest curve stays.
                        fragmentManager.beginTransaction()
                                .replace(R.id.fragment_container_drawdata, fragment)
                                .commit();
                    }
                    else {
                        // 创建Fragment并传递数据给它
                        signalchartFragment fragment = signalchartFragment.newInstance(result.rgbSumValues, false);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.fragment_container_drawdata, fragment)
                                .commit();
                    }
                } else {
                    // 处理失败
                    Log.e(TAG, "Failed to process image");
                }
            }
        });
    }

    /**
     * Runs DetectImage on the single executor thread, then logs the highest-confidence box on the
     * UI thread; the result changes no activity state.
     */
    private void DetectImageAsync(Bitmap image) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // 在后台线程中执行目标检测

                List<Detection> detections = DetectImage(image);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 在UI线程中更新UI或日志等
                        if (detections != null && !detections.isEmpty()) {
                            // 找到置信度最高的框
                            Detection highestConfidenceDetection = getHighestConfidenceDetection(detections);
                            // Only the top box is logged; no detection is stored or drawn.
                            Log.d(TAG, "Highest confidence detection: " + highestConfidenceDetection);
                        } else {
                            Log.d(TAG, "No detections found");
                        }
                    }
                });
            }
        });
    }

    /**
     * Inserts a JPEG entry under Pictures in MediaStore, named with the given name plus the
     * current milliseconds, and writes the bitmap at quality 100. It returns the new Uri, or null
     * when insertion or writing fails.
     */
    public Uri saveImageToGallery(Bitmap bitmap, String displayName) {
        displayName += System.currentTimeMillis();

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        Uri insertedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (insertedUri != null) {
            try (OutputStream fos = resolver.openOutputStream(insertedUri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // 返回保存后的图片 URI
                return insertedUri;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 如果保存失败，返回 null
        return null;
    }

    /**
     * Scales the bitmap to 512x512 without filtering, runs the interpreter into a [1, 4032, 6]
     * float buffer and parses every row; it is called only from the executor thread.
     */
    private List<Detection> DetectImage(Bitmap bitmap) {
        // 输入图像预处理
        TensorImage inputImage = TensorImage.fromBitmap(Bitmap.createScaledBitmap(bitmap, 512, 512, false));

        // 输出缓冲区
        TensorBuffer outputBuffer = TensorBuffer.createFixedSize(new int[]{1, 4032, 6}, DataType.FLOAT32);
        // The input and output buffer shapes must match the model loaded from the asset, or the
        // interpreter call fails.
        tflite.run(inputImage.getBuffer(), outputBuffer.getBuffer());
        Log.d("相机会话", "DetectImage: 我在检测");
        // 处理模型输出
        return parseOutputTensor(outputBuffer);
    }

    /**
     * Reads the flat output as 4032 rows of 6 floats, where row i starts at i * 6; for example,
     * row 2 uses indices 12 to 17. The first four values fill the x, y, width and height fields in
     * order, then confidence and class value; no threshold is applied, so all 4032 rows are
     * returned.
     */
    private List<Detection> parseOutputTensor(TensorBuffer outputBuffer) {
        // 解释模型输出，获取盒子坐标、置信度等信息
        float[] outputArray = outputBuffer.getFloatArray();

        // 解析 outputArray，构建 Detection 对象并存储在列表中
        List<Detection> detections = new ArrayList<>();
        for (int i = 0; i < 4032; i++) {
            float x1 = outputArray[i * 6];
            float y1 = outputArray[i * 6 + 1];
            float x2 = outputArray[i * 6 + 2];
            float y2 = outputArray[i * 6 + 3];
            float conf = outputArray[i * 6 + 4];
            float prob = outputArray[i * 6 + 5];

            // 创建 Detection 对象并添加到列表中
            Detection detection = new Detection(x1, y1, x2, y2, conf, prob);
            detections.add(detection);
        }

        return detections;
    }

    // 返回置信度最大的框
    private Detection getHighestConfidenceDetection(List<Detection> detections) {
        // 仅返回置信度最大的框
        Detection highestConfidenceDetection = null;
        // A strictly greater comparison keeps the first of equal maxima, and an empty list leaves
        // the result null.
        for (Detection detection : detections) {
            if (highestConfidenceDetection == null || detection.getConfidence() > highestConfidenceDetection.getConfidence()) {
                highestConfidenceDetection = detection;
            }
        }
        // 把highestConfidenceDetection的坐标放大到256*256内
        if (highestConfidenceDetection != null) {
            // The first four fields are multiplied by 256, so 0.5 becomes 128; confidence and
            // class value are carried over unchanged.
            float x = highestConfidenceDetection.getX() * 256;
            float y = highestConfidenceDetection.getY() * 256;
            float width = highestConfidenceDetection.getWidth() * 256;
            float height = highestConfidenceDetection.getHeight() * 256;

            return new Detection(x, y, width, height, highestConfidenceDetection.getConfidence(), highestConfidenceDetection.getClassId());
        } else {
            return null;
        }
    }


    /**
     * Holds one parsed model row as six floats; getConfidence returns objectness and getClassId
     * returns classProb.
     */
    class Detection {
        float x, y, width, height, objectness, classProb;

        public Detection(float x, float y, float width, float height, float objectness, float classProb) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.objectness = objectness;
            this.classProb = classProb;
        }

        // Getter 方法
        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float getConfidence() {
            return objectness;
        }

        public float getClassId() {
            return classProb;
        }

        // toString 方法用于输出信息
        @Override
        public String toString() {
            return "Detection{" +
                    "x=" + x +
                    ", y=" + y +
                    ", width=" + width +
                    ", height=" + height +
                    ", objectness=" + objectness +
                    ", classProb=" + classProb +
                    '}';
        }
    }

    /**
     * Reads each plane of an image into one float array scaled to 0..1, stepping by the plane's
     * pixel stride and skipping row padding. A plane counts as 256x256 only when its pixel stride
     * is 1 and its row stride is 256; otherwise it counts as 128x128.
     */
    private float[] preprocessImage(Image image) {
        // 图像预处理：逐平面读取像素并归一化到 0~1

        Image.Plane[] planes = image.getPlanes();
        float[] processedPixels = new float[256 * 256 * 3];

        int outputIndex = 0;
        for (Image.Plane plane : planes) {
            ByteBuffer buffer = plane.getBuffer();
            int bytesPerRow = plane.getRowStride();
            int bytesPerPixel = plane.getPixelStride();
            int width = (plane.getPixelStride() == 1 && plane.getRowStride() == 256) ? 256 : 128;
            int height = (plane.getPixelStride() == 1 && plane.getRowStride() == 256) ? 256 : 128;

            byte[] byteArray = new byte[buffer.capacity()];
            buffer.get(byteArray);

            int index = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // Bytes are read unsigned, so 0xFF becomes 255 and then 1.0.
                    int pixelValue = (byteArray[index] & 0xFF);
                    processedPixels[outputIndex] = pixelValue / 255.0f; // 归一化
                    index += bytesPerPixel;
                    outputIndex++;
                }
                // After each row, the index jumps past the padding; for example, row stride 300,
                // pixel stride 1 and width 128 skip 172 bytes.
                index += (bytesPerRow - (width * bytesPerPixel));
            }
        }

        return processedPixels;
    }

    /**
     * Treats the first output element as a float array and prints each value to standard output.
     */
    private void processModelOutput(Object[] modelOutput) {
        // 将模型输出转换为适当的数据结构
        float[] outputArray = (float[]) modelOutput[0]; // 假设输出是一个一维浮点数组

        // 处理输出数组，例如输出到日志
        for (int i = 0; i < outputArray.length; i++) {
            System.out.println("Detection " + i + ": " + outputArray[i]);
        }
    }

    // 取均值
    public float[] calculateColumnAverages(float[][] values) {
        // Averages each column over all rows; for example, [2, 4] and [4, 8] give [3, 6]. Null or
        // no rows gives an empty array, and the column count comes from the first row.
        if (values == null || values.length == 0) {
            return new float[0];
        }

        int numRows = values.length;
        int numColumns = values[0].length;

        // 初始化平均值数组
        float[] columnSums = new float[numColumns];
        float[] columnAverages = new float[numColumns];

        // 计算每列元素的和
        for (float[] row : values) {
            for (int column = 0; column < numColumns; column++) {
                columnSums[column] += row[column];
            }
        }

        // 计算每列元素的平均值
        for (int column = 0; column < numColumns; column++) {
            columnAverages[column] = columnSums[column] / numRows;
        }

        return columnAverages;
    }


    /**
     * Maps the model asset and builds the interpreter from it; onCreate calls this once, before
     * any detection can be queued.
     */
    private void loadModel() throws IOException {
        // 1. 加载模型文件
        loadedModel=loadModelFile();


        // 2. 创建 Interpreter 对象
        tflite = new Interpreter(loadedModel);


    }

    /**
     * Maps the asset read-only at its offset inside the APK. openFd only works for assets stored
     * uncompressed. The mapping stays valid after the stream, channel and descriptor are closed.
     */
    private MappedByteBuffer loadModelFile() throws IOException{
        // 从assets加载模型文件
        AssetFileDescriptor fileDescriptor = getAssets().openFd("model.tflite");
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();

        MappedByteBuffer model = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        inputStream.close();
        fileDescriptor.close();
        return model;
    }
    /**
     * Stores one processed frame for the active phase. The latest real sums and R, G, B arrays
     * replace the previous ones, and a copy of the column sums joins a rolling queue capped at the
     * buffer length. The queue is then copied into the buffer array oldest first, so after 20
     * frames the buffer holds frames 6 to 20; until 15 are stored, the remaining rows keep what
     * they held before, null at the start.
     */
    private void dataSave(float[] rgbSumValues, float[] rgbRealSumValues,
                          float[] rValues,float[] gValues,float[] bValues){
        // 安放收集光谱数据的缓冲池
        if(NosamplebtnPushed == true){
            NoSampleRealValues = rgbRealSumValues;
            NoSample_R_Values = rValues;
            NoSample_G_Values = gValues;
            NoSample_B_Values = bValues;
            // The sums are cloned, so each stored row is its own array, separate from the one the
            // processor returned.
            NosamplebufferQueue.add(rgbSumValues.clone());
            // 检查缓冲区大小是否大于设定的长度，若是，则移除最早的数据
            if (NosamplebufferQueue.size() > Nosamplebuffer.length) {
                NosamplebufferQueue.remove();
                Log.d(TAG, "dataSave: 我在移除数据");
            }
            int i = 0;
            // Iteration follows insertion order, so index 0 gets the oldest stored row.
            for (float[] item : NosamplebufferQueue) {
                Nosamplebuffer[i] = item;
                i++;
            }
        }
        if(SamplebtnPushed==true){
            SampleRealValues = rgbRealSumValues;
            Sample_R_Values = rValues;
            Sample_G_Values = gValues;
            Sample_B_Values = bValues;
            SamplebufferQueue.add(rgbSumValues.clone());
            // 检查缓冲区大小是否大于设定的长度，若是，则移除最早的数据
            if (SamplebufferQueue.size() > Samplebuffer.length) {
                SamplebufferQueue.remove();
                Log.d(TAG, "dataSave: 我在移除数据");
            }
            int j= 0;
            for (float[] item : SamplebufferQueue) {
                Samplebuffer[j] = item;
                j++;
            }
        }
    }



    /**
     * Closes the session before the device and clears both references; clearing the flag lets
     * onResume open the camera again.
     */
    public void closeCamera() {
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

    /**
     * Opens the first listed camera, with callbacks on the calling thread's looper. onOpened
     * builds the reader before the session because the session needs the reader's surface. It
     * returns quietly without permission or when the id list cannot be read.
     */
    public void openCamera() {
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // No facing or capability check is made; the first listed id is used.
            mCameraId = mCameraManager.getCameraIdList()[0]; // 获取第一个相机ID
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return;
        }
        try {
            // 检查相机权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // 相机成功打开
                    mCameraDevice = camera;
                    setupImageReader();
                    createCaptureSession();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // 相机断开连接
                    camera.close();
                    mCameraDevice = null;
                    isCameraOpened = false; // 标记相机未打开
                    Log.d(TAG, "onDisconnected: 相机已断开连接");
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    // 相机发生错误
                    camera.close();
                    mCameraDevice = null;
                    isCameraOpened = false; // 标记相机未打开
                    Log.e(TAG, "onError: 打开相机失败，错误码：" + error);
                }
            }, null);
            // Marked open as soon as the open is asked for, so that the onResume following a
            // permission grant does not open the camera a second time.
            isCameraOpened = true; // 标记相机已打开
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in checkAndRequestCameraPermission, onResume and the permission result; surfaceCreated
     * reads it before opening the camera.
     */
    boolean isCameraPermissionGranted = false;
    // 检查并请求相机权限
    private void checkAndRequestCameraPermission() {
        // With permission already held, only the flag is set and the surface callback opens the
        // camera. Otherwise the settings dialog is shown, or permission is requested with code 200
        // and the explanation overlay is added on top.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 如果尚未授予相机权限，则先判断是否应该向用户解释原因
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // 显示解释对话框，询问用户是否去设置页面，并在用户确认后引导至应用程序详细设置
                showGoToSettingsDialog();
            } else {
                // 如果无需解释，则直接请求权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 200);
                showPermissionExplainPopup();
            }
        } else {
            // 如果已经授予相机权限，则表示相机权限已经可用
            isCameraPermissionGranted = true;
        }
    }

    /**
     * The dialog only opens this app's system settings page; the camera then opens through
     * onResume once the user returns with the permission granted.
     */
    private void showGoToSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("需要相机权限")
                .setMessage("您已拒绝相机权限，请前往设置开启权限以继续使用相机功能。")
                .setPositiveButton("前往设置", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Configures a session with the ImageReader and the preview surface, then builds one shared
     * request with manual settings: sensitivity 20, exposure 10,000,000 ns (10 ms), auto white
     * balance, auto exposure and autofocus off, focal length 26, stabilization off, torch on and a
     * 2x centre crop. It needs mCameraDevice and a valid preview surface.
     */
    private void createCaptureSession() {
        try {
            Surface surface = surfaceView.getHolder().getSurface();
            Surface imageReaderSurface = imageReader.getSurface();
            mCameraDevice.createCaptureSession(Arrays.asList(imageReaderSurface,surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mCaptureSession = session;
                    try {
                        // The preview template provides the base values, and each setting below
                        // overrides its template value.
                        captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        captureBuilder.addTarget(surface);
                        captureBuilder.addTarget(imageReaderSurface);

                        captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, 20);
                        captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 10000000L);
                        // With white balance and exposure fixed, the reference and sample phases
                        // capture under the same settings.
                        captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);

                        // 设置AE模式为手动模式去掉自动曝光
                        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                        // 设置AF模式为手动模式去掉自动对焦
                        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                        // 设置镜头焦距（mm）
                        captureBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, 26f);
                        // 禁用光学图像稳定（OIS）
                        captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                        // 设置闪光灯模式为手电模式
                        captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

                        // setZoom reads sensor characteristics, so mCameraManager and mCameraId
                        // must already be set by openCamera.
                        setZoom(captureBuilder, 2.0f);

                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "----------------------------- "); // 输出到日志

                    // The preview starts here, after mCaptureSession has been set above, because
                    // previewSpec submits through it.
                    previewSpec();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e(TAG, "Failed to create capture session");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the explanation overlay to the content FrameLayout, top-centred with a 20 px top
     * margin; onRequestPermissionsResult removes it.
     */
    private void showPermissionExplainPopup() {
        // 获取根视图
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // 加载自定义布局
        popupView = LayoutInflater.from(this).inflate(R.layout.permission_explain_overlay, rootView, false);

        // 设置布局参数，指定布局在屏幕顶部缩进 20 像素
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL  // 设置居中对齐
        );
        layoutParams.topMargin = 20;  // 缩进 20 像素

        // 将布局添加到根视图
        rootView.addView(popupView, layoutParams);
    }

    /**
     * The repeating preview goes only to the SurfaceView, so the ImageReader gets frames only from
     * captureSingleImage; failures are rethrown unchecked.
     */
    private void previewSpec() {
        try {
            // 移除 ImageReader 目标，仅在本地显示预览
            captureBuilder.removeTarget(imageReader.getSurface());
            // Callback and handler are null, so no per-frame capture results are reported.
            mCaptureSession.setRepeatingRequest(captureBuilder.build(), null, null);


        } catch (CameraAccessException e) {
            // 处理拍摄或预览错误
            throw new RuntimeException(e);
        }
    }

    // 拍摄单张图像，输出到 ImageReader
    private void captureSingleImage() {
        try {
            // Adds the reader target back to the shared builder and submits one capture, which
            // also reaches the preview surface; the running repeating request was built earlier
            // and keeps its targets.
            captureBuilder.addTarget(imageReader.getSurface());
            mCaptureSession.capture(captureBuilder.build(), null, null);

        } catch (CameraAccessException e) {
            // 处理拍摄或预览错误
            throw new RuntimeException(e);
        }
    }


    /**
     * Stops the repeating preview if a session exists; failures are only printed.
     */
    private void stopPreview() {
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }
    private Rect getZoomRect(float scale) throws CameraAccessException {
        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
        Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Centred crop: a 4000x3000 active array at scale 2 gives a 2000x1500 crop at left 1000,
        // top 750, that is Rect(1000, 750, 3000, 2250).
        int cropWidth = (int) (sensorRect.width() / scale);
        int cropHeight = (int) (sensorRect.height() / scale);
        int left = (sensorRect.width() - cropWidth) / 2;
        int top = (sensorRect.height() - cropHeight) / 2;

        return new Rect(
                left,
                top,
                cropWidth + left,
                cropHeight + top
        );
    }
    /**
     * Sets the crop region on the builder, so it applies only to requests built after this call.
     */
    private void setZoom(CaptureRequest.Builder capture, float zoomValue) throws CameraAccessException {
        Rect zoomRect = getZoomRect(zoomValue);
        capture.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
    }

    /**
     * Matched in onActivityResult to recognise the result of the picker started by saveFile.
     */
    private static final int CREATE_FILE_REQUEST_CODE = 1; // 请求码

    /**
     * Opens the system create-document picker for a CSV with the suggested name; the data written
     * is recomputed in onActivityResult from the buffers.
     */
    private void saveFile(float[] dataToSave, String defaultFileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv"); // 设置文件类型为 CSV

        // 设置默认文件名
        intent.putExtra(Intent.EXTRA_TITLE, defaultFileName);

        startActivityForResult(intent, CREATE_FILE_REQUEST_CODE);
    }
    // 请求写入权限的方法
    private void requestWritePermission() {
        // 检查写入权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }




    // 预计单独的数学计算计算算法
    // 计算data1除以data2
    public static float[] divideArrays(float[] data1, float[] data2) {
        // Element-wise data1 / data2 for equal-length arrays, where any divisor below 1 yields 1
        // instead; 30 / 60 gives 0.5, while 30 / 0.5 gives 1.
        if (data1.length != data2.length) {
            throw new IllegalArgumentException("Arrays must have the same length");
        }

        float[] result = new float[data1.length];

        for (int i = 0; i < data1.length; i++) {
            // 除数小于1时不做除法，防止除零错误
            if (data2[i] >= 1) {
                result[i] = data1[i] / data2[i];
            } else {
                // 这里简单将其设为1
                result[i] = 1;
            }
        }

        return result;
    }

    /**
     * Averages each column of both buffers and returns sample average over reference average per
     * column; for example, averages 200 and 150 give 0.75. Both averages use the first array's row
     * count, and a null array returns null.
     */
    private float [] ProcessBufferData(float[][] dataArray1, float[][] dataArray2) {
        Log.e(TAG, "计算光谱");
        // 确保输入的数组不为空
        if (dataArray1 == null || dataArray2 == null) {
            Log.e(TAG, "输入数组为空");
            return null;
        }
        // 获取数组的行数和列数
        int numRows = dataArray1.length;
        // The column count comes from row 0 of the first array, so that row must already hold
        // data.
        int numColumns = dataArray1[0].length;

        // 创建两个用于存储每列数据平均值的数组
        float[] averages1 = new float[numColumns];
        float[] averages2 = new float[numColumns];

        // 计算每列数据的平均值并将结果存入 averages1 数组
        for (int col = 0; col < numColumns; col++) {
            float sum = 0;
            for (int row = 0; row < numRows; row++) {
                sum += dataArray1[row][col];
            }
            averages1[col] = sum / numRows;
        }

        // 计算每列数据的平均值并将结果存入 averages2 数组
        for (int col = 0; col < numColumns; col++) {
            float sum = 0;
            for (int row = 0; row < numRows; row++) {
                sum += dataArray2[row][col];
            }
            averages2[col] = sum / numRows;
        }
        // 创建结果数组
        float[] result = new float[numColumns];
        // 计算除法操作

        for (int col = 0; col < numColumns; col++) {
            result[col] = averages2[col] / averages1[col];
        }

        return result;
        }


    /**
     * Divides each sample element by the reference element at the same row and column, and a
     * negative reference element yields 1; for example, 90 over 120 gives 0.75. Both dimensions
     * come from the first array.
     */
    private float[][] calculateSpecDataBuffer(float[][] dataArray1, float[][] dataArray2) {
        // 获取数据数组的行数和列数
        int numRows = dataArray1.length;
        int numCols = dataArray1[0].length;

        // 创建结果矩阵
        float[][] resultMatrix = new float[numRows][numCols];

        // 计算 dataArray2 除以 dataArray1
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                // 检查除数是否非负
                if (dataArray1[i][j] >= 0) {
                    // 执行除法操作
                    resultMatrix[i][j] = dataArray2[i][j] / dataArray1[i][j];
                } else {
                    resultMatrix[i][j] = 1;
                }
            }
        }

        return resultMatrix;
    }
}
