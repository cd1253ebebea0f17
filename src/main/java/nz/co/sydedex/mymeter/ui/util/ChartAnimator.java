/*
 * Animates a usage chart upward: init stores the chart, series, readings and scale, start arms two
 * flags, and each finish callback rebuilds the series with every point raised at most an eighth of
 * maxScale toward its usage, then repaints. Passes continue until none is capped or interrupt
 * clears threadRunning.
 */
package nz.co.sydedex.mymeter.ui.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nz.co.sydedex.mymeter.beans.Readings;
import nz.co.sydedex.mymeter.ui.fragments.CallbackGraphicalView;

import org.achartengine.GraphicalView;

public final class ChartAnimator extends Thread implements CallbackGraphicalView.DrawListener {

    private GraphicalView chart;
    private CustomXYSeries series;
    private Readings readings;
    private double maxScale;
    private boolean stillDrawing = false;
    private boolean threadRunning = false;
    private List<Boolean> validity = new ArrayList<Boolean>();


    @Override
    public void finish() {
        if (stillDrawing && threadRunning) {
            stillDrawing = false;
            double step = maxScale / 8;
            // Snapshot of the current heights keyed by x, read before clear. With maxScale 80 the
            // step is 10: a point at 20 aiming for 45 becomes 30, and one at 20 aiming for 25
            // snaps to 25.
            Map<Double, Double> existingChart = series.getRange(0, Long.MAX_VALUE);

            double x = 0;
            series.clear();
            for (Readings.Usage usage : readings.getUsage()) {

                // Future periods are skipped without advancing x, so x counts only past usages.
                if(usage.getPeriodAsDate(readings.getReadingDate()).after(new Date())) continue;

                Double y = existingChart.get(x);
                if (y != null) {
                    if (usage.getUsageValue() >= y + step) {
                        stillDrawing = true;
                        series.add(x, y + step);
                    } else {
                        series.add(x, usage.getUsageValue());
                    }
                } else {
                    Log.e("mymeter-ChartAnimator", "Charts are broken: x=" + x + " Size=" + (existingChart == null ? "null" : existingChart.size()));
                    return;
                }

                x++;
            }
            // The plain x,y add records no flags and clear emptied them, so the copy taken in init
            // is put back.
            series.getValidPoints().addAll(validity);
            chart.repaint();
        }
    }


    @Override
    public void run() {
        chart.repaint();
    }

    @Override
    public  synchronized void start() {
        stillDrawing = true;
        threadRunning = true;
    }

    @Override
    public void interrupt() {
        threadRunning = false;
    }

    public void init(GraphicalView chart, Readings readings, CustomXYSeries series, double maxScale) {
        this.readings = readings;
        this.series = series;
        this.maxScale = maxScale;
        this.chart = chart;
        validity = new ArrayList<Boolean>();
        validity.addAll(series.getValidPoints());
    }
}
