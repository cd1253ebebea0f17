/*
 * Replacement for achartengine's SimpleSeriesRenderer (achartengine is not served by any registry).
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

    private int color = Color.BLUE;

    public void setColor(final int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
