/*
 * Draws a fixed red outline rectangle whose position is scaled from a 1080 by 1920 reference
 * layout to the view's current size.
 */
package com.example.phonesensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class OverlayView extends View {
    private Paint paint;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // 按视图尺寸比例在固定位置绘制矩形框
        int startY = height * 650 / 1920; // y坐标按比例计算
        int endY = height * 660 / 1920;
        // Example: on a 540 by 960 view the box spans x 190 to 340 and y 325 to 330. Multiplying
        // before dividing keeps integer precision.
        canvas.drawRect(width * 380 / 1080, startY, width * 680 / 1080, endY, paint);
    }
}
