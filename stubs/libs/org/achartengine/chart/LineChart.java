/*
 * Replacement for achartengine's LineChart (achartengine is not served by any registry): a line
 * through the series' points, with point markers drawn by a ScatterChart.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends AbstractChart {

    private final ScatterChart pointsChart;

    public LineChart(final XYMultipleSeriesDataset dataset, final XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
        pointsChart = new ScatterChart(dataset, renderer);
    }

    @Override
    public void drawSeries(final Canvas canvas, final Paint paint, final float[] points, final SimpleSeriesRenderer seriesRenderer, final float yAxisValue, final int seriesIndex) {
        paint.setColor(seriesRenderer.getColor());
        paint.setStrokeWidth(((XYSeriesRenderer) seriesRenderer).getLineWidth());
        paint.setStyle(Paint.Style.STROKE);
        drawPath(canvas, points, paint, false);
    }

    @Override
    public void drawLegendShape(final Canvas canvas, final SimpleSeriesRenderer renderer, final float x, final float y, final int seriesIndex, final Paint paint) {
        // The legend here is the 30-pixel line alone, where achartengine's LineChart also draws
        // the point marker on it when points are rendered.
        canvas.drawLine(x, y, x + 30, y, paint);
    }

    @Override
    public ScatterChart getPointsChart() {
        return pointsChart;
    }
}
