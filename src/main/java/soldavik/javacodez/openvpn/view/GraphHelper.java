/*
 * Each start call reads the total bytes sent and received from StatisticGraphData, appends the
 * change since the previous call as a point, keeps the last 30 points and passes them to the
 * chart. One point is added per call, so the caller's timer decides the interval. color and chart
 * must be set before start. stop only clears running, so the next start begins a new series.
 */
package soldavik.javacodez.openvpn.view;

import android.content.Context;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayDeque;

import soldavik.javacodez.openvpn.StatisticGraphData;

// Plots the bytes that passed each second while the connection runs.
public class GraphHelper {
    private static final int POINTS = 30;
    private final ArrayDeque<Float> points = new ArrayDeque<>();
    private int color;
    private LineChart chart;
    private boolean running;
    private long lastTotal;

    public static GraphHelper getHelper() {
        return new GraphHelper();
    }

    public GraphHelper with(Context context) { return this; }

    public GraphHelper color(int color) { this.color = color; return this; }

    public GraphHelper chart(LineChart chart) { this.chart = chart; return this; }

    // adds the traffic since the last call as a point
    public void start() {
        StatisticGraphData.DataTransferStats stats = StatisticGraphData.getStatisticData().getDataTransferStats();
        long total = stats.getBytesReceived() + stats.getBytesSent();
        if (!running) {
            running = true;
            points.clear();
            // The first call after stop takes the current total as its baseline, so its point is 0
            // rather than the whole total.
            lastTotal = total;
        }
        points.addLast((float) (total - lastTotal));
        lastTotal = total;
        // When the 31st point is added the oldest is dropped, so 30 remain.
        if (points.size() > POINTS) points.removeFirst();
        float[] values = new float[points.size()];
        int i = 0;
        for (float p : points) values[i++] = p;
        chart.setPoints(values, color);
    }

    public void stop() {
        running = false;
    }
}
