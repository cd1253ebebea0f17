/*
 * Replacement for achartengine's PointStyle (achartengine is not served by any registry).
 */
package org.achartengine.chart;

public enum PointStyle {
    /** No point marker is drawn. */
    POINT,
    CIRCLE
}
