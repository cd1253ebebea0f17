package nz.co.sydedex.mymeter.ui.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import org.achartengine.GraphicalView;

/**
 * Implementation of {@link ViewPager} which allows child {@link GraphicalView}s to scroll. This
 * allows {@link GraphicalView} children to scroll properly.
 *
 */
public class ExclusionaryViewPager extends ViewPager {

	public ExclusionaryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Any GraphicalView reports that it can scroll, so drags that start over a chart go to the
		// chart rather than turning the page.
		return v instanceof GraphicalView ? true : super.canScroll(v, checkV, dx, x, y);
	}
}
