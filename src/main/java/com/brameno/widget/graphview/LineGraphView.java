package com.brameno.widget.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws each series as a line through its points, in the series' colour.
 */
public class LineGraphView extends GraphView {

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineGraphView(Context context, boolean isTraffic) {
        super(context, isTraffic);
        mLinePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewSeries series, float left, float bottom,
            float width, float height, double rangeX, double rangeY) {
        mLinePaint.setColor(series.mStyle.mColor);
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < series.mValues.length; i++) {
            GraphView.GraphViewData data = series.mValues[i];
            float x = left + (float) (data.mValueX * width / rangeX);
            float y = bottom - (float) (data.mValueY * height / rangeY);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, mLinePaint);
            } else if (series.mValues.length == 1) {
                // A lone point has no line to join, so it is drawn as a dot.
                canvas.drawPoint(x, y, mLinePaint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
