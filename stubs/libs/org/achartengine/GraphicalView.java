/*
 * Replacement for achartengine's GraphicalView (achartengine is not served by any registry): a
 * View that draws its chart over its whole size and finds the point under the last touch.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;

public class GraphicalView extends View {

    private final AbstractChart chart;
    private final Paint paint = new Paint();
    private float touchX = -1;
    private float touchY = -1;

    public GraphicalView(final Context context, final AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    /** Redraws the chart; may be called from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return true;
    }

    /** The point nearest the last touch within the renderer's selectable buffer, else null. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        return chart.getSeriesAndPointForScreenCoordinate(touchX, touchY);
    }
}
