/*
 * Customises an AChartEngine line chart in two ways. drawSeries first fills a coloured band under
 * each line segment whose colour was set through setChartLineShadingColours, then strokes the line
 * over it. Point markers are drawn by the inner HackedScatterChart as black-and-white rings,
 * turned grey for points a CustomXYSeries flags invalid, and cut to partial circles where they sit
 * on the plot's left or bottom edge.
 */
package nz.co.sydedex.mymeter.ui.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.chart.LineChart;
import org.achartengine.chart.ScatterChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public final class CustomLineChart extends LineChart {

    /**
     * One colour string per point, parsed with Color.parseColor; entry j shades the segment from
     * point j to point j + 1, and a null or empty entry leaves that segment unshaded.
     */
    private String[] shadingColours;

    private HackedScatterChart pointsChart;


    public CustomLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
        pointsChart = new HackedScatterChart(dataset, renderer);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex) {
        final XYSeriesRenderer renderer = (XYSeriesRenderer)seriesRenderer;
        final float lineWidth = renderer.getLineWidth();

        float originalLineX = 0;
        float originalLineY = 0;

        // points holds x,y pairs, so shading runs only when there is one colour per point. With 4
        // points the array has 8 values, the loop visits i = 2, 4, 6 with j = 0, 1, 2, and the
        // fourth colour is never read.
        if (points != null && shadingColours != null && shadingColours.length == points.length / 2) {
            // Only the first point is shifted by half the offset
            originalLineX = points[0] + 0.5F * lineWidth / 2.0f;
            originalLineY = points[1];

            for (int i = 2, j = 0; i < points.length - 1; i += 2, j++) {
                String shadingColour = shadingColours[j];
                if (shadingColour == null || "".equals(shadingColour)) {
                    // An unshaded segment still moves the start, so the next band begins at this
                    // point.
                    originalLineX = points[i];
                    originalLineY = points[i + 1];
                } else {

                    float x0 = originalLineX;
                    float y0 = originalLineY;

                    float x1 = points[i];
                    float y1 = points[i + 1];


                    paint.setColor(Color.parseColor(shadingColour));
                    paint.setStyle(Paint.Style.FILL);

                    Path path = new Path();

                    // The band's top edge runs half a line width below the line in screen
                    // coordinates, and its base sits a quarter line width above the axis.
                    path.moveTo(x0, y0 + 0.5F * lineWidth);
                    path.lineTo(x1, y1 + 0.5F * lineWidth);
                    path.lineTo(x1, yAxisValue - 0.5F * lineWidth / 2);
                    path.lineTo(x0, yAxisValue - 0.5F * lineWidth / 2);
                    path.lineTo(x0, y0 + 0.5F * lineWidth);

                    canvas.drawPath(path, paint);

                    originalLineX = points[i];
                    originalLineY = points[i + 1];
                }
            }
        }


        // Only the stroke width is restored afterwards; the paint keeps the series colour and
        // stroke style.
        float originalWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(renderer.getLineWidth());
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.STROKE);
        drawPath(canvas, points, paint, false);
        paint.setStrokeWidth(originalWidth);
    }


    @Override
    protected void drawPath(Canvas canvas, float[] points, Paint paint, boolean circular) {
        super.drawPath(canvas, points, paint, circular);
    }


    @Override
    public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y, int seriesIndex, Paint paint) {
        // The legend line is 30 pixels long; the marker is passed x + 5 and HackedScatterChart
        // adds 30 more, centring it at x + 35.
        canvas.drawLine(x, y, x + 30, y, paint);
        if (isRenderPoints(renderer)) {
            pointsChart.drawLegendShape(canvas, renderer, x + 5, y, seriesIndex, paint);
        }
    }


    @SuppressWarnings("rawtypes")
    @Override
    public ScatterChart getPointsChart() {
        // Returned in place of the library's scatter chart so point markers go through
        // HackedScatterChart.
        return pointsChart;
    }


    public void setChartLineShadingColours(String[] shadingColours) {
        this.shadingColours = shadingColours;
    }


    final class HackedScatterChart extends ScatterChart {

        public HackedScatterChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
            super(dataset, renderer);
        }


        @Override
        public void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex) {
            XYSeriesRenderer pointsSeriesRenderer = (XYSeriesRenderer)seriesRenderer;
            paint.setColor(pointsSeriesRenderer.getColor());
            if (pointsSeriesRenderer.isFillPoints()) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }

            int length = points.length;
            Integer[] invalidPoints = null;

            if (mDataset.getSeriesAt(seriesIndex) instanceof CustomXYSeries) {
                CustomXYSeries seriesAt = (CustomXYSeries)mDataset.getSeriesAt(seriesIndex);
                List<Integer> tempAsList = new ArrayList<Integer>();
                // Indexes are collected in ascending order, which the binary search below
                // requires.
                for (int i = 0; i < seriesAt.validPoints.size(); i++) {
                    if (!seriesAt.validPoints.get(i)) {
                        tempAsList.add(i);
                    }
                }
                invalidPoints = tempAsList.toArray(new Integer[0]);
            }
            for (int i = 0; i < length; i += 2) {
                // Screen pair i belongs to point i / 2; a flagged point gets both rings in the
                // same grey.
                if (invalidPoints != null && Arrays.binarySearch(invalidPoints, i / 2) >= 0) {
                    drawCustom(canvas, paint, points[i], points[i + 1], Color.argb(255, 180, 180, 180), Color.argb(255, 180, 180, 180));
                } else {
                    drawCustom(canvas, paint, points[i], points[i + 1]);
                }
            }
        }


        @Override
        public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y, int seriesIndex, Paint paint) {

            if (((XYSeriesRenderer)renderer).isFillPoints()) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }

            drawCustom(canvas, paint, x + 15 + 30 / 2, y);
        }


        private void drawCustom(Canvas canvas, Paint paint, float x, float y) {
            drawCustom(canvas, paint, x, y, Color.BLACK, Color.WHITE);
        }

        private void drawCustom(Canvas canvas, Paint paint, float x, float y, int outer, int inner) {

            int originalColour = paint.getColor();
            // Compared with exact equality, so only points lying exactly on the plot's left or
            // bottom bound are clipped.
            double left = CustomLineChart.this.getScreenR().left;
            double bottom = CustomLineChart.this.getScreenR().bottom;

            float startAngle = 0;
            float sweepAngle = 360;

            // Points on the chart edges are drawn as partial circles
            if (left == x && bottom == y) {
                // Android measures angles clockwise from three o'clock, so 0 with a sweep of -90
                // is the upper-right quarter, the part of a corner point inside the plot. The
                // bottom-edge case keeps the upper half, the left-edge case the right half.
                startAngle = 0;
                sweepAngle = -90F;
            } else if (bottom == y) {
                startAngle = 0;
                sweepAngle = -180F;
            } else if (left == x) {
                startAngle = -90F;
                sweepAngle = 180F;
            }

            RectF arc = new RectF();
            float pointSize = getRenderer().getPointSize();
            // With a point size of 6 the outer disc has radius 6 and the inner one radius 3;
            // drawing with the centre makes the partial cases wedges.
            arc.set(x - pointSize, y - pointSize, x + pointSize, y + pointSize);

            paint.setColor(outer);
            canvas.drawArc(arc, startAngle, sweepAngle, true, paint);

            final float unit = getRenderer().getPointSize() / 2;
            paint.setColor(inner);
            arc.set(x - unit, y - unit, x + unit, y + unit);
            canvas.drawArc(arc, startAngle, sweepAngle, true, paint);

            paint.setColor(originalColour);
        }
    }
}
