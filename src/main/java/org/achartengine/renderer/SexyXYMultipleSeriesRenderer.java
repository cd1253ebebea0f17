package org.achartengine.renderer;

/**
 * The sexy multiple XY chart rendering class.
 */
public final class SexyXYMultipleSeriesRenderer extends
		XYMultipleSeriesRenderer {
	/** The color coefficient of the border (in fraction of the main color). */
	private float borderCoefficient = 0.7f;
	/** The color coefficient of the middle (in fraction of the main color). */
	private float middleCoefficient = 0.7f;
	/** Indicates if the border color is dark. */
	private boolean borderDark = true;
	/** Indicates if the middle color is dark. */
	private boolean middleDark = false;

}
