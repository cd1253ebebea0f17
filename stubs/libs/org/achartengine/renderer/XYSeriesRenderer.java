/*
 * Replacement for achartengine's XYSeriesRenderer (achartengine is not served by any registry).
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Unlike achartengine's XYSeriesRenderer, this stub offers no fill below the line.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private float lineWidth = 1;
    private PointStyle pointStyle = PointStyle.POINT;
    private boolean fillPoints;

    public void setLineWidth(final float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setPointStyle(final PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setFillPoints(final boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }
}
