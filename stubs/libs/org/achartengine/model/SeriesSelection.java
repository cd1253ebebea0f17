/*
 * Replacement for achartengine's SeriesSelection (achartengine is not served by any registry): a
 * touched point.
 */
package org.achartengine.model;

public class SeriesSelection {

    private final int seriesIndex;
    private final int pointIndex;
    private final double xValue;

    public SeriesSelection(final int seriesIndex, final int pointIndex, final double xValue) {
        this.seriesIndex = seriesIndex;
        this.pointIndex = pointIndex;
        this.xValue = xValue;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public double getXValue() {
        return xValue;
    }
}
