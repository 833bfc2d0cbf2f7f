/*
 * Drives a camera-based spectral measurement. It opens the first listed camera with fixed manual
 * exposure, the torch on and a 2x crop, shows a live preview, and sends single frames through an
 * ImageReader when the buttons are pressed. Each frame becomes a blurred Bitmap, which
 * ImageProcessor reduces to rgbSumValues, and CalculateSpec turns that into a ratio spectrum
 * charted by SpecChartFragment. No-sample frames must be recorded first, then sample frames are
 * divided by their average, cropped for the chosen model and posted to a model server whose reply
 * is shown as a concentration. Each processed frame schedules the next capture, so capturing goes
 * on until the session is closed.
 */
package com.example.phonesensor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.phonesensor.Fragment.SpecChartFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;
import java.util.Queue;

import org.json.JSONArray;
import org.opencv.android.OpenCVLoader;
import org.json.JSONObject;

/**
 * Button flags and camera callbacks share these fields; NoSampleBtnPushed and SampleBtnPushed
 * decide which queue CalculateSpec feeds, and EnableProcess decides whether the reader's frames
 * are processed or dropped.
 */
public class RealTimeDetectionActivity extends AppCompatActivity {
    // UI
    private Button btn_RealTimeDetection_NoSample, btn_RealTimeDetection_Sample, btn_RealTimeDetection_Quit;
    private SurfaceView surfaceView_RealTimeDetection;
    private RadioGroup radioGroup_selectModel;
    private TextView textview_RealTimeDetection_ServerResponse;

    /**
     * Shared request template, filled once in onConfigured; previewSpec and captureSingleImage add
     * or remove the ImageReader target before each build(), and build() takes a snapshot of the
     * targets at that moment.
     */
    CaptureRequest.Builder captureBuilder = null;
    // 相机的对象
    private CameraDevice mCameraDevice;
    /**
     * First entry of getCameraIdList; getZoomRect also reads this camera's active array size
     * through it.
     */
    private String mCameraId;
    private CameraManager mCameraManager;
    private CameraCaptureSession mCaptureSession;
    /**
     * Set as soon as an open is requested and cleared by closeCamera, onDisconnected or onError;
     * onResume checks it to avoid a second open.
     */
    public boolean isCameraOpened=false;
    // ImageReader
    ImageReader imageReader;

    // Creating array of float type
    float first[], spec_temp[];
    // 无样品时光谱的平均值
    float[] averageNoSample;

    /**
     * Must equal one of the three labels that cropData and getRightUrl compare against; any other
     * value gives an empty crop and a null URL.
     */
    private String ModelType = "总磷";
    // 标志全局处理的开始
    boolean EnableProcess = false;
    // for debug
    private static final String TAG = "实时检测";
    private int captureCounter = 0; // 用于计数已捕获的图片数量
    private int captureCount = 20; // 设置目标捕获次数
    private boolean ContinuousCapture = false;

    /**
     * ImageReader size; setupImageReader keeps it at 1920x1080.
     */
    int imageWidth = 1920;
    int imageHeight = 1080;

    // 用于存储图像的缓冲区
    int buffer_len = 5;
    /**
     * Oldest-first copies of the matching queues, rewritten after each enqueue; slots past the
     * queue size stay null until filled, so loops over them must stop at the queue size.
     */
    float[][] NoSampleBuffer;
    float[][] SampleBuffer;

    // 标志两个按钮是否被按下过
    boolean NoSampleBtnPushed = false;
    boolean SampleBtnPushed = false;
    // 创建两个队列，分别保存无样品和有样品时的数据
    Queue<float[]> NoSampleBufferQueue = new LinkedList<>();
    /**
     * Each queue holds at most buffer_len (5) clones of frame sums; a sixth frame drops the
     * oldest.
     */
    Queue<float[]> SampleBufferQueue = new LinkedList<>();


    /**
     * Only the no-sample button is visible at first; pressing it reveals the sample button, which
     * in turn reveals quit, so the two measurement phases run in that order and each button works
     * once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time_detection);
        Log.d(TAG, "onCreate: 开始实时检测");

        // 初始化
        NoSampleBuffer = new float[buffer_len][];
        SampleBuffer = new float[buffer_len][];

        btn_RealTimeDetection_NoSample = findViewById(R.id.btn_RealTimeDetection_NoSample);
        btn_RealTimeDetection_Sample = findViewById(R.id.btn_RealTimeDetection_Sample);
        btn_RealTimeDetection_Quit = findViewById(R.id.btn_RealTimeDetection_Quit);
        surfaceView_RealTimeDetection = findViewById(R.id.surfaceView_RealTimeDetection);
        radioGroup_selectModel = findViewById(R.id.radioGroup_selectModel);
        textview_RealTimeDetection_ServerResponse=findViewById(R.id.textview_RealTimeDetection_ServerResponse);


        // 加载OpenCV，processImage的高斯模糊需要它
        OpenCVLoader.initDebug();
        //点击后打开相机，显示参数
        openCamera();
        // 初始时只显示"无样品的测试"，隐藏其他按钮
        btn_RealTimeDetection_NoSample.setVisibility(View.VISIBLE);
        btn_RealTimeDetection_Sample.setVisibility(View.INVISIBLE);
        btn_RealTimeDetection_Quit.setVisibility(View.INVISIBLE);

        // 点击"无样品测试"按钮后
        btn_RealTimeDetection_NoSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 无样品测试");
                NoSampleBtnPushed = true;
                SampleBtnPushed = false;
                // 标记可以处理了
                EnableProcess = true;
                ContinuousCapture = false;
                // 隐藏自己，显示"样品实时检测"
                btn_RealTimeDetection_NoSample.setVisibility(View.GONE);
                btn_RealTimeDetection_Sample.setVisibility(View.VISIBLE);
                btn_RealTimeDetection_Quit.setVisibility(View.GONE);
                // 捕获图像
                stopPreview();
                // The capture is queued between stopping and restarting the preview:
                // captureSingleImage adds the reader target, and previewSpec removes it before
                // rebuilding the repeating request. As a result, only this capture and those
                // chained from processImage reach the reader.
                captureCounter = 0; // 重置计数器
                captureSingleImage();
                // The reader listener runs later on this same main-thread looper, so the count
                // logged here is still 0.
                Log.d(TAG, "捕获次数 " + captureCounter);
                previewSpec();

            }
        });
        btn_RealTimeDetection_Sample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 样品实时检测");
                NoSampleBtnPushed = false;
                // Turning NoSampleBtnPushed off freezes the no-sample queue; CalculateSpec
                // averages whatever it holds on the first sample frame.
                SampleBtnPushed = true;
                EnableProcess = true;
                ContinuousCapture = true;
                btn_RealTimeDetection_Sample.setVisibility(View.GONE);
                btn_RealTimeDetection_NoSample.setVisibility(View.GONE);
                btn_RealTimeDetection_Quit.setVisibility(View.VISIBLE);
                stopPreview();
                captureCounter = 0; // 重置计数器
                captureSingleImage();
                previewSpec();

            }
        });
        btn_RealTimeDetection_Quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: 退出");
                // finish() then leads to onPause and onDestroy, whose closeCamera calls find the
                // fields already null.
                stopPreview();
                closeCamera();
                finish();
            }
        });

        radioGroup_selectModel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The model choice is the checked button's label text, stored as is in ModelType.
                RadioButton radioButton = group.findViewById(checkedId);
                ModelType = (String) radioButton.getText();

            }
        });
    }


    @Override
    protected void onResume() {
        // onCreate has already asked for the camera on the first resume.
        if (!isCameraOpened) openCamera();
        super.onResume();
    }

    /**
     * Releasing session and device here leaves isCameraOpened false, so onResume opens the camera
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 关闭相机
        closeCamera();

        // 关闭预览会话
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeCamera();
    }

    // 打开相机
    public void openCamera() {
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            mCameraId = mCameraManager.getCameraIdList()[0];
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        try {
            // 检查相机权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Without permission, no open is attempted and isCameraOpened stays false, so the
                // next onResume tries again.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 200);
                return;
            }
            // 打开相机
            mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    mCameraDevice = camera;
                    // The reader must exist before createCaptureSession, which hands its surface
                    // to the new session.
                    setupImageReader(); //初始化了imageReader
                    createCaptureSession();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // Clearing the flag lets the next onResume reopen the camera.
                    camera.close();
                    mCameraDevice = null;
                    isCameraOpened=false;
                    Log.d(TAG, "onDisconnected: 相机已断开连接");
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    camera.close();
                    mCameraDevice = null;
                    isCameraOpened=false;
                }
            }, null);
            // Set once the open is asked for, so that onResume does not open it a second time.
            isCameraOpened=true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    //初始化imageReader
    public void setupImageReader() {
        try {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId); // initialize characteristics
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);

            for (Size size : sizes) {
                // 这是输出支持的分辨率
            }
            if (sizes.length > 0) {
                imageWidth = 1920;
                imageHeight = 1080;
            }

            // 以固定分辨率初始化 ImageReader; a reopened camera's previous reader is closed first
            if (imageReader != null) imageReader.close();
            // maxImages 20 limits how many frames can be held unclosed at once; the listener
            // closes every frame it acquires so slots are reused.
            imageReader = ImageReader.newInstance(imageWidth, imageHeight, ImageFormat.YUV_420_888,20);

            // 设置 ImageReader 的监听器
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // While processing is on, acquireNextImage takes frames in arrival order.
                    // While off, acquireLatestImage skips older queued frames and the newest is
                    // closed at once, so the reader never fills up.
                    if (EnableProcess) {
                        Image image = reader.acquireNextImage();
                        // processImage converts the Image to a Bitmap before returning, so closing
                        // the Image in finally does not affect the async work, which only sees the
                        // Bitmap.
                        if (image != null) {
                            // 打印图像信息
                            Log.d(TAG, "开始处理 图像高：" + image.getHeight() + " 图像宽:" + image.getWidth());
                            // 处理图像数据
                            try {
                                // 处理图像
                                processImage(image);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            } finally {
                                image.close(); // 关闭图像
                            }
                            captureCounter++;
                            Log.d(TAG, "onImageAvailable: 次数" + captureCounter);
                            Log.d(TAG, "处理完成，开始下一次捕获");
                        }
                    } else {
                        Image image = reader.acquireLatestImage();
                        if (image != null) {
                            image.close(); // 释放 Image 对象
                        }
                        Log.d(TAG, "未开始处理");
                    }

                }

            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // 创建预览会话
    private void createCaptureSession() {
        try {
            // Both surfaces are given to the session now because a capture session can only target
            // surfaces it was created with; later requests just toggle the reader target on this
            // same session.
            Surface surface = surfaceView_RealTimeDetection.getHolder().getSurface();
            Surface imageReaderSurface = imageReader.getSurface();

            mCameraDevice.createCaptureSession(Arrays.asList(imageReaderSurface, surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // Once the session is stored, previewSpec and captureSingleImage stop being
                    // no-ops.
                    mCaptureSession = session;
                    try {
                        // 创建捕获请求
                        captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        captureBuilder.addTarget(surface);
                        captureBuilder.addTarget(imageReaderSurface);

                        // 设定输出图像的参数 发送预览请求
                        captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, 20); //设定ISO
                        // Turning AE off is what makes the fixed ISO 20 and exposure time take
                        // effect; with AWB and AF off and the torch on, no-sample and sample
                        // frames are taken under identical settings.
                        captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 10000000L); // 10ms
                        captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);     // 设置白平衡为关闭
                        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF); // 关闭自动曝光
                        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF); // 关闭自动对焦
                        captureBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, 26.0f); // 设置焦距
                        captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF); // 关闭光学防抖
                        // 设置闪光灯模式为常亮
                        captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

                        // The crop region comes from getZoomRect, which centres a half-width,
                        // half-height window on the active array.
                        setZoom(captureBuilder, 2.0f); // 设置2倍变焦
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "捕获参数配置完成,开始预览 ");
                    // This first repeating request is what starts the SurfaceView preview after
                    // the camera opens.
                    previewSpec();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // 处理配置失败的情况
                    Log.e(TAG, "Failed to create capture session");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // 开始预览
    private void previewSpec() {
        // Before the session is configured (or while permission is pending) there is nothing to
        // preview; onConfigured starts it.
        if (mCaptureSession == null) return;
        try {
            // Removing the reader target here leaves a capture request built just before
            // unchanged, because build() already copied its targets.
            captureBuilder.removeTarget(imageReader.getSurface()); // 移除之前的拍照请求
            mCaptureSession.setRepeatingRequest(captureBuilder.build(), null, null); // 开始预览
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // 停止预览
    private void stopPreview() {
        if (mCaptureSession != null) {
            try {
                // Stopping the repeating request leaves the session open for the single capture
                // that follows.
                mCaptureSession.stopRepeating(); // Stop the repeating request to stop the preview
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    // 捕获单张图像
    private void captureSingleImage() {
        if (mCaptureSession != null) {
            try {
                // The target stays on the builder after this call until the next previewSpec
                // removes it. With no session, such as after closeCamera, nothing is captured,
                // which ends the capture chain.
                captureBuilder.addTarget(imageReader.getSurface()); // Add the ImageReader surface as a target for the capture
                mCaptureSession.capture(captureBuilder.build(), null, null); // 单次捕获
            } catch (CameraAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }




    /**
     * 处理图像数据
     *
     */
    private void processImage(Image image) throws IOException {
        // 将Image转为Bitmap
        Bitmap bitmap = ImageUtils.YUV_420_888toBitmap(image);
        // The blur runs on the whole Bitmap before ImageProcessor reduces it to sums.
        bitmap = GaussianBlurProcessor.applyGaussianBlur(bitmap,5);

        // 创建一个用于异步执行任务的对象
        ImageProcessor imageProcessor = new ImageProcessor();
        // The callback feeds CalculateSpec, charts the result, then posts the next capture, so
        // each finished frame requests the following one.
        imageProcessor.processImageAsync(bitmap, new ImageProcessor.TaskListener() {
            @Override
            public void onTaskCompleted(Result result) {
                {
                    if (result != null) {
                        Log.d(TAG, "processing image");
                        Log.d(TAG, "onTaskCompleted: sum的长度"+result.rgbSumValues.length);
                        // Cloned so queued frames never share the processor's array.
                        CalculateSpec(result.rgbSumValues.clone());
                        // Charts whatever spec_temp holds; CalculateSpec rewrites it only once a
                        // queue has at least two frames, so early frames may chart an older or
                        // null spectrum.
                        SpecChartFragment specChartFragment=SpecChartFragment.newInstance(spec_temp);
                        // 如果上面的条件成立，执行 FragmentManager 的事务
                        getSupportFragmentManager().beginTransaction().
                                replace(R.id.FragmentContainer_RealTimeDetection, specChartFragment)
                                .commit();
                        // A delay of 0 still defers the capture until after this callback returns,
                        // to a later pass of the handler's looper.
                        Handler handler=new Handler();
                        // 运行一个Runnable对象，该对象将在延迟一定时间后运行
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                captureSingleImage();
                            }
                        },0);
                    } else {
                        Log.e(TAG, "Failed to process image");
                    }
                }
            }
        });
    }


    /**
     * 计算实际的光谱
     *
     */
    private void CalculateSpec(float[] sum) {
        // No-sample frames are queued and charted but never sent to the server; only the sample
        // branch below posts data.
        if (NoSampleBtnPushed){
            // 将新数据加入队列
            NoSampleBufferQueue.add(sum.clone());
            // 如果队列超过容量限制，则移除最旧的数据
            if (NoSampleBufferQueue.size() > NoSampleBuffer.length) {
                NoSampleBufferQueue.remove();
                Log.d(TAG, "dataSave: 我在移除数据");
            }
            // 将队列数据更新到缓冲区
            int index = 0;
            for (float[] data : NoSampleBufferQueue) {
                NoSampleBuffer[index] = data;
                index++;
            }
            if (NoSampleBufferQueue.size()>=2) {
                Log.d(TAG, "CalculateSpec: 我在测试无样品时的光谱");
                // first is set once, to the oldest frame when two first exist, and is never
                // replaced afterwards.
                if (first==null){
                    // 当前采集的光谱保存为实测数据
                    first = NoSampleBuffer[0];
                    Log.d(TAG, "CalculateSpec: 初始光谱");
                }

                // 队列中的第二个数据
                float[] second=NoSampleBuffer[1];
                // second is the second-oldest frame still queued: after 2 frames it is frame 2;
                // after 6 the queue holds frames 2-6 and second is frame 3. Per index, first 200
                // over second 100 gives 2.0, and a second value below 1 gives 0 instead of a huge
                // or infinite ratio.
                spec_temp = new float[first.length]; // 相对光谱
                for (int i = 0; i < first.length; i++) {

                    if (second[i]<1) spec_temp[i] = 0;
                    else spec_temp[i] = first[i] / second[i];
                }
            }
        }
        if (SampleBtnPushed){
            // 将新数据加入队列
            SampleBufferQueue.add(sum.clone());
            // 如果队列超过容量限制，则移除最旧的数据
            if (SampleBufferQueue.size() > SampleBuffer.length) {
                SampleBufferQueue.remove();
                Log.d(TAG, "dataSave: 我在移除数据");
            }
            // 将队列数据更新到缓冲区
            int index = 0;
            for (float[] data : SampleBufferQueue) {
                SampleBuffer[index] = data;
                index++;
            }
            // The no-sample average is built once, on the first sample frame, and reused for every
            // later one. It averages the no-sample frames kept so far (up to buffer_len), since
            // the sample button may be pressed before five of them were processed; without any,
            // there is nothing to compare with.
            if (averageNoSample == null) {
                if (NoSampleBufferQueue.isEmpty()) return;
                // 首次进入时计算无样品缓冲区的平均光谱
                averageNoSample = new float[NoSampleBuffer[0].length];
                // The loop stops at the queue size, so null slots are never read; for example,
                // values 100, 110 and 120 at one index over 3 frames average to 110.
                for (int i = 0; i < NoSampleBufferQueue.size(); i++) {
                    for (int j = 0; j < NoSampleBuffer[i].length; j++) {
                        averageNoSample[j] += NoSampleBuffer[i][j];
                    }
                }
                for (int j = 0; j < averageNoSample.length; j++) {
                    averageNoSample[j] /= NoSampleBufferQueue.size();
                }
            } else if (SampleBufferQueue.size()>=2) {
                // SampleBuffer[0] is the oldest sample frame kept: frame 1 only builds the
                // average, frame 2 uses frame 1, and after 7 frames the queue holds frames 3-7, so
                // frame 3 is used.
                float[] temp=SampleBuffer[0];
                spec_temp=new float[temp.length];
                for (int i= 0;i< temp.length;i++){
                    // For example, 150 over an average of 300 gives 0.5; an average at or below 1
                    // gives 0.
                    if (averageNoSample[i]>1)
                        spec_temp[i]=temp[i]/averageNoSample[i];
                    else {
                        spec_temp[i]=0;
                    }
                }
            }

            // 将光谱数据发送到服务器计算浓度
            if (spec_temp != null) {
                // Each send runs in its own AsyncTask, so replies can come back in any order and
                // the text view shows the last one to arrive.
                float[] croppedSpec=cropData(ModelType, spec_temp);
                new SendDataToServerTask().execute(ModelType,croppedSpec);
            }
        }
    }

    /**
     * 计算数据
     *
     */
    private float[] ProcessBufferData(float[][] Nsbuffer, float[][] Sbuffer) {
        Log.e(TAG, "计算光谱");
        if (Nsbuffer == null || Sbuffer == null) {
            Log.e(TAG, "输入数组为空");
            return null;
        }
        // 长度、宽度
        int rows = Nsbuffer.length;
        // Both buffers are read with Nsbuffer's row and column counts, so they need the same shape
        // with every row filled; a null row throws NullPointerException.
        int cols = Nsbuffer[0].length;
        // 计算无样品时的平均值
        float[] Nsaverage = new float[cols];
        // Column averages: no-sample values 100 and 120 average to 110, sample values 55 and 55 to
        // 55, so that column of the result is 0.5.
        for (int j = 0; j < cols; j++) {
            float sum = 0;
            for (int i = 0; i < rows; i++) {
                sum = sum + Nsbuffer[i][j];
            }
            Nsaverage[j] = sum / rows;
        }
        // 计算有样品时的平均值
        float[] Saverage = new float[cols];
        for (int j = 0; j < cols; j++) {
            float sum = 0;
            for (int i = 0; i < rows; i++) {
                sum = sum + Sbuffer[i][j];
            }
            Saverage[j] = sum / rows;
        }
        // 有样品与无样品平均值之比
        float[] spectrum = new float[cols];
        for (int j = 0; j < cols; j++) {
            // Float division, so a zero no-sample average yields Infinity or NaN rather than an
            // exception.
            spectrum[j] = Saverage[j] / Nsaverage[j];
        }
        return spectrum;
    }

    /**
     * 裁剪数据
     *
     */
    private float[] cropData(String ModelType, float[] data) {
        // Returned unchanged, as an empty array, when ModelType matches none of the three labels.
        float[] cropdata = new float[0];
        if (Objects.equals(ModelType,"总磷")) {
            // 裁剪部分数据：从450开始取200个点
            int start = 450;
            int length = 200;
            cropdata = new float[length];
            // data needs at least 650 values (450 + 200) or arraycopy throws
            // IndexOutOfBoundsException; the result holds indices 450 to 649.
            System.arraycopy(data, start, cropdata, 0, length);
        }
        if (Objects.equals(ModelType,"氨氮")) {
            // 裁剪部分数据：从450开始取200个点
            int start = 450;
            int length = 200;
            cropdata = new float[length];
            System.arraycopy(data, start, cropdata, 0, length);
        }
        if (Objects.equals(ModelType,"高锰酸盐")) {
            // 裁剪部分数据：从450开始取200个点
            int start = 450;
            int length = 200;
            cropdata = new float[length];
            System.arraycopy(data, start, cropdata, 0, length);
        }
        return cropdata;
    }




    /**
     * 根据选择的模型，获取正确的URL
     * @throws MalformedURLException 异常
     */
    private URL getRightUrl(String ModelType) throws MalformedURLException {
        // URL处理
        URL url = null;
        // Each model label maps to its own path on the same server and port; any other label
        // leaves url null.
        if (Objects.equals(ModelType,"总磷")) {
            url = new URL("http://203.0.113.10:5000/spa/lin");
        }
        if (Objects.equals(ModelType,"氨氮")) {
            url = new URL("http://203.0.113.10:5000/spa/andan");
        }
        if (Objects.equals(ModelType,"高锰酸盐")) {
            url = new URL("http://203.0.113.10:5000/spa/gmsy");
        }
        // 系统属性 phonesensor.model.host 可把请求指向本机的模型服务器
        String host = System.getProperty("phonesensor.model.host");
        // With the property set, only the host is replaced; protocol, port and path (with any
        // query) are kept from the chosen URL.
        return url == null || host == null ? url : new URL(url.getProtocol(), host, url.getPort(), url.getFile());
    }

    /**
     * 用于向服务器发送数据
     * 在后台线程中发送数据到服务器，并更新UI以显示服务器响应
     */
    private class SendDataToServerTask extends AsyncTask<Object, Void, String> {
        /**
         * Params arrive as passed to execute: the model type, then the cropped spectrum.
         */
        @Override
        protected String doInBackground(Object... params) {
            String ModelType = (String) params[0];
            float[] data = (float[]) params[1];
            StringBuilder response = new StringBuilder();
            try {
                // A null URL from an unknown model type makes openConnection throw
                // NullPointerException, which the catch below turns into an "Error: " string.
                URL url = getRightUrl(ModelType);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);

                JSONObject jsonParam = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (float value : data) {
                    jsonArray.put(value);
                }
                jsonParam.put("features", jsonArray);

                String jsonInputString = jsonParam.toString();
                // The body is {"features":[...]} with one JSON number per spectrum value, written
                // as UTF-8.
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonInputString.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                // For an error HTTP status, getInputStream throws IOException, which ends up in
                // the same catch.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                }
                // 解析服务器响应并返回单个值
                return parseServerResponse(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return "Error: " + e.getMessage();
            }
        }

        /**
         * The label uses the activity's current ModelType field, not the type that was sent,
         * because doInBackground's local of that name is out of scope here.
         */
        @Override
        protected void onPostExecute(String result) {
            // 在UI线程上更新UI或处理结果
            // Error and parse messages are shown without the unit.
            textview_RealTimeDetection_ServerResponse.setText(ModelType+":"+result+(result.matches("-?\\d+\\.\\d+") ? "mg/L" : ""));
        }

        // 解析服务器返回的响应，提取数值并设置精度
        private String parseServerResponse(String response) {
            // Takes the text between the first '[' and the first ']': a reply of
            // {"result":[0.12345]} gives "0.123". Locale.US forces a '.' decimal point, which
            // onPostExecute's unit check expects. Two values such as [1.0,2.0] make parseDouble
            // throw NumberFormatException, which doInBackground reports as "Error: ...".
            int startIndex = response.indexOf('[');
            int endIndex = response.indexOf(']');
            if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
                String valueStr = response.substring(startIndex + 1, endIndex).trim();
                double value = Double.parseDouble(valueStr);
                return String.format(Locale.US,"%.3f", value);
            } else {
                return "解析错误";
            }
        }

    }

    // 动态设置变焦级别的函数
    private void setZoom(CaptureRequest.Builder builder, float zoomLevel) throws CameraAccessException {
        // Reads the camera's characteristics on each call, which is where CameraAccessException
        // can arise.
        Rect rect = getZoomRect(zoomLevel);
        builder.set(CaptureRequest.SCALER_CROP_REGION, rect);
    }

    // 根据变焦级别计算裁剪区域
    private Rect getZoomRect(float zoomLevel) throws CameraAccessException {
        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
        Rect activeSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // For a 4000x3000 active array at zoom 2, the crop is 2000x1500 with left 1000 and top
        // 750, giving Rect(1000, 750, 3000, 2250).
        int cropWidth = (int) (activeSize.width() / zoomLevel);
        int cropHeight = (int) (activeSize.height() / zoomLevel);
        int cropLeft = (activeSize.width() - cropWidth) / 2;
        int cropTop = (activeSize.height() - cropHeight) / 2;

        return new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);
    }



    /**
     * Closes the session before the device and clears isCameraOpened so onResume can reopen; the
     * null checks make repeated calls from onPause, onDestroy and the quit button do nothing
     * extra.
     */
    public void closeCamera() {
        // 关闭预览会话
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }

        // 关闭相机设备
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        isCameraOpened=false;
    }
}
