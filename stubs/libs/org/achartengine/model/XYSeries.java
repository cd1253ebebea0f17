/*
 * Replacement for achartengine's XYSeries (achartengine is not served by any registry): x to y
 * values kept sorted by x.
 */
package org.achartengine.model;

import java.util.SortedMap;
import java.util.TreeMap;

public class XYSeries {

    private final String title;
    private final TreeMap<Double, Double> values = new TreeMap<Double, Double>();

    public XYSeries(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Adds the point, replacing any point with the same x. */
    public synchronized void add(final double x, final double y) {
        values.put(x, y);
    }

    public synchronized void clear() {
        values.clear();
    }

    /** A copy of the points whose x lies from start to stop, both included, sorted by x. */
    public synchronized SortedMap<Double, Double> getRange(final double start, final double stop) {
        return new TreeMap<Double, Double>(values.subMap(start, true, stop, true));
    }
}
