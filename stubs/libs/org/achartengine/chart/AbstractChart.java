/*
 * Replacement for achartengine's chart drawing (achartengine is not served by any registry): an
 * XY chart that draws margins, background, grid, y labels from the y-axis minimum to maximum, the
 * x text labels, the axes and the y title, then hands each series' screen points to drawSeries
 * (and, where points are rendered, to the points chart). Under the plot, the lines of the x text
 * labels beyond the first, and then the legend (each series' shape and title), take their room
 * off the bottom of the view.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public abstract class AbstractChart {

    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;
    private Rect screenR;
    /** The drawn points, for touch selection. */
    private final List<float[]> drawnPoints = new ArrayList<float[]>();
    private final List<SeriesSelection> drawnSelections = new ArrayList<SeriesSelection>();

    protected AbstractChart(final XYMultipleSeriesDataset dataset, final XYMultipleSeriesRenderer renderer) {
        this.mDataset = dataset;
        this.mRenderer = renderer;
    }

    public abstract void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex);

    public abstract void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y, int seriesIndex, Paint paint);

    /** The chart that draws the point markers over the series, or null. */
    public ScatterChart getPointsChart() {
        return null;
    }

    public boolean isRenderPoints(final SimpleSeriesRenderer renderer) {
        return ((XYSeriesRenderer) renderer).getPointStyle() != PointStyle.POINT;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** The plot area of the last draw. */
    public Rect getScreenR() {
        return screenR;
    }

    public void draw(final Canvas canvas, final int x, final int y, final int width, final int height, final Paint paint) {
        final XYMultipleSeriesRenderer r = mRenderer;
        final int[] margins = r.getMargins();
        final int left = x + margins[1];
        final int top = y + margins[0];
        final int right = x + width - margins[3];
        int labelLines = 1;
        for (final String label : r.getXTextLabels().values()) {
            labelLines = Math.max(labelLines, label.split("\n").length);
        }
        final float legendHeight = r.isShowLegend() ? Math.max(2 * r.getPointSize(), r.getLabelsTextSize()) + r.getLabelsTextSize() : 0;
        final int bottom = Math.round(y + height - margins[2] - (labelLines - 1) * r.getLabelsTextSize() - legendHeight);
        screenR = new Rect(left, top, right, bottom);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(screenR, paint);
        }
        paint.setColor(r.getMarginsColor());
        canvas.drawRect(x, y, x + width, top, paint);
        canvas.drawRect(x, bottom, x + width, y + height, paint);
        canvas.drawRect(x, top, left, bottom, paint);
        canvas.drawRect(right, top, x + width, bottom, paint);

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            for (final Double value : points(mDataset.getSeriesAt(i)).keySet()) {
                minX = Math.min(minX, value);
                maxX = Math.max(maxX, value);
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
        } else if (minX == maxX) {
            maxX = minX + 1;
        }
        // Unlike achartengine, which fits the y axis to the data when the renderer sets no minimum
        // or maximum, this stub always takes both from the renderer, where they start at 0. A
        // maximum not above the minimum becomes the minimum plus one, so with nothing set the axis
        // runs from 0 to 1.
        final double minY = r.getYAxisMin();
        final double maxY = r.getYAxisMax() > minY ? r.getYAxisMax() : minY + 1;
        final double xPixels = (right - left) / (maxX - minX);
        final double yPixels = (bottom - top) / (maxY - minY);

        paint.setTextSize(r.getLabelsTextSize());
        final int yLabels = r.getYLabels();
        for (int i = 0; i < yLabels; i++) {
            // Labels split the range into equal steps, so 0 to 10 with five labels gives 0, 2.5,
            // 5, 7.5 and 10, where achartengine picks rounded steps.
            final double value = yLabels > 1 ? minY + i * (maxY - minY) / (yLabels - 1) : minY;
            final float screenY = (float) (bottom - (value - minY) * yPixels);
            if (r.isShowGrid()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(left, screenY, right, screenY, paint);
            }
            paint.setColor(r.getYLabelsColor());
            paint.setTextAlign(r.getYLabelsAlign());
            canvas.drawText(label(value), left - r.getYPaddingLeftLabels(), screenY + r.getLabelsTextSize() / 3, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (final Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            final float screenX = (float) (left + (label.getKey() - minX) * xPixels);
            if (r.isShowCustomTextGrid()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(screenX, top, screenX, bottom, paint);
            }
            paint.setColor(r.getXLabelsColor());
            final String[] lines = label.getValue().split("\n");
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], screenX, bottom + r.getLabelsTextSize() * (i + 1), paint);
            }
        }
        paint.setColor(r.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        if (r.getYTitle() != null) {
            paint.setColor(r.getLabelsColor());
            paint.setTextSize(r.getAxisTitleTextSize());
            canvas.save();
            canvas.rotate(-90, x + r.getAxisTitleTextSize(), (top + bottom) / 2f);
            canvas.drawText(r.getYTitle(), x + r.getAxisTitleTextSize(), (top + bottom) / 2f, paint);
            canvas.restore();
        }

        drawnPoints.clear();
        drawnSelections.clear();
        final float yAxisValue = (float) Math.max(top, Math.min(bottom, bottom + minY * yPixels));
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            final Map<Double, Double> series = points(mDataset.getSeriesAt(i));
            if (series.isEmpty()) {
                continue;
            }
            final float[] points = new float[series.size() * 2];
            int index = 0;
            for (final Map.Entry<Double, Double> point : series.entrySet()) {
                points[index * 2] = (float) (left + (point.getKey() - minX) * xPixels);
                points[index * 2 + 1] = (float) (bottom - (point.getValue() - minY) * yPixels);
                drawnPoints.add(new float[]{points[index * 2], points[index * 2 + 1]});
                drawnSelections.add(new SeriesSelection(i, index, point.getKey()));
                index++;
            }
            final SimpleSeriesRenderer seriesRenderer = r.getSeriesRendererAt(i);
            paint.setStyle(Paint.Style.STROKE);
            drawSeries(canvas, paint, points, seriesRenderer, yAxisValue, i);
            if (isRenderPoints(seriesRenderer) && getPointsChart() != null) {
                getPointsChart().drawSeries(canvas, paint, points, seriesRenderer, yAxisValue, i);
            }
        }

        if (r.isShowLegend()) {
            final float strokeWidth = paint.getStrokeWidth();
            final float legendY = y + height - legendHeight / 2;
            float legendX = left;
            for (int i = 0; i < mDataset.getSeriesCount(); i++) {
                final XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) r.getSeriesRendererAt(i);
                paint.setColor(seriesRenderer.getColor());
                paint.setStrokeWidth(seriesRenderer.getLineWidth());
                paint.setStyle(Paint.Style.STROKE);
                drawLegendShape(canvas, seriesRenderer, legendX, legendY, i, paint);
                legendX += 30 + 3 * r.getPointSize();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(r.getLabelsColor());
                paint.setTextSize(r.getLabelsTextSize());
                paint.setTextAlign(Paint.Align.LEFT);
                final String title = mDataset.getSeriesAt(i).getTitle();
                canvas.drawText(title, legendX, legendY + r.getLabelsTextSize() / 3, paint);
                legendX += paint.measureText(title) + 2 * r.getLabelsTextSize();
            }
            paint.setStrokeWidth(strokeWidth);
        }
    }

    /** The drawn point nearest the given screen position within the selectable buffer, else null. */
    public SeriesSelection getSeriesAndPointForScreenCoordinate(final float x, final float y) {
        SeriesSelection nearest = null;
        double nearestDistance = mRenderer.getSelectableBuffer();
        if (mRenderer.isClickEnabled()) {
            for (int i = 0; i < drawnPoints.size(); i++) {
                final double distance = Math.hypot(drawnPoints.get(i)[0] - x, drawnPoints.get(i)[1] - y);
                if (distance <= nearestDistance) {
                    nearestDistance = distance;
                    nearest = drawnSelections.get(i);
                }
            }
        }
        return nearest;
    }

    protected void drawPath(final Canvas canvas, final float[] points, final Paint paint, final boolean circular) {
        if (points == null || points.length < 2) {
            return;
        }
        final Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length - 1; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        if (circular) {
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    private static Map<Double, Double> points(final XYSeries series) {
        return series.getRange(-Double.MAX_VALUE, Double.MAX_VALUE);
    }

    private static String label(final double value) {
        return value == Math.rint(value) ? Long.toString(Math.round(value)) : String.format("%.1f", value);
    }
}
