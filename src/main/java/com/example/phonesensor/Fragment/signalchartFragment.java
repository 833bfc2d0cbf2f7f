/*
 * Draws one spectrum from the fragment's arguments as a line chart. newInstance stores the float
 * array and a transmittance flag, onCreate copies the array into Data, and onCreateView chooses
 * the drawing path from the flag. The default path, setChartData, plots each sample against its
 * index on a fixed 0–250 scale. The transmittance path copies out indices 400 to 700, plots them
 * at x values 400–700 on a 0–1.2 scale, and uses a custom renderer that paints the axis captions.
 */
package com.example.phonesensor.Fragment;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.phonesensor.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.LineChartRenderer;

import java.util.ArrayList;
import java.util.List;

public class signalchartFragment extends Fragment {

    private static final String TAG="PhoneSensor";

    private static final String ARG_SPEC_DATA = "spec_data";

    /** This fragment's own spectrum, from its arguments, which a rebuilt view draws again. */
    private float[] Data;

    /**
     * Index in Data of the first sample plotted in transmittance mode. It is added back to each
     * point's position so that x values read as positions in the full spectrum.
     */
    private int data_start;//光谱裁剪的起始位置

    private LineChart chart;

    /**
     * Both values travel in the arguments Bundle, so they survive fragment recreation.
     * onCreateView reads the flag back under the literal key is_transmittance.
     */
    public static signalchartFragment newInstance(float[] specData,boolean isTransmittance) {
        signalchartFragment fragment = new signalchartFragment();
        Bundle args = new Bundle();
        args.putFloatArray(ARG_SPEC_DATA, specData);
        args.putBoolean("is_transmittance", isTransmittance);  // 将第二个Boolean参数传递给Fragment
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Data = getArguments().getFloatArray(ARG_SPEC_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signalchart, container, false);
        // Initialize the chart
        boolean isTransmittance = getArguments().getBoolean("is_transmittance", false);
        chart = view.findViewById(R.id.chart);

        // Set chart data if available
        if (Data != null) {
            if (isTransmittance) {
                data_start=400;
                // The length counts both ends: 700 - 400 + 1 = 301 samples, at indices 400 through
                // 700.
                int length = 700-400+1;
                float[] subsetData = new float[length];
                // The copy needs Data.length to be at least 701. Otherwise System.arraycopy throws
                // IndexOutOfBoundsException before anything is drawn.
                System.arraycopy(Data, 400, subsetData, 0, length);
                setTransmittanceChartData(subsetData);
            } else {
                // 默认绘制逻辑，直接绘制完整光谱
                setChartData(Data);
            }
        }


        return view;
    }

    private void setChartData(float[] data) {//折线图
        List<Entry> entries = new ArrayList<>();

        for (int i = 0; i < data.length; i++) {
            entries.add(new Entry(i, data[i]));
        }

        LineDataSet dataSet = new LineDataSet(entries, "光强度");
        dataSet.setDrawCircles(false);
        dataSet.setCircleRadius(2f);
        dataSet.setLineWidth(3f);
        LineData lineData = new LineData(dataSet);

        chart.setData(lineData);

        // 配置X轴
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        // With force=true the five labels are spaced evenly from the axis minimum to the maximum.
        // With 1081 samples they sit at 0, 270, 540, 810 and 1080.
        xAxis.setLabelCount(5, true);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(data.length - 1);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) value);
            }
        });
        chart.setVisibleXRangeMinimum(1080f);  // 设置最小可见X轴范围
        chart.setVisibleXRangeMaximum(1080f);  // 设置最大可见X轴范围，这会禁用缩放

        // 显示X轴标签
        xAxis.setDrawLabels(true);

        // 配置Y轴
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setGranularity(0.1f);
        // With force=true the ten labels split 0–250 into nine equal steps of about 27.8, which
        // the formatter below prints as 0.0, 27.8, 55.6 and so on.
        leftAxis.setLabelCount(10, true);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(250f);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format("%.1f", value);  // 保留一位小数
            }
        });

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);  // 隐藏右侧Y轴

        chart.invalidate();  // 刷新图表
    }

    private void setTransmittanceChartData(float[] data) {//折线图
        List<Entry> entries = new ArrayList<>();
        data_start=400;
        float[][] chartData = new float[data.length][2]; // [x坐标, y坐标]

        // 填充数据点，x坐标为其在光谱中的实际位置，y坐标为光谱值
        for (int i = 0; i < data.length; i++) {
            // For example, data[0], copied from Data[400], is plotted at x = 400, and data[300] is
            // plotted at x = 700.
            chartData[i][0] = data_start + i; // 将索引值转换为实际波长范围
            chartData[i][1] = data[i];
        }
        // 将数据转换为 Entry 列表
        for (float[] point : chartData) {
            entries.add(new Entry(point[0], point[1]));
        }
        // 创建数据集
        LineDataSet dataSet = new LineDataSet(entries, "Spectrum Data");
        dataSet.setDrawCircles(false);  // 不显示圆点
        dataSet.setCircleRadius(2f);
        dataSet.setLineWidth(3f);

        // 添加数据集到图表
        LineData lineData = new LineData(dataSet);
        chart.setData(lineData);

        // 创建 Description
        Description description = new Description();
        description.setText("透射光谱");
        description.setTextSize(14f); // 设置文字大小
        // 设置描述文本的位置
        description.setPosition(550f, 50f);
        chart.setDescription(description);
        // 自定义 X 轴和 Y 轴的范围与刻度
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false); // 不绘制网格线
        xAxis.setGranularity(1f); // 每个单位显示一个刻度

        // 不显示右侧的 Y 轴
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // 自定义左侧的 Y 轴
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false); // 不绘制网格线
        leftAxis.setGranularity(0.1f); // 刻度间隔0.1
        // With force=true, 13 labels over 0–1.2 give a step of 1.2 / 12 = 0.1, which matches the
        // granularity.
        leftAxis.setLabelCount(13, true); // 设置标签数量
        leftAxis.setAxisMinimum(0f); // 设置 Y 轴最小值
        leftAxis.setAxisMaximum(1.2f); // 设置 Y 轴最大值

        // 调整边距
        chart.setExtraOffsets(10f, 10f, 10f, 5f);

        // 使用自定义渲染器绘制坐标轴标签
        chart.setRenderer(new LineChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()) {
            @Override
            public void drawExtras(Canvas c) {
                super.drawExtras(c);
                // 手动添加 x 轴和 y 轴的描述
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setTextSize(35f);
                paint.setTextAlign(Paint.Align.CENTER);

                // 绘制 x 轴描述
                c.drawText("波长（nm）", chart.getWidth() - 100f, chart.getHeight() - 20f, paint);

                // 绘制 y 轴描述
                Paint paintY = new Paint();
                paintY.setColor(Color.BLACK);
                paintY.setTextSize(28f);
                paintY.setTextAlign(Paint.Align.CENTER);
                // save() pairs with restore() below, so the rotation applies only to this caption
                // and not to later drawing on the canvas.
                c.save();
                // Rotating by -90 degrees around (20, height/2) makes the caption read from bottom
                // to top along the left edge.
                c.rotate(-90, 20f, chart.getHeight() / 2f);
                c.drawText("透射率（%）", 5f, chart.getHeight() / 2f, paintY);
                c.restore();
            }
        });

        // 刷新图表
        chart.invalidate();
    }
}
