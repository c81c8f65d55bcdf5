package com.brameno.widget.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import zensato.com.R;
import zensato.com.util.Format;

/**
 * Draws axes scaled to a fixed x range (0 to rangeX) and y range (0 to rangeY), labels the y axis
 * with its top and middle values (bytes for traffic, counts otherwise) and names the time range
 * under the x axis. Subclasses draw the series inside the plot area.
 */
public abstract class GraphView extends View {

    /** One point of a series. */
    public static class GraphViewData {
        final double mValueX;
        final double mValueY;

        public GraphViewData(double valueX, double valueY) {
            mValueX = valueX;
            mValueY = valueY;
        }
    }

    private final boolean mIsTraffic;
    private final List<GraphViewSeries> mSeries = new ArrayList<GraphViewSeries>();
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mTimeRange;
    private int mRangeX;
    private long mRangeY;

    public GraphView(Context context, boolean isTraffic) {
        super(context);
        mIsTraffic = isTraffic;
        float density = context.getResources().getDisplayMetrics().density;
        mAxisPaint.setColor(Color.LTGRAY);
        mAxisPaint.setStrokeWidth(density);
        mTextPaint.setColor(Color.LTGRAY);
        mTextPaint.setTextSize(12 * density);
    }

    /** One of "day", "week", "month" or "year"; it names the x axis. */
    public void setTimeRange(String timeRange) {
        mTimeRange = timeRange;
        invalidate();
    }

    public void setRangeX(int rangeX) {
        mRangeX = rangeX;
        invalidate();
    }

    public void setRangeY(long rangeY) {
        mRangeY = rangeY;
        invalidate();
    }

    public void addSeries(GraphViewSeries series) {
        mSeries.add(series);
        invalidate();
    }

    /**
     * Draws one series. x and y are scaled so 0 lies on the axes and the ranges reach the far
     * edges: graphX(v) = left + v * width / rangeX, and y likewise upwards from bottom.
     */
    protected abstract void drawSeries(Canvas canvas, GraphViewSeries series, float left,
            float bottom, float width, float height, double rangeX, double rangeY);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = mTextPaint.getTextSize();
        String topLabel = label(mRangeY);
        float left = mTextPaint.measureText(topLabel) + textHeight / 2;
        float top = textHeight;
        float right = getWidth() - textHeight / 2;
        float bottom = getHeight() - 2 * textHeight;
        if (right <= left || bottom <= top) {
            return;
        }

        canvas.drawLine(left, top, left, bottom, mAxisPaint);
        canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
        float middle = (top + bottom) / 2;
        canvas.drawLine(left, middle, right, middle, mAxisPaint);
        canvas.drawLine(left, top, right, top, mAxisPaint);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(topLabel, left - textHeight / 4, top + textHeight / 3, mTextPaint);
        canvas.drawText(label(mRangeY / 2), left - textHeight / 4, middle + textHeight / 3, mTextPaint);
        canvas.drawText(label(0), left - textHeight / 4, bottom + textHeight / 3, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(timeRangeName(), (left + right) / 2, bottom + 1.5f * textHeight, mTextPaint);

        // A range of 0 (one point, or all values 0) is drawn as a range of 1.
        double rangeX = Math.max(mRangeX, 1);
        double rangeY = Math.max(mRangeY, 1);
        for (GraphViewSeries series : mSeries) {
            drawSeries(canvas, series, left, bottom, right - left, bottom - top, rangeX, rangeY);
        }
    }

    private String label(long value) {
        return mIsTraffic ? Format.convertSize(value) : String.valueOf(value);
    }

    private String timeRangeName() {
        if ("day".equalsIgnoreCase(mTimeRange)) {
            return getContext().getString(R.string.time_range_one_day);
        } else if ("week".equalsIgnoreCase(mTimeRange)) {
            return getContext().getString(R.string.time_range_one_week);
        } else if ("month".equalsIgnoreCase(mTimeRange)) {
            return getContext().getString(R.string.time_range_one_month);
        } else if ("year".equalsIgnoreCase(mTimeRange)) {
            return getContext().getString(R.string.time_range_one_year);
        }
        return "";
    }
}
