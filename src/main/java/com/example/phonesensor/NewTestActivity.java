/*
 * Runs a camera-based transmittance measurement. A torch-lit preview with manual exposure is
 * shown, and each button-driven run captures 20 frames into an ImageReader; each frame is
 * converted, blurred and reduced by ImageProcessor to a float array (rgbSumValues). Frames from
 * the blank run and the sample run go into two five-row buffers. The blank buffer's column
 * averages divide each sample frame for a live chart, and the ratio of both buffers' averages is
 * the spectrum sent to the result or model-selection screen and written as a one-line CSV. The
 * buttons lead through the blank run, then the sample run, then next or recognize, because each
 * run's completion callback reveals the next button and later steps read the buffers filled
 * earlier. The camera opens only once both the preview surface and the camera permission are
 * ready; device, reader and session are built in onOpened and released in onPause and onDestroy.
 */
package com.example.phonesensor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.phonesensor.Fragment.signalchartFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import org.opencv.android.OpenCVLoader;

/**
 * Camera, reader and capture callbacks are all registered with a null handler from main-thread
 * code, so they run on the main looper: the same thread as the button clicks and the posts made
 * through handler.
 */
public class NewTestActivity extends AppCompatActivity {
    private static final String TAG = "智能识别";
    private CameraManager mCameraManager;//相机管理类
    private String mCameraId;//当前相机ID
    /**
     * Receives frames only from single captures. previewSpec removes its surface from the
     * repeating request, so the preview alone never fills it. It is recreated each time the camera
     * opens.
     */
    ImageReader imageReader;//帧捕获
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    private SurfaceView newTest_surfaceView;
    private OverlayView newTest_overlayView;
    private ProgressBar newTest_progressBar;
    private Button btn_NewTest_init,btn_NewTest_no_sample,btn_NewTest_sample,btn_newTest_NextStep,btn_newTest_Recognize;
    private TextView textview_newTest_show_progress;
    /**
     * Shared request template. It is built in onConfigured, then reused by previewSpec (reader
     * target removed) and by every capture (reader target added back). It stays null until the
     * session is configured.
     */
    CaptureRequest.Builder captureBuilder =null;
    public boolean isCameraOpened = false;
    /**
     * Reader size; setupImageReader sets the same 1920x1080 values again.
     */
    int imageWidth  = 1920;
    int imageHeight = 1080;
    /**
     * Rows kept per group: the buffers and queues below hold the newest 5 frames of a run, and the
     * averages divide by this row count.
     */
    int buffer_len = 5;
    /**
     * Frames processed in the current run, from 0 up to 20. Each run button resets it,
     * onTaskCompleted raises it, and captureMultipleImages waits for it to reach 20 before running
     * its completion callback.
     */
    int progressStatus = 0;
    /**
     * Filled from a result extra in onActivityResult. onResume shows only the init button for 11
     * and only the sample button for 22; any other value leaves the buttons as they are.
     */
    private int sharedVariable = 0;
    /**
     * Gates the reader listener: false discards each frame, true converts and processes it. Every
     * run button sets it to true and this class never sets it back; frames still reach the reader
     * only during captures.
     */
    boolean EnableProcess = false;
    /**
     * These two flags choose which buffer dataSave fills and whether processImage charts raw or
     * blank-divided values. The blank and sample buttons each set exactly one; init clears both,
     * so its frames are charted but stored nowhere.
     */
    boolean NoSampleBtnPushed = false;
    boolean SampleBtnPushed = false;
    /**
     * Each row is one frame's value array. Rows are null until dataSave stores frames.
     */
    float [][] NoSampleBuffer;//存储空白组数据
    float [][] SampleBuffer;//存储样品组数据
    /**
     * Column averages of NoSampleBuffer. They are set when the blank run completes and divide each
     * sample frame in processImage.
     */
    float [] NoSamplebuffer_ave;
    /**
     * FIFO windows of at most buffer_len clones. They are never cleared, so a repeated run keeps
     * older frames until new ones push them out.
     */
    Queue<float []> NoSampleBufferQueue = new LinkedList<>();
    Queue<float []> SampleBufferQueue = new LinkedList<>();//创建两个队列
    /**
     * Created on the main thread with the no-argument constructor, so its posts run on the main
     * looper.
     */
    private Handler handler = new Handler();
    boolean initcamre = false;

    /**
     * Set by the permission checks and read in surfaceCreated to decide whether to open the camera
     * there.
     */
    boolean isCameraPermissionGranted = false;
     /**
      * Set only by showPermissionExplainPopup; onRequestPermissionsResult removes popupView from
      * it.
      */
     private ViewGroup rootView;
     private View popupView;
     /**
      * This code and PERMISSION_REQUEST_CODE are both 1. The result screen and the create-document
      * picker both report back under it, while the camera permission uses the literal 200.
      */
     private static final int CREATE_FILE_REQUEST_CODE = 1;
     private static final int PERMISSION_REQUEST_CODE = 1;
     /**
      * Both strings are sent as extras to ShowDetectResultActivity together with the spectrum.
      */
     private String Model = "饮料";
     private String ResultSource = "新测试";

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_new_test);
          // Every bottom navigation item is disabled, so the menu is visible but cannot be used
          // from this screen.
          BottomNavigationView navView = findViewById(R.id.nav_bottom);
          Menu menu = navView.getMenu();
          for (int i = 0; i < menu.size(); i++) {
               MenuItem menuItem = menu.getItem(i);
               menuItem.setEnabled(false); // 禁用按钮
          }
          Log.d(TAG, "onCreate: 进入进入111智能识别新测试");
          //检测opencv初始化结果
          if (!OpenCVLoader.initDebug()) {
               Log.e("OpenCV", "OpenCV 初始化失败");
          } else {
               Log.d("OpenCV", "OpenCV 初始化成功");
          }


          //初始化两个buffer
          NoSampleBuffer = new float[buffer_len][];// 设置 buffer_len 行
          SampleBuffer = new float[buffer_len][];

          //初始化按钮等
          btn_NewTest_init = findViewById(R.id.btn_NewTest_init);
          btn_NewTest_no_sample = findViewById(R.id.btn_NewTest_no_sample);
          btn_NewTest_sample = findViewById(R.id.btn_NewTest_sample);
          btn_newTest_NextStep = findViewById(R.id.btn_newTest_NextStep);
          btn_newTest_Recognize = findViewById(R.id.btn_newTest_Recognize);
          textview_newTest_show_progress = findViewById(R.id.textview_newTest_show_progress);

          //获取控件
          newTest_surfaceView = findViewById(R.id.newTest_surfaceView);
          newTest_overlayView = findViewById(R.id.newTest_overlayView);
          newTest_progressBar = findViewById(R.id.newTest_progressBar);
          //初始化控件状态
          btn_NewTest_init.setVisibility(View.INVISIBLE);
          btn_NewTest_sample.setVisibility(View.INVISIBLE);
          btn_newTest_NextStep.setVisibility(View.INVISIBLE);
          btn_newTest_Recognize.setVisibility(View.INVISIBLE);

          // 添加示教弹窗
          TextView tv_tutorial = findViewById(R.id.tv_2);
          tv_tutorial.setOnClickListener(v -> showTutorialDialog());

          //设置监听器
          btn_NewTest_init.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    initializeNewTest();
               }
          });

          btn_NewTest_no_sample.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    Log.d(TAG, "onClick: 点击无样品测试按钮");
                    //设置变量
                    NoSampleBtnPushed = true;
                    SampleBtnPushed = false;
                    EnableProcess = true;

                    //设置按钮状态
                    btn_NewTest_no_sample.setEnabled(false);
                    btn_NewTest_init.setVisibility(View.GONE);
                    btn_NewTest_sample.setVisibility(View.GONE);
                    btn_newTest_NextStep.setVisibility(View.GONE);
                    btn_newTest_Recognize.setVisibility(View.GONE);

                    // 复位进度条
                    newTest_progressBar.setProgress(0);
                    progressStatus = 0;

                    // 捕获图像并计算平均值
                    captureMultipleImages(20, new Runnable() {
                         @Override
                         public void run() {
                              btn_NewTest_sample.setVisibility(View.VISIBLE);
                              //在此处计算空白组数据的各列平均值，其中，NoSampleBuffer是空白组数据
                              NoSamplebuffer_ave = calculateColumnAverages(NoSampleBuffer);
                         }
                    });
               }
          });

          btn_NewTest_sample.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    Log.d(TAG, "onClick: 点击样品测试按钮");
                    //设置状态变量
                    SampleBtnPushed = true;
                    NoSampleBtnPushed = false;
                    EnableProcess = true;

                    //设置控件状态
                    btn_NewTest_sample.setEnabled(false); // 禁用按钮
                    btn_NewTest_init.setVisibility(View.GONE); // 隐藏按钮
                    btn_NewTest_no_sample.setEnabled(false);
                    btn_newTest_NextStep.setVisibility(View.GONE);
                    btn_newTest_Recognize.setVisibility(View.GONE);

                    // 复位进度条
                    newTest_progressBar.setProgress(0);
                    progressStatus = 0;


                    //采样样品组数据
                    captureMultipleImages(20, new Runnable() {
                         @Override
                         public void run() {
                              //设置按钮状态
                              btn_NewTest_init.setVisibility(View.GONE);
                              btn_NewTest_no_sample.setEnabled(false);
                              btn_NewTest_sample.setEnabled(false);
                              btn_newTest_NextStep.setVisibility(View.VISIBLE);
                              btn_newTest_Recognize.setVisibility(View.VISIBLE);

                         }
                    });

               }
          });

          btn_newTest_NextStep.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
               // Both buffers need filled rows here; the length of row 0 is the number of values
               // per frame.
               Log.d(TAG,"Nosamplebuffer长度"+NoSampleBuffer[0].length);
               float [] spectrumData = ProcessBufferData(NoSampleBuffer,SampleBuffer);
               for (int i = 0; i < spectrumData.length; i++) {
                   Log.d(TAG, "spectrumData["+i+"] = " + spectrumData[i]);
               }
               Log.d(TAG, "spectrumData"+spectrumData);

               // MMdd_HHmmss stamps month, day and time to the second, so two saves within the
               // same second get the same suggested name.
               String filename = "数据" + new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault())
                    .format(new Date()) + ".csv";
              // Starts the result screen, then the create-document picker. Both are started for
              // result with request code 1, so onActivityResult sees both returns under that code.
              proceedToNextStep();
              saveFile(spectrumData, filename);
               }
          });

          btn_newTest_Recognize.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    Log.d(TAG, "onClick: 进入智能识别的识别");
                    // The spectrum goes straight to model selection in the exported_data extra,
                    // without the file step.
                    float [] spectrumData = ProcessBufferData(NoSampleBuffer,SampleBuffer);
                    //进入模型识别界面
                    Intent newtestIntent = new Intent(NewTestActivity.this, NewTestModelSelectActivity.class);
                    newtestIntent.putExtra("exported_data", spectrumData);
                    startActivity(newtestIntent);
               }
          });

          //检测并请求相机权限
          checkAndRequestCameraPermission();
          //不要在这里打开相机，surfaceview此时未被初始化
          newTest_surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
               @Override
               public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceCreated: Surface 准备好");

                    // The camera opens here only when permission is already known. If permission
                    // arrives after the surface, onRequestPermissionsResult and onResume open it
                    // instead, after checking that the surface is valid.
                    if (isCameraPermissionGranted) {
                         openCamera();//surfaceview创建完成才开启相机
                    } else {
                         Log.d(TAG, "surfaceCreated: 相机权限未授予，等待授权后再打开相机");
                    }
               }

               @Override
               public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

               }

               @Override
               public void surfaceDestroyed(SurfaceHolder holder) {

               }
          });


     }

     @Override
     protected void onResume() {
          super.onResume();
          // 检查权限是否已经授予
          if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
               isCameraPermissionGranted = true;
               // A valid surface is needed because the session is built on it, and !isCameraOpened
               // prevents a second open. If the surface is not ready yet, surfaceCreated opens the
               // camera instead.
               if (newTest_surfaceView.getHolder().getSurface().isValid() && !isCameraOpened) {
                    Log.d(TAG, "onResume: 权限已恢复，重新 openCamera()");
                    openCamera();
               }
          } else {
               isCameraPermissionGranted = false;
               Log.d(TAG, "onResume: 没有权限，不执行 openCamera()");
          }

          Log.d(TAG, "onResume: 我在执行");
          Log.d(TAG, "onResume: 我在执行");
          Log.d(TAG, "onResume: 共享变量:"+sharedVariable);
          // Re-enables run buttons that earlier runs disabled, so a test can be repeated after
          // returning from another screen.
          btn_NewTest_init.setEnabled(true);
          btn_NewTest_sample.setEnabled(true);
          btn_NewTest_no_sample.setEnabled(true);
          if (sharedVariable==11){
               btn_NewTest_init.setVisibility(View.VISIBLE);
               btn_NewTest_no_sample.setVisibility(View.GONE);
               btn_NewTest_sample.setVisibility(View.GONE);
               btn_newTest_NextStep.setVisibility(View.GONE);
          }if (sharedVariable==22){
               btn_NewTest_init.setVisibility(View.GONE);
               btn_NewTest_no_sample.setVisibility(View.GONE);
               btn_NewTest_sample.setVisibility(View.VISIBLE);
               btn_newTest_NextStep.setVisibility(View.GONE);
          }
     }

     @Override
     public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults) {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          // 200 is the code passed by checkAndRequestCameraPermission and openCamera.
          if (requestCode == 200) { // 检查是否是相机权限请求
               // An empty grantResults means the request was cancelled, and this branch treats it
               // as a denial.
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isCameraPermissionGranted = true;
                    // 权限已授予，如果 SurfaceView 已准备好，就打开相机
                    if (newTest_surfaceView.getHolder().getSurface().isValid()) {
                         openCamera();
                    }
               } else {

                    // 权限被拒绝，提示用户手动开启设置
                    Toast.makeText(this, "权限被拒绝，无法使用相机", Toast.LENGTH_SHORT).show();
                    showGoToSettingsDialog();
                    Log.d(TAG, "用户");
               }
               // 移除提示弹窗
               rootView.removeView(popupView);
          }
     }

     @Override
     protected void onPause() {
          super.onPause();
          // closeCamera closes and clears both session and device and resets isCameraOpened, so
          // onResume or surfaceCreated can reopen the camera.
          closeCamera();//释放硬件资源
          //关闭会话
          if (mCaptureSession != null) {
               mCaptureSession.close();
               mCaptureSession = null;
          }
          Log.d(TAG, "onPause: 我在执行");
     }

     @Override
     protected void onDestroy() {
          super.onDestroy();
          closeCamera();
          Log.d(TAG, "onDestroy: 我在执行");
     }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);

          // 读取返回的共享变量
          if (requestCode == CREATE_FILE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
               sharedVariable = data.getIntExtra("sharedVariable", 0);
          }


          // 处理文件创建结果
          if (requestCode == CREATE_FILE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
               Uri uri = data.getData();
               float [] spectrumData = ProcessBufferData(NoSampleBuffer,SampleBuffer);
               if (uri != null) {
                    writeDataToFile(uri, spectrumData, "Transmittance");
               }
          }

     }


     /**
      * Builds the tutorial dialog at run time by appending two step labels, each followed by an
      * image, to the inflated layout's container. Only the first label and image get padding,
      * margins and full-width, aspect-preserving params; the second pair keeps the defaults.
      */
     private void showTutorialDialog() {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("智能识别教程");

          // 填充自定义布局
          LayoutInflater inflater = LayoutInflater.from(this);
          View dialogView = inflater.inflate(R.layout.tutorial_dialog_3, null);

          // 获取布局中的容器
          LinearLayout container = dialogView.findViewById(R.id.containerTutorial);

          // 添加文字描述
          TextView step1Text = new TextView(this);
          step1Text.setText("步骤一：");
          step1Text.setTextSize(16);
          step1Text.setPadding(0, 8, 0, 8);
          container.addView(step1Text);

          // 添加第一张图片
          ImageView step1Image = new ImageView(this);
          step1Image.setImageResource(R.drawable.step21);
          step1Image.setScaleType(ImageView.ScaleType.FIT_CENTER);

          // 设置图片高度自适应
          step1Image.setAdjustViewBounds(true);
          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT
          );
          layoutParams.setMargins(0, 8, 0, 16);
          step1Image.setLayoutParams(layoutParams);
          container.addView(step1Image);

          // 添加第二段文字
          TextView step2Text = new TextView(this);
          step2Text.setText("步骤二：");
          container.addView(step2Text);

          // 添加第二张图片
          ImageView step2Image = new ImageView(this);
          step2Image.setImageResource(R.drawable.step22);
          container.addView(step2Image);

          // 设置弹窗内容
          builder.setView(dialogView);

          // 添加确认按钮
          builder.setPositiveButton("确定", (dialog, which) -> {
               dialog.dismiss(); // 关闭弹窗
          });

          // 显示弹窗
          AlertDialog dialog = builder.create();
          dialog.show();
     }

     private void writeDataToFile(Uri uri, float[] data, String label) {
          // try-with-resources closes the stream on every path. If the resolver returns a null
          // stream, nothing is written and no message is shown.
          try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
               if (outputStream != null) {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));

                    // 构建数据字符串
                    StringBuilder dataString = new StringBuilder();
                    // Joins the values with commas and no trailing separator; for example, label
                    // Transmittance and [0.5, 0.75] give the line Transmittance,0.5,0.75.
                    for (int i = 0; i < data.length; i++) {
                         dataString.append(data[i]);
                         if (i < data.length - 1) {
                              dataString.append(",");
                         }
                    }

                    // 写入标签和数据
                    writer.write(label + "," + dataString.toString());
                    writer.newLine();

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

     /**
      * Run with neither flag set: frames are processed and charted raw but stored in neither
      * buffer. Completion reveals the blank button.
      */
     private void initializeNewTest() {
          Log.d(TAG, "initializeNewTest: 点击初始化按钮");
          // 设置新测试状态
          SampleBtnPushed = false;
          NoSampleBtnPushed = false;
          EnableProcess = true; // 启用图像处理

          // 更新按钮显示/隐藏状态
          btn_NewTest_init.setEnabled(false);
          btn_NewTest_no_sample.setVisibility(View.GONE);
          btn_NewTest_sample.setVisibility(View.GONE);
          btn_newTest_NextStep.setVisibility(View.GONE);

          // 重置进度条和进度状态
          newTest_progressBar.setProgress(0);
          progressStatus = 0;

          // 开始捕获 20 张图像，处理完成后显示无样品组测试按钮
          captureMultipleImages(20, new Runnable() {
               @Override
               public void run() {
                    // 回调：显示无样品组测试按钮，隐藏初始化按钮
                    btn_NewTest_no_sample.setVisibility(View.VISIBLE);
                    btn_NewTest_init.setVisibility(View.GONE);
               }
          });
     }

     private void proceedToNextStep() {
          Log.d(TAG, "点击下一步按钮");
          //确保NoSampleBuffer的长度大于0
          if (NoSampleBuffer.length > 0) {
               Log.d(TAG, "NoSampleBuffer长度" + NoSampleBuffer[0].length);

               // 处理图像数据
               float[] spectrumData = ProcessBufferData(NoSampleBuffer, SampleBuffer);
               // 创建 Intent 跳转到目标 Activity
               Intent intent = new Intent(this, ShowDetectResultActivity.class);
               // 将处理后的数据传递给目标 Activity
               intent.putExtra("exported_data", spectrumData);
               intent.putExtra("model", Model);
               intent.putExtra("result_source", ResultSource);
               intent.putExtra("sharedVariable", sharedVariable);
               // Started for result so that sharedVariable can come back through onActivityResult.
               startActivityForResult(intent, CREATE_FILE_REQUEST_CODE);
          } else {
               Log.e(TAG, "NoSampleBuffer为空，无法继续");
          }
     }

     @SuppressLint("MissingPermission")
     public void openCamera() {
          mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
          // 获取第一个摄像头
          try {
               // Takes the first id the system lists, without checking which way the camera faces.
               // If listing throws, mCameraId keeps its previous value for the open below.
               mCameraId = mCameraManager.getCameraIdList()[0];
          } catch (CameraAccessException e) {
               e.printStackTrace();
          }

          try {
               // 检查是否有相机权限
               if (ActivityCompat.checkSelfPermission(NewTestActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 请求相机权限
                    ActivityCompat.requestPermissions(NewTestActivity.this, new String[]{android.Manifest.permission.CAMERA}, 200);
                    return;
               }

               // A null handler delivers these callbacks on the calling thread's looper, which is
               // the main thread for every caller shown.
               mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                         // Order matters: the reader must exist before createCaptureSession asks
                         // for its surface.
                         mCameraDevice = camera;
                         setupImageReader();
                         // 创建捕获会话
                         createCaptureSession();
                         Log.d(TAG,"2025417");
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice camera) {
                         // The device is closed and the flag cleared so that a later onResume can
                         // open it again.
                         camera.close();
                         mCameraDevice = null;
                         isCameraOpened = false;
                         Log.d(TAG, "onDisconnected: 相机已断开连接");
                    }

                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
                         camera.close();
                         mCameraDevice = null;
                         isCameraOpened = false;
                    }
               }, null);
               // Set once the open is asked for, so that the onResume following a permission
               // grant does not open the camera a second time.
               isCameraOpened = true;
          } catch (CameraAccessException e) {
               e.printStackTrace();
          }
     }

     private void checkAndRequestCameraPermission() {
          // 检查是否已经拥有相机权限
          if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
               // shouldShowRequestPermissionRationale returns true after an earlier denial, so
               // that case goes to the settings dialog instead of the system prompt.
               if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // 若用户之前拒绝过，则引导用户去设置页面
                    showGoToSettingsDialog();
               } else {
                    // 若是首次请求权限，则弹出权限请求窗口
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 200);
                    // 同时显示自定义与权限请求同步弹出的提示窗口
                    showPermissionExplainPopup();
               }
          } else {
               // Already granted: only the flag is set, and surfaceCreated opens the camera.
               isCameraPermissionGranted = true;
          }
     }
     private void showGoToSettingsDialog() {
          new AlertDialog.Builder(this)
                  .setTitle("需要相机权限")
                  .setMessage("您已拒绝相机权限，请前往设置开启权限以继续使用相机功能。")
                  .setPositiveButton("前往设置", (dialog, which) -> {
                       // Opens this app's details page in system settings, identified by a package
                       // Uri, where the permission can be switched on.
                       Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                       Uri uri = Uri.fromParts("package", getPackageName(), null);
                       intent.setData(uri);
                       startActivity(intent);
                  })
                  .setNegativeButton("取消", null)
                  .show();
     }

     /**
      * The overlay is added to the content FrameLayout at top centre with a 20-pixel top margin.
      * It stays until onRequestPermissionsResult removes it.
      */
     private void showPermissionExplainPopup() {
          // 获取根视图
          rootView = getWindow().getDecorView().findViewById(android.R.id.content);

          // 加载布局文件
          popupView = LayoutInflater.from(this).inflate(R.layout.permission_explain_overlay, rootView, false);

          // 设置布局参数：宽高自动，并指定相对于父容器的位置
          FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.WRAP_CONTENT,
                  FrameLayout.LayoutParams.WRAP_CONTENT,
                  Gravity.TOP | Gravity.CENTER_HORIZONTAL
          );

          // 设置上边距
          layoutParams.topMargin = 20;

          // 添加到根视图中
          rootView.addView(popupView, layoutParams);
     }

     /**
      * Creates the frame reader for the opened camera and installs the listener that either
      * processes or discards each arriving frame.
      */
     public void setupImageReader() {
          try {

               StreamConfigurationMap map = mCameraManager.getCameraCharacteristics(mCameraId).get(
                       CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
               // Queries the YUV output sizes. The reader size stays 1920x1080 whether or not the
               // list is empty.
               Size[] outputSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
               for (Size size : outputSizes) {
               }

               if (outputSizes.length > 0) {
                    imageWidth = 1920;
                    imageHeight = 1080;
               }

               // maxImages 20 matches the 20 captures per run. Every acquired image is closed
               // after processing. A reopened camera's previous reader is closed first.
               if (imageReader != null) imageReader.close();
               imageReader = ImageReader.newInstance(imageWidth, imageHeight, ImageFormat.YUV_420_888, 20);
               imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                         // acquireNextImage takes frames in arrival order, so each captured frame
                         // is processed once. A run sends 20 frames, which is within the reader's
                         // limit of 20 images.
                         if (EnableProcess) {
                              Image image = reader.acquireNextImage();
                              if (image != null) {
                                   Log.d(TAG, "开始处理 图像高：" + image.getHeight() + " 图像宽:" + image.getWidth());
                                   try {
                                        processImage(image);
                                   } catch (IOException e) {
                                        // An IOException from processing is rethrown as an
                                        // unchecked exception; the finally block still closes the
                                        // image first.
                                        throw new RuntimeException(e);
                                   } finally {
                                        image.close();
                                   }
                                   Log.d(TAG, "处理完成，开始下一次捕获");

                              }
                         } else {
                              // When processing is off, the newest frame is taken and closed at
                              // once so the reader's queue does not fill up.
                              Image image = reader.acquireLatestImage();
                              if (image != null) {
                                   image.close(); // 关闭图像，释放资源 避免资源泄漏。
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
      * Configures one session with two outputs, the reader and the preview surface. Both must be
      * listed here for later requests to target them.
      */
     private void createCaptureSession() {
          try {
               //获取surface和imagereader的surface
               Surface surface = newTest_surfaceView.getHolder().getSurface();
               Surface imageReaderSurface = imageReader.getSurface();

               mCameraDevice.createCaptureSession(Arrays.asList(imageReaderSurface, surface), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                         mCaptureSession = session;
                         try {
                              // Preview template with manual controls. With AE off, the
                              // sensitivity (ISO 20) and the exposure time (10,000,000 ns, i.e. 10
                              // ms) apply directly, and with AWB off the colour gains stay fixed
                              // from frame to frame.
                              captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                              captureBuilder.addTarget(surface); // 将预览界面指向surface 所代表的屏幕区域
                              captureBuilder.addTarget(imageReaderSurface);//设置图像捕获的输出目标

                              /*
                              核心参数
                               */
                              captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, 20);//设置感光度
                              captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME,10000000L);//设置快门速度为 1/100
                              captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE,CameraMetadata.CONTROL_AWB_MODE_OFF);
                              captureBuilder.set(CaptureRequest.CONTROL_AE_MODE,CameraMetadata.CONTROL_AE_MODE_OFF);

                              /*
                              焦距设置
                               */
                              captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_OFF); //关闭自动对焦
                              captureBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH,26f);                              //直接设置焦距
                              captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);//关闭防抖
                              /*
                              设置闪光灯
                               */
                              captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);//FLASH_MODE_TORCH：开启手电筒模式（持续光）
                              /*
                              设置变焦
                               */
                              setZoom(captureBuilder, 2.0f); // 设置2倍变焦
                         } catch (CameraAccessException e) {
                              e.printStackTrace();
                         }
                         Log.d(TAG,"捕获参数配置完成,开始预览 ");
                         // Preview starts only after every parameter is set, so the repeating
                         // request and later captures share the same settings.
                         previewSpec();
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                         // 处理失败
                         Log.e(TAG, "Failed to create capture session");

                    }
               }, null);
          } catch (CameraAccessException e) {
               e.printStackTrace();
          }
     }

     private void previewSpec() {

          try {

                    // Removing the reader target makes the repeating request feed only the screen;
                    // frames reach the reader only through captures that add the target back. The
                    // builder keeps that target afterwards, but the repeating request was built
                    // here and is not rebuilt.
                    captureBuilder.removeTarget(imageReader.getSurface());//不将捕获的图像发送给imageReader
                    // 使用配置好的参数设置重复捕获请求
                    mCaptureSession.setRepeatingRequest(captureBuilder.build(),null, null);

          } catch (CameraAccessException e) {
               throw new RuntimeException(e);
          }
     }

     /**
      * Stops the repeating preview request and leaves the session open.
      */
     private void stopPreview(){
          if (mCaptureSession != null) {
               try {
                    mCaptureSession.stopRepeating();
               } catch (CameraAccessException e) {
                    e.printStackTrace();
               }
          }

     }

     /**
      * Sends one capture to both the preview and the reader with no callback, so nothing waits for
      * it or counts it.
      */
     private void captureSingleImage(){
          try {
               captureBuilder.addTarget(imageReader.getSurface());
               // 捕获图像
               mCaptureSession.capture(captureBuilder.build(), null, null);
          } catch (CameraAccessException e) {
               throw new RuntimeException(e);
          }
     }

     /**
      * Issues one capture at a time and waits for its result before the next, counting down from
      * count. A count of zero or less runs onComplete at once. After the last capture result,
      * onComplete waits until the run's 20 frames have been processed.
      */
     private void captureMultipleImages(final int count, final Runnable onComplete) {
          if (count <= 0) {
               onComplete.run();  // 捕获完成，返回给调用者
               return;
          }
          try {
               captureBuilder.addTarget(imageReader.getSurface());
               // 捕获图像
               mCaptureSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                   @NonNull CaptureRequest request,
                                                   @NonNull TotalCaptureResult result) {
                         super.onCaptureCompleted(session, request, result);
                              // 捕获完成后，递归调用此方法
                              handler.post(new Runnable() {
                                   @Override
                                   public void run() {
                                        // Trace for count 20: the result of each capture posts a
                                        // call with count-1, down to 1. The result of capture 1
                                        // then polls every 10 ms until progressStatus reaches 20,
                                        // the count every caller passes, and runs onComplete once.
                                        if (count > 1) {
                                             // 捕获完成后，延迟并递归调用
                                             handler.postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                       captureMultipleImages(count - 1, onComplete);  // 递归调用
                                                  }
                                             }, 0);  // 延时0毫秒
                                        } else if (progressStatus < 20) {
                                             // The last frames are still being processed
                                             handler.postDelayed(this, 10);
                                        } else {
                                             // 捕获完成，执行回调
                                             onComplete.run();
                                        }
                                   }
                              });


                    }

                    @Override
                    public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                                @NonNull CaptureRequest request,
                                                @NonNull CaptureFailure failure) {
                         super.onCaptureFailed(session, request, failure);
                         Log.e(TAG, "Capture failed: " + failure.getReason());
                         // 捕获失败，执行回调并返回
                         onComplete.run();
                    }
               }, null);
          } catch (CameraAccessException e) {
               throw new RuntimeException(e);
          }
     }

//更新光谱
     private void processImage(Image image) throws IOException {
          ImageProcessor imageProcessor = new ImageProcessor();
          Bitmap rgbBitmap = ImageUtils.YUV_420_888toBitmap(image);
          // 执行高斯滤波
          Bitmap blurredBitmap = GaussianBlurProcessor.applyGaussianBlur(rgbBitmap,  5);

           imageProcessor.processImageAsync(blurredBitmap, new ImageProcessor.TaskListener() {

               @Override
               public void onTaskCompleted(Result result) {
                    if (result != null) {
                         Log.d(TAG, "processing image");
                         Log.d(TAG, "onTaskCompleted: sum的长度"+result.rgbSumValues.length);
                         Log.d(TAG, "onTaskCompleted: 图像处理完成");

                         // Counts completed tasks, not captures, and captureMultipleImages waits
                         // on this count. Example: 7 completed frames give 7/20*100 = 35.00% in
                         // the progress text.
                         progressStatus++;
                         newTest_progressBar.setProgress(progressStatus);
                         // 计算进度百分比
                         float percentage = (progressStatus / 20.0f) * 100; // 总进度是20
                         String formattedPercentage = String.format("%.2f%%", percentage); // 格式化为两位小数的百分比
                         textview_newTest_show_progress.setText("进度:"+formattedPercentage);

                         //保存rgbsum到数组 NoSampleBuffer,SampleBuffer
                         dataSave(result.rgbSumValues.clone());

                         if (SampleBtnPushed){
                              float[] SampleRGBsumValues = result.rgbSumValues;

                                                       // 创建一个新的数组来存储结果
                              float[] transmittanceData = new float[SampleRGBsumValues.length];

                                                       // 逐个对应元素进行除法运算
                              for (int i = 0; i < SampleRGBsumValues.length; i++) {
                                             // Per-value transmittance of this frame: for example,
                                             // 150 over a blank average of 200 gives 0.75. A zero
                                             // blank average yields 0 instead of dividing.
                                             if (NoSamplebuffer_ave[i] != 0) {
                                                   // 逐元素除以
                                                   transmittanceData[i] = SampleRGBsumValues[i] / NoSamplebuffer_ave[i];
                                             } else {
                                                   // 处理除以零的情况
                                                   transmittanceData[i] = 0;
                                             }
                                         }
                                                             // 创建样品组的Fragment并传递数据
                              signalchartFragment sampleFragment = signalchartFragment.newInstance(transmittanceData, true);
                              // Each frame replaces the chart fragment, so the chart shows only
                              // the latest frame.
                              getSupportFragmentManager()
                                             .beginTransaction()
                                             .replace(R.id.newTest_fragment_container_drawData, sampleFragment)
                                             .commit();
                         } else{
                                                       // 创建 Fragment 并传递数据
                              signalchartFragment noSampleFragment = signalchartFragment.newInstance(result.rgbSumValues, false);
                                                       // 加载 Fragment 到界面中
                              getSupportFragmentManager()
                                      .beginTransaction()
                                      .replace(R.id.newTest_fragment_container_drawData, noSampleFragment)
                                      .commit();
                                             }
                    } else {
                         Log.e(TAG, "Failed to process image");
                    }
               }
          });


     }

     /**
      * Keeps a sliding window of the newest buffer_len frames per group and copies it into the
      * array, oldest in row 0. With 5 rows, after frames 1 to 7 the queue holds frames 3 to 7 in
      * rows 0 to 4. While the queue holds fewer than 5 frames, the rows past its size keep
      * whatever they held before.
      */
     private void dataSave(float [] data){
          int index = 0;
          if (NoSampleBtnPushed) {
               //将新获取的数据存入buffer
               NoSampleBufferQueue.add(data.clone());
               //移除旧数据
               if (NoSampleBufferQueue.size() > NoSampleBuffer.length) {
                    NoSampleBufferQueue.remove();
                    Log.d(TAG, "dataSave: 我在移除数据");
               }
               //将队列中的数据转存到数组中
               int noSampleIndex = 0;
               for (float[] element : NoSampleBufferQueue) {
                    NoSampleBuffer[noSampleIndex] = element;
                    noSampleIndex++;
               }
          }
          // Not an else: both flags can be false (the init run), and then nothing is stored.
          if (SampleBtnPushed){
               SampleBufferQueue.add(data.clone());
               if (SampleBufferQueue.size() > SampleBuffer.length) {
                    SampleBufferQueue.remove();
                    Log.d(TAG, "dataSave: 我在移除数据");
               }
               //将队列中的数据转存到数组中
               for (float[] element : SampleBufferQueue) {
                    SampleBuffer[index] = element;
                    index++;
               }
          }
     }

     /**
      * Averages each value position over the rows of each buffer, then divides sample by blank
      * position by position. Example with two rows: blank column [200, 220] averages 210, sample
      * column [147, 168] averages 157.5, and the ratio is 0.75. SampleBuffer is read with
      * NoSampleBuffer's row and column counts, so both buffers need the same shape.
      */
     private float[] ProcessBufferData(float[][] NoSampleBuffer, float[][] SampleBuffer) {
          // 检查输入数据是否为空并输出错误日志
          Log.e(TAG, "计算光谱");
          if (NoSampleBuffer == null || SampleBuffer == null) {
               Log.e(TAG, "输入数组为空"); // 输出错误日志
               return null; // 返回空值，表示处理失败
          }

          int rows = NoSampleBuffer.length; // 获取无样品组数据的行数
          int columns = NoSampleBuffer[0].length; // 获取无样品组数据的列数
          float[] noSampleAverages = new float[columns]; // 存储无样品组每列的平均值
          float[] sampleAverages = new float[columns]; // 存储样品组每列的平均值

          // 计算无样品组数据的每列平均值
          for (int col = 0; col < columns; col++) {
               float sum = 0; // 用于累积列的总值
               for (int row = 0; row < rows; row++) {
                    sum += NoSampleBuffer[row][col]; // 累加每列数据
               }
               noSampleAverages[col] = sum / rows; // 计算平均值并保存
          }

          // 计算样品组数据的每列平均值
          for (int col = 0; col < columns; col++) {
               float sum = 0; // 用于累积列的总值
               for (int row = 0; row < rows; row++) {
                    sum += SampleBuffer[row][col]; // 累加每列数据
               }
               sampleAverages[col] = sum / rows; // 计算平均值并保存
          }

          // 计算样品组和无样品组平均值的比值
          float[] ratios = new float[columns]; // 存储比值的数组
          for (int col = 0; col < columns; col++) {
               ratios[col] = sampleAverages[col] / noSampleAverages[col]; // 计算比值
          }

          return ratios; // 返回计算结果
     }


     /**
      * Plain column mean: rows [1,2] and [3,4] give [2,3]. A null or empty buffer gives an empty
      * array, and the column count is taken from row 0.
      */
     public float[] calculateColumnAverages(float[][] buffer) {
          if (buffer == null || buffer.length == 0) {
               return new float[0]; // 如果输入的二维数组为空或没有行，返回空数组
          }

          int rows = buffer.length; // 获取二维数组的行数
          int columns = buffer[0].length; // 获取二维数组的列数
          float[] sums = new float[columns]; // 用于保存每列的总和
          float[] averages = new float[columns]; // 用于保存每列的平均值

          // 遍历每一行
          for (float[] row : buffer) {
               // 遍历每列，将数据累加到 sums 数组中
               for (int col = 0; col < columns; col++) {
                    sums[col] += row[col];
               }
          }
          // 计算每列的平均值
          for (int col = 0; col < columns; col++) {
               averages[col] = sums[col] / rows; // 计算平均值
          }
          return averages; // 返回每列的平均值
     }


     /**
      * The zoom is a crop region on the builder, so it affects requests built after this call.
      */
     private void setZoom(CaptureRequest.Builder builder, float zoomFactor) throws CameraAccessException {
          Rect rect = getZoomRect(zoomFactor);
          builder.set(CaptureRequest.SCALER_CROP_REGION, rect);
     }

     /**
      * Centred crop in active-array coordinates. Example: a 4000x3000 array at factor 2.0 gives a
      * 2000x1500 region from (1000,750) to (3000,2250).
      */
     private Rect getZoomRect(float zoomFactor) throws CameraAccessException {
          CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
          Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
          // 计算缩放区域（居中裁剪）
          int targetWidth = (int) (activeArray.width() / zoomFactor);
          int targetHeight = (int) (activeArray.height() / zoomFactor);
          int targetLeft = (activeArray.width() - targetWidth) / 2;
          int targetTop = (activeArray.height() - targetHeight) / 2;
          return new Rect(targetLeft, targetTop, targetLeft + targetWidth, targetTop + targetHeight);
     }
     /**
      * Closes the session before the device that owns it. Resetting the flag lets onResume open
      * the camera again.
      */
     public void closeCamera() {
          // 关闭 CaptureSession
          if (mCaptureSession != null) {
               mCaptureSession.close();  // 关闭会话
               mCaptureSession = null;   // 置空
          }

          // 关闭相机设备
          if (mCameraDevice != null) {
               mCameraDevice.close();    // 关闭摄像头设备
               mCameraDevice = null;     // 置空
          }

          isCameraOpened = false;       // 更新标志位
     }

     /**
      * Asks the user to pick a location for a CSV file under the suggested name. The chosen Uri
      * arrives in onActivityResult under request code 1, where the spectrum is recomputed and
      * written.
      */
     private void saveFile(float[] data, String filename) {
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.setType("text/csv");
          intent.putExtra(Intent.EXTRA_TITLE, filename);
          startActivityForResult(intent, CREATE_FILE_REQUEST_CODE);
     }

     /**
      * On API 23 and above, requests storage write permission when it is missing, using code 1.
      * onRequestPermissionsResult acts only on code 200.
      */
     private void requestWritePermission() {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                       != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST_CODE);
               }
          }
     }


}
