/*
 * Replacement for achartengine's ScatterChart (achartengine is not served by any registry): a
 * circle of the renderer's point size at each point.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ScatterChart extends AbstractChart {

    public ScatterChart(final XYMultipleSeriesDataset dataset, final XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    public void drawSeries(final Canvas canvas, final Paint paint, final float[] points, final SimpleSeriesRenderer seriesRenderer, final float yAxisValue, final int seriesIndex) {
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(((XYSeriesRenderer) seriesRenderer).isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        // Each point gets a circle whatever its point style, where achartengine's ScatterChart
        // draws the shape the style names.
        for (int i = 0; i < points.length - 1; i += 2) {
            canvas.drawCircle(points[i], points[i + 1], mRenderer.getPointSize(), paint);
        }
    }

    @Override
    public void drawLegendShape(final Canvas canvas, final SimpleSeriesRenderer renderer, final float x, final float y, final int seriesIndex, final Paint paint) {
        canvas.drawCircle(x + 15, y, mRenderer.getPointSize(), paint);
    }
}
