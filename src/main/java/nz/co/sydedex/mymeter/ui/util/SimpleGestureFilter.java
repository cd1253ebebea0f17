package nz.co.sydedex.mymeter.ui.util;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Reports horizontal swipes to its listener: SWIPE_LEFT when the finger moves to the left and
 * SWIPE_RIGHT when it moves to the right.
 */
public final class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	private final SimpleGestureListener listener;
	private final int minimumDistance;
	private final int minimumVelocity;

	public interface SimpleGestureListener {
		void onSwipe(int direction);
	}

	public SimpleGestureFilter(final Activity activity, final SimpleGestureListener listener) {
		this.listener = listener;
		final ViewConfiguration configuration = ViewConfiguration.get(activity);
		this.minimumDistance = configuration.getScaledTouchSlop() * 4;
		this.minimumVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	/**
	 * A fling counts as a swipe when it travels further across than up or down, at least
	 * four touch slops, at no less than the minimum fling velocity.
	 */
	@Override
	public final boolean onFling(final MotionEvent start, final MotionEvent end, final float velocityX, final float velocityY) {
		if (start == null || end == null) {
			return false;
		}
		final float dx = end.getX() - start.getX();
		final float dy = end.getY() - start.getY();
		if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) >= minimumDistance && Math.abs(velocityX) >= minimumVelocity) {
			listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
			return true;
		}
		return false;
	}
}
