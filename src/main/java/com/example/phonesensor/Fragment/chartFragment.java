/*
 * Shows a captured transmission spectrum as a line chart inside SpecTestActivity and lets the user
 * save it as CSV or share a file. Two spectra arrive through the arguments bundle built by
 * newInstance and are read back in onCreate. onCreateView charts a window of the first, and the
 * switch picks between a window of the first and a smoothed window of the second. setChartData
 * turns an array into (data_start + index, value) points, so data_start must be set first, and
 * drawChartWithArray rebuilds the whole chart on every call.
 */
package com.example.phonesensor.Fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.example.phonesensor.R;
import com.example.phonesensor.SpecTestActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class chartFragment extends Fragment {


    /**
     * Bundle keys shared by newInstance (which writes them) and onCreate (which reads them); the
     * two must match.
     */
    private static final String ARG_SPECTRUM_DATA = "spectrum_data";
    private static final String ARG_REAL_SPECTRUM_DATA = "real_spec_data";
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "相机会话";
    /** This page's own spectra, from its arguments. */
    private float[] spectrumData;
    /**
     * Second spectrum, charted only while the switch is on, and then as a 41-point moving average.
     */
    private float[] realSpectrumData;

    /**
     * Wavelength given to index 0 of the array handed to setChartData; each charting path sets it
     * before calling, for example 400 for the default view.
     */
    private int data_start;
    private Switch switchData;
    private LineChart chart;
    private Button btn_browsefileExported,btn_continuetest, btn_reset, btn_selectedfileSaved;
    private SpecTestActivity specTestActivity;
    /**
     * Set only after a CSV is written without a reported error.
     */
    private boolean datasaved = false;
    private boolean dataread = false;
    /**
     * True while the switch is on; it decides which array the folder picker saves and which prefix
     * a default file name gets.
     */
    private boolean show_real_spec = false;
    /**
     * Values parsed from a CSV by readCsvFromFile, charted through updateChartWithExportedData.
     */
    private float[] exported_data;
    /**
     * Both launchers are registered in onCreate, because AndroidX only accepts registration before
     * the fragment is started.
     */
    private ActivityResultLauncher<Intent> folderPickerLauncher;
    private ActivityResultLauncher<Intent> filePickerLauncher;

    /**
     * Arguments go through a Bundle so the arrays are still there when the system recreates the
     * fragment.
     */
    public static chartFragment newInstance(float[] spectrumData, float[] real_spec_data) {
        chartFragment fragment = new chartFragment();
        Bundle args = new Bundle();
        args.putFloatArray(ARG_SPECTRUM_DATA, spectrumData);
        args.putFloatArray(ARG_REAL_SPECTRUM_DATA,real_spec_data);
        fragment.setArguments(args);
        return fragment;
    }

    // 添加 onAttach 方法
    @Override
    public void onAttach(@NonNull Context context) {
        // specTestActivity stays null when the host is another activity, yet the folder picker
        // callback calls it, so this fragment expects a SpecTestActivity host.
        super.onAttach(context);
        // 检查 context 是否是 SpecTestActivity
        if (context instanceof SpecTestActivity) {
            specTestActivity = (SpecTestActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both arrays stay null, and every charting and saving path then does
        // nothing.
        if (getArguments() != null) {
            spectrumData = getArguments().getFloatArray(ARG_SPECTRUM_DATA);
            realSpectrumData = getArguments().getFloatArray(ARG_REAL_SPECTRUM_DATA);
        }
        // 检查存储权限
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 请求存储权限
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        }
        // 初始化 ActivityResultLauncher
        folderPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker gives a result other than RESULT_OK and is ignored.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Uri directoryUri = result.getData().getData();
                        // The full array is saved, not the window shown on the chart, and the tree
                        // URI is then handed to the activity.
                        if (directoryUri != null) {
                            // 使用 directoryUri 进行后续操作，例如保存文件
                            if (show_real_spec) saveCsvToFile(directoryUri,realSpectrumData);
                            else saveCsvToFile(directoryUri,spectrumData);
                            // 获取设备实际保存地址，传递给SpecTestActivity
                            specTestActivity.setDataSaveUri(directoryUri);
                            Log.d(TAG, "onCreate: 保存数据到"+directoryUri);
                        }
                    }
                });

        // The chosen document is not read here; its URI goes straight to shareFile.
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Uri fileUri = data.getData();
                            if (fileUri != null) {
                                // 使用选中的文件进行后续处理
                                shareFile(fileUri);
                            }
                        }
                    }
                });

    }
    // 当Fragment变为可见状态时调用
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "chartFragment_onResume: 我在执行");
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "chartFragment_onPause: 我在执行");
    }
    @Override
    public void onDestroy() {
        // Before teardown completes, the activity's sample button is shown again, the same step
        // the continue button takes.
        super.onDestroy();
        Log.d(TAG, "chartFragment_onDestroy: 我在执行");
        ((SpecTestActivity) getActivity()).getBtnSpecTestSample().setVisibility(View.VISIBLE);
    }
    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain chart, the three buttons and switch_data, since each view is
        // looked up by id and used without a null check.
        View view = inflater.inflate(R.layout.fragment_chart, container, false);
        chart = view.findViewById(R.id.chart);

        btn_browsefileExported = view.findViewById(R.id.btn_browsefileExported);
        btn_continuetest = view.findViewById(R.id.btn_continuetest);
        btn_selectedfileSaved = view.findViewById(R.id.btn_selectedfileSaved);
        switchData = view.findViewById(R.id.switch_data);

        ((SpecTestActivity) getActivity()).getBtnSpecTestNoSample();
        Button btnSpecTestSample = ((SpecTestActivity) getActivity()).getBtnSpecTestSample();
        // Default view: indices 400 to 700 inclusive, 301 points charted at x = 400…700;
        // spectrumData must hold at least 701 values.
        if (spectrumData != null) {
            data_start = 400;
            float[] data = new float[700 - 400 + 1];
            System.arraycopy(spectrumData, 400, data, 0, data.length);
            setChartData(data);
        }
        // 点击恢复检测界面
        btn_continuetest.setOnClickListener(v -> {
            Log.e(TAG, "继续测试");
            // The fragment is hidden, not removed, so its view, data and switch state remain for
            // the next show.
            getFragmentManager().beginTransaction().hide(this).commit();
            btnSpecTestSample.setVisibility(View.VISIBLE);
            Log.d(TAG, "onCreateView: 我打开摄像头");
        });
        // 写入选择文件夹，将数据保存到该路径
        btn_selectedfileSaved.setOnClickListener(v -> {
            // 打开文件夹选择器
            Log.e(TAG, "选择文件夹保存");
            // The tree picker lets saveCsvToFile create a new document inside the chosen folder.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            folderPickerLauncher.launch(intent);
        });


        btn_browsefileExported.setOnClickListener(v -> {
            Log.e(TAG, "浏览文件并导出");
            // Any openable document type may be chosen; the result goes to filePickerLauncher.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            filePickerLauncher.launch(intent);
        });
        // 设置开关的监听器
        switchData.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The flag flips even when the selected array is null; in that case the chart keeps
            // what it last showed.
            show_real_spec = false;
            if (isChecked) {
                // 开关打开时的操作
                show_real_spec = true;
                if (realSpectrumData != null) {
                    data_start = 380;
                    float[] data = new float[650 - 380 + 1];
                    // Indices 380 to 650 give 271 values; with a 41-point window the first and
                    // last 20 stay raw.
                    System.arraycopy(realSpectrumData, 380, data, 0, data.length);
                    setChartData(movingAverageSmooth(data, 41));
                }
            } else {
                // 开关关闭时的操作
                if (spectrumData != null) {
                    // Switching off shows a wider window than the first view: indices 300 to 700,
                    // 401 points starting at x = 300.
                    data_start = 300;
                    float[] data = new float[700 - 300 + 1];
                    System.arraycopy(spectrumData, 300, data, 0, data.length);
                    setChartData(data);
                }
            }

        });



        return view;
    }
    /**
     * Three-point average with both ends kept; for example [1, 2, 6] becomes [1, 3, 6], and arrays
     * shorter than 3 come back unchanged.
     */
    private float[] smoothData(float[] rawData) {
        if (rawData == null || rawData.length < 3) return rawData;

        float[] smoothedData = new float[rawData.length];
        smoothedData[0] = rawData[0];
        smoothedData[rawData.length - 1] = rawData[rawData.length - 1];

        for (int i = 1; i < rawData.length - 1; i++) {
            smoothedData[i] = (rawData[i - 1] + rawData[i] + rawData[i + 1]) / 3.0f;
        }

        return smoothedData;
    }
    private static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * Returns the input itself when it is null, shorter than the window, or the window is even,
     * because an even window has no centre point.
     */
    private static float[] movingAverageSmooth(float[] rawData, int windowSize) {
        if (rawData == null || rawData.length < windowSize || windowSize % 2 == 0) return rawData;
        int radius = windowSize / 2;
        float[] smoothedData = new float[rawData.length];
        float[] meanKernel = generateMeanKernel(windowSize);

        // 复制原始数据到边缘
        for (int i = 0; i < rawData.length; i++) {
            smoothedData[i] = rawData[i];
        }

        // Only points with a full window on both sides are averaged; the first and last radius
        // points keep their copied raw values.
        for (int i = radius; i < rawData.length - radius; i++) {
            float sum = 0;
            float weightSum = 0;
            for (int j = -radius; j <= radius; j++) {
                float weight = meanKernel[j + radius];
                sum += rawData[i + j] * weight;
                weightSum += weight;
            }
            // The weights add up to about 1, and dividing by their sum cancels float rounding in
            // 1/size.
            smoothedData[i] = sum / weightSum;
        }

        return smoothedData;
    }
    // 生成简单的均值核
    private static float[] generateMeanKernel(int size) {
        // Weights are uniform, so the result is a plain moving average.
        float[] kernel = new float[size];
        // For size 41 each weight is 1/41.
        for (int i = 0; i < size; i++) {
            kernel[i] = 1.0f / size;
        }
        return kernel;
    }
    /**
     * Returns without a message when the context or data is null or the folder cannot be written;
     * the file is only created after the dialog is confirmed.
     */
    private void saveCsvToFile(Uri directoryUri, float [] data) {
        Context context = getContext();
        if (context == null || data== null) return;

        // 将目录URI转换为DocumentFile
        DocumentFile directory = DocumentFile.fromTreeUri(context, directoryUri);
        if (directory == null || !directory.canWrite()) return;

        // 弹出对话框让用户输入文件名
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("输入文件名");
        final EditText input = new EditText(context);
        builder.setView(input);

        builder.setPositiveButton("确定", (dialog, which) -> {
            String fileName = input.getText().toString().trim();
            // A blank name becomes a timestamp name whose prefix follows show_real_spec at the
            // moment of confirming.
            if (fileName.isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                String timestamp = sdf.format(new Date());
                if (show_real_spec) {
                    fileName = "真实光谱"+timestamp+"SpecData";
                } else {
                    fileName = "光谱"+timestamp+"SpecData";
                }
            }

            // 在选定的目录中创建CSV文件
            DocumentFile file = directory.createFile("csv", fileName + ".csv");
            try {
                // The first column is the array index from 0, not a wavelength, so row 400 holds
                // data[400].
                OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri());
                if (outputStream != null) {
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream));
                    writer.println("Index,Value"); // 写入表头
                    for (int i = 0; i < data.length; i++) {
                        writer.println(i + "," + data[i]);
                    }
                    writer.flush();
                    writer.close();
                    // PrintWriter keeps write errors to itself
                    if (writer.checkError()) throw new IOException("写入失败");
                    // If checkError reports a failure, this close is skipped and the failure toast
                    // is shown instead.
                    outputStream.close();
                    Toast.makeText(context, "保存成功!", Toast.LENGTH_SHORT).show();
                    datasaved = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("取消", (dialog, which) -> dialog.cancel());
        builder.show();
    }
    /**
     * The read grant lets the receiving app open a URI that only this app was given by the picker.
     */
    private void shareFile(Uri fileUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "分享文件"));
    }
    /**
     * The first line is skipped as a header and each later line must have a numeric second field;
     * only IOException is caught, so a malformed line throws out of this method.
     */
    private void readCsvFromFile(Uri fileUri) {
        Context context = getContext();
        if (context == null) return;

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                List<Float> dataList = new ArrayList<>();
                boolean isHeader = true;
                while ((line = reader.readLine()) != null) {
                    if (isHeader) {
                        isHeader = false;
                        continue; // 跳过表头
                    }
                    dataList.add(Float.parseFloat(line.split(",")[1])); // 只取第二列的数据
                }
                reader.close();
                inputStream.close();
                // The list is copied into a float array because setChartData takes float[].
                exported_data = new float[dataList.size()];
                for (int i = 0; i < dataList.size(); i++) {
                    exported_data[i] = dataList.get(i);
                }
                // The parsed values are charted with whatever data_start was last set, so their x
                // values follow the most recent view.
                updateChartWithExportedData();

                Toast.makeText(context, "文件读取成功!", Toast.LENGTH_SHORT).show();
                dataread = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "读取文件失败", Toast.LENGTH_SHORT).show();
        }
    }
    private void updateChartWithExportedData() {
        // Nothing is drawn until a CSV has been read.
        if (exported_data != null) setChartData(exported_data);
    }

    private void setChartData(float[] data) {
        if (data != null) {
            float[][] dataArray = new float[data.length][2];
            for (int i = 0; i < data.length; i++) {
                // Index i maps to x = data_start + i; for data_start 380, data[0] is drawn at 380
                // and data[270] at 650.
                dataArray[i][0] = data_start + i;
                dataArray[i][1] = data[i];
            }
            drawChartWithArray(dataArray);
        }
    }

    /**
     * Each call replaces the chart's data, axis settings and renderer, then redraws.
     */
    private void drawChartWithArray(float[][] data) {
        List<Entry> entries = new ArrayList<>();
        for (float[] entry : data) {
            float x = entry[0];
            float y = entry[1];
            entries.add(new Entry(x, y));
        }
        LineDataSet dataSet = new LineDataSet(entries, "Spectrum Data");
        dataSet.setDrawCircles(false);
        // Circles are turned off, so this radius has no visible effect.
        dataSet.setCircleRadius(2f);
        dataSet.setLineWidth(3f);
        LineData lineData = new LineData(dataSet);
        chart.setData(lineData);

        // 设置图表描述
        Description description = new Description();
        description.setText("透射光谱");
        description.setTextSize(14f);
        // Position is in pixels from the chart's top-left corner.
        description.setPosition(550, 50); // 设置描述的位置
        chart.setDescription(description);

        // 设置 X 轴
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // 设置 X 轴间距

        // 设置 Y 轴
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularity(0.1f); // 设置 Y 轴间距
        // Forcing 13 labels on the fixed 0 to 1.2 range puts one label every 0.1.
        leftAxis.setLabelCount(13, true); // 设置标签数量
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(1.2f);

        // 设置动态偏移
        chart.setExtraOffsets(10f, 10f, 10f, 5f);

        // 绘制自定义标签
        chart.setRenderer(new LineChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()) {
            // Axis titles are drawn here, after the chart content, so the lines never cover them.
            @Override
            public void drawExtras(Canvas c) {
                super.drawExtras(c);

                // 在图表底部添加 X 轴标签
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setTextSize(35f);
                paint.setTextAlign(Paint.Align.CENTER);
                // The title sits 100 px left of the right edge and 20 px above the bottom, in view
                // pixels.
                c.drawText("波长（nm）", chart.getWidth() - 100f, chart.getHeight() - 20f, paint);

                // 在图表左侧添加 Y 轴标签
                Paint yAxisPaint = new Paint();
                yAxisPaint.setColor(Color.BLACK);
                yAxisPaint.setTextSize(28f);
                yAxisPaint.setTextAlign(Paint.Align.CENTER);
                // save and restore keep the -90° rotation, made about the left-middle point, from
                // affecting later drawing on this canvas.
                c.save();
                c.rotate(-90, 20, chart.getHeight() / 2f);
                c.drawText("透射率（%）", 5, chart.getHeight() / 2f, yAxisPaint);
                c.restore();
            }
        });

        // invalidate triggers a redraw with the new data and renderer.
        chart.invalidate(); // 刷新图表
    }
}
