// Stand-in for MPAndroidChart's LineChart: draws the points it is given as one line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] points = new float[0];

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
    }

    /**
     * MPAndroidChart's LineChart takes its data through setData with a LineData; this stub takes
     * raw values and one colour.
     */
    public void setPoints(float[] values, int color) {
        points = values;
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float max = 1;
        for (float p : points) max = Math.max(max, p);
        float step = points.length > 1 ? getWidth() / (float) (points.length - 1) : 0;
        for (int i = 1; i < points.length; i++)
            canvas.drawLine((i - 1) * step, getHeight() * (1 - points[i - 1] / max), i * step, getHeight() * (1 - points[i] / max), paint);
    }
}
