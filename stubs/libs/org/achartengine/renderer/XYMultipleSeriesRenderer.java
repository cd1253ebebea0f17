/*
 * Replacement for achartengine's XYMultipleSeriesRenderer (achartengine is not served by any
 * registry): the settings the app gives, read by AbstractChart's drawing. Pan, zoom and numeric x
 * labels are not kept.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

    private final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<SimpleSeriesRenderer>();
    private final SortedMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    private double yAxisMin;
    private double yAxisMax;
    private boolean applyBackgroundColor;
    private int backgroundColor = Color.WHITE;
    private int marginsColor = Color.TRANSPARENT;
    private int xLabelsColor = Color.DKGRAY;
    private int yLabelsColor = Color.DKGRAY;
    private int labelsColor = Color.DKGRAY;
    private int axesColor = Color.GRAY;
    private int gridColor = Color.LTGRAY;
    private boolean showGrid;
    private boolean showCustomTextGrid;
    private boolean showLegend;
    private boolean clickEnabled;
    private int yLabels = 5;
    private float yPaddingLeftLabels;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private float pointSize = 3;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private String yTitle;
    private int[] margins = {20, 30, 10, 20};
    private int selectableBuffer = 15;

    public void addSeriesRenderer(final SimpleSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(final int index) {
        return seriesRenderers.get(index);
    }

    public void addXTextLabel(final double x, final String text) {
        xTextLabels.put(x, text);
    }

    public void clearXTextLabels() {
        xTextLabels.clear();
    }

    public SortedMap<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void setYAxisMin(final double min) {
        this.yAxisMin = min;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(final double max) {
        this.yAxisMax = max;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setApplyBackgroundColor(final boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setMarginsColor(final int color) {
        this.marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setXLabelsColor(final int color) {
        this.xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    /** One y scale is drawn, so the scale index is not used. */
    public void setYLabelsColor(final int scale, final int color) {
        this.yLabelsColor = color;
    }

    public int getYLabelsColor() {
        return yLabelsColor;
    }

    public void setLabelsColor(final int color) {
        this.labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setAxesColor(final int color) {
        this.axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setGridColor(final int color) {
        this.gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setShowGrid(final boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowCustomTextGrid(final boolean showGrid) {
        this.showCustomTextGrid = showGrid;
    }

    public boolean isShowCustomTextGrid() {
        return showCustomTextGrid;
    }

    public void setShowLegend(final boolean showLegend) {
        this.showLegend = showLegend;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setPanEnabled(final boolean enabled) {
        // the chart does not pan
    }

    public void setZoomEnabled(final boolean enabled) {
        // the chart does not zoom
    }

    public void setClickEnabled(final boolean enabled) {
        this.clickEnabled = enabled;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public void setYLabels(final int yLabels) {
        this.yLabels = yLabels;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setXLabels(final int xLabels) {
        // only the x text labels are drawn
    }

    public void setYPaddingLeftLabels(final float padding) {
        this.yPaddingLeftLabels = padding;
    }

    public float getYPaddingLeftLabels() {
        return yPaddingLeftLabels;
    }

    public void setYLabelsAlign(final Paint.Align align) {
        this.yLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setPointSize(final float size) {
        this.pointSize = size;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setAxisTitleTextSize(final float size) {
        this.axisTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setLabelsTextSize(final float size) {
        this.labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setYTitle(final String title) {
        this.yTitle = title;
    }

    public String getYTitle() {
        return yTitle;
    }

    /** Top, left, bottom, right. */
    public void setMargins(final int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setSelectableBuffer(final int buffer) {
        this.selectableBuffer = buffer;
    }

    public int getSelectableBuffer() {
        return selectableBuffer;
    }

    /**
     * The typeface name and style are fixed in this stub, where achartengine lets them be set.
     */
    public String getTextTypefaceName() {
        return "sans_serif";
    }

    public int getTextTypefaceStyle() {
        return Typeface.NORMAL;
    }
}
