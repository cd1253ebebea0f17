package nz.co.sydedex.mymeter.ui.fragments;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import nz.co.sydedex.mymeter.ui.util.SimpleGestureFilter;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;

/**
 * We're actually just listening for when the chart gets drawn via onDraw and
 * then hooking into that system. The sizing of any overlays would have to be
 * done in the receiving code (since that's where the measurements really make
 * sense).
 */
public final class CallbackGraphicalView extends GraphicalView implements SimpleGestureFilter.SimpleGestureListener {

	private final DrawListener drawListener;
	private final Gestureable gestureableListener;
	private final GestureDetector detector;

	/**
	 * @param gestureableListener
	 *            Can be null. When not null this will be notified of the swiped
	 *            gesture after it occurs. Useful for implementing prev and next
	 *            screen gestures for iterative changing of chart values.
	 */
	public CallbackGraphicalView(Activity context, AbstractChart chart, DrawListener drawListener, Gestureable gestureableListener) {
		super(context, chart);
		this.drawListener = drawListener;

		this.gestureableListener = gestureableListener;
		// The filter reports swipes back to this view's onSwipe.
		this.detector = new GestureDetector(context, new SimpleGestureFilter(context, this));
	}

	/**
	 * After its drawn we call any listeners with it.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawListener != null) {
			// Runs after every redraw, not just the first, and only when a listener was given.
			drawListener.finish();
		}
	}

	/**
	 * Passes touch events on to the chart; a release that isn't part of a
	 * swipe is reported to the listener as a touch.
	 */
	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector must see every event, DOWN included, before the branches below so it can
		// follow the whole gesture.
		final boolean hasBeenSwipedHorizontally = detector.onTouchEvent(ev);
		final boolean r;
		Log.v("mymeter-CallbackGraphicalView", "Chart touch dispatched " + ev.getAction());

		// if down motion then call super immediately
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// DOWN is always forwarded and reported as handled, so the rest of the gesture keeps
			// arriving at this view.
			super.dispatchTouchEvent(ev);
			r = true;

			// When a swipe event is detected then it doesn't come through here.
		} else if (hasBeenSwipedHorizontally == false && ev.getAction() == MotionEvent.ACTION_UP) {
			Log.v("mymeter-CallbackGraphicalView", "Chart touched ");
			// This UP is not forwarded to the chart; the listener may receive null when no point
			// lies under the touch.
			if (gestureableListener != null) {
				gestureableListener.touched(getCurrentSeriesAndPoint());
			}
			r = true;

		} else {
			// Moves, and an UP the detector flagged as a swipe, go to the chart and its result is
			// returned.
			r = super.dispatchTouchEvent(ev);
		}

		return r;
	}

	public interface DrawListener {
		/**
		 * The chart has finished drawing...
		 */
		void finish();
	}

	public interface Gestureable {
		/**
		 * Move to the next screen.
		 */
		void nextScreen();

		/**
		 * Move to the previous screen.
		 */
		void prevScreen();

		/**
		 * Call with the selected point (null if not found)
		 */
		void touched(SeriesSelection seriesAndPoint);

	}

	@Override
	public final void onSwipe(int direction) {
		Log.v("mymeter-CallbackGraphicalView", "Chart swiped " + direction);
		switch (direction) {

		// A left swipe moves to the next screen and a right swipe to the previous one; any other
		// direction is ignored.
		case SimpleGestureFilter.SWIPE_LEFT:
			if (gestureableListener != null) {
				gestureableListener.nextScreen();
			}
			break;
		case SimpleGestureFilter.SWIPE_RIGHT:
			if (gestureableListener != null) {
				gestureableListener.prevScreen();
			}
			break;
		default:
			break;
		}
	}

}
