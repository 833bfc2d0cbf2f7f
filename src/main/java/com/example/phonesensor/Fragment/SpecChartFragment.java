/*
 * Plots a stored spectrum as a line chart with MPAndroidChart. newInstance puts the float array
 * into the arguments and onCreate reads it back. onCreateView cuts indices 400 through 700 and
 * passes them to setChartData, which pairs each value with its original index as the x value.
 * drawChartWithArray turns those pairs into entries and sets up the axes, the description and a
 * renderer that draws the axis titles. data_start links the cut to the x values.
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
import com.github.mikephil.charting.renderer.LineChartRenderer;

import java.util.ArrayList;
import java.util.List;

public class SpecChartFragment extends Fragment {
    private static final String TAG = "PhoneSensor";
    /** This fragment's own spectrum, from its arguments. */
    private float []Data;
    private LineChart chart;
    /**
     * Source index of the first plotted sample; setChartData adds it to each position so the x
     * value equals the original array index.
     */
    private int data_start;
    private static final String ARG_SPEC_DATA = "spec_data";

    public static SpecChartFragment newInstance(float[] specData) {
        SpecChartFragment fragment = new SpecChartFragment();
        Bundle args = new Bundle();
        args.putFloatArray(ARG_SPEC_DATA, specData);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spec_chart, container, false);

        // 获取LineChart实例
        chart = view.findViewById(R.id.spec_chart);

        // 绘制400到700 nm的波段范围
        if (Data!= null) {
            int start_point=400;
            int end_point=700;
            data_start=start_point;
            // length = 700 - 400 + 1 = 301, copying Data[400] through Data[700] inclusive. Data
            // must therefore hold at least 701 values, or arraycopy throws
            // IndexOutOfBoundsException.
            int length=end_point-start_point+1;
            float[]filtered_and_cut_data=new float[length];
            System.arraycopy(Data, start_point, filtered_and_cut_data, 0, length);
            setChartData(filtered_and_cut_data);
        }

        return view;
    }
    private void setChartData(float[] data) {
        if (data != null) {
            float[][] dataArray = new float[data.length][2]; // 创建二维数组
            for (int i = 0; i < data.length; i++) {
                // Example: i = 0 gives x = 400 and i = 300 gives x = 700, so the array index is
                // plotted directly as wavelength in nm.
                dataArray[i][0] = data_start+i; // 波段
                dataArray[i][1] = data[i]; // 强度
            }
            drawChartWithArray(dataArray);
        }
    }
    private void drawChartWithArray(float[][] data) {
        List<Entry> entries = new ArrayList<>();
        for (float[] point : data) {
            float waveband=point[0];
            float intensity=point[1];
            entries.add(new Entry(waveband, intensity));
        }
        LineDataSet dataSet = new LineDataSet(entries, "Spectrum Data");
        dataSet.setDrawCircles(false); // 不绘制数据点
        dataSet.setCircleRadius(2f);

        dataSet.setLineWidth(3f); // 设置线宽
        LineData lineData = new LineData(dataSet);
        chart.setData(lineData);
        // 配置描述
        Description description = new Description();
        description.setText("透射光谱");
        description.setTextSize(14f);
        //确定描述位置
        float x_pos=550f;
        float y_pos=50f;
        // Position is in chart view pixels, so the description stays at (550, 50) whatever the
        // chart size.
        description.setPosition(x_pos, y_pos);

        chart.setDescription(description);

        // 配置XAxis（X轴）
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // 设置X轴刻度的最小间隔

        // 配置YAxis（Y轴）
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularity(0.1f); // 设置Y轴刻度的最小间隔
        // With 13 forced labels over the fixed range 0 to 1.2, the ticks fall every 0.1 (0, 0.1,
        // …, 1.2). Values outside that range lie outside the plotted area.
        leftAxis.setLabelCount(13, true); // 设置Y轴显示的标签个数及是否强制显示所有标签
        leftAxis.setAxisMinimum(0f); // 设置Y轴的最小值
        leftAxis.setAxisMaximum(1.2f); // 设置Y轴的最大值，确保为0.1的倍数
        chart.getAxisRight().setEnabled(false); // Disable the right Y axis
        // 调整边距以确保Y轴标签和单位可见
        chart.setExtraOffsets(10, 10, 10, 5); // left, top, right, bottom

        // 使用自定义渲染器
        chart.setRenderer(new LineChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()) {
            @Override
            public void drawExtras(Canvas c) {
                super.drawExtras(c);

                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setTextSize(35f);
                paint.setTextAlign(Paint.Align.CENTER);

                // 在图表右下角绘制波长（nm）标签
                float xAxisLabelX = chart.getWidth() - 100f;
                float xAxisLabelY = chart.getHeight() - 20f; // 距底部20个像素
                c.drawText("波长（nm）", xAxisLabelX, xAxisLabelY, paint);

                // 在Y轴的中间位置绘制透射率（%）标签
                Paint yPaint = new Paint();
                yPaint.setColor(Color.BLACK);
                yPaint.setTextSize(28f);
                yPaint.setTextAlign(Paint.Align.CENTER);

                // 旋转画布，使标签垂直显示
                c.save(); // 保存当前画布状态
                c.rotate(-90, 20, chart.getHeight() / 2f); // 围绕左侧中点逆时针旋转90度
                c.drawText("透射率（%）", 5, chart.getHeight() / 2f, yPaint);
                c.restore(); // 恢复画布状态

            }
        });
        // 刷新图表
        chart.invalidate();
    }

}
