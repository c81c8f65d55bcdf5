package com.brameno.widget.graphview;

/**
 * One line of a graph: its points and the colour it is drawn in.
 */
public class GraphViewSeries {

    /**
     * How a series is drawn; only its colour is set.
     */
    public static class GraphViewStyle {
        final int mColor;

        public GraphViewStyle(int color) {
            mColor = color;
        }
    }

    final GraphViewStyle mStyle;
    final GraphView.GraphViewData[] mValues;

    public GraphViewSeries(GraphViewStyle style, GraphView.GraphViewData[] values) {
        mStyle = style;
        mValues = values;
    }
}
