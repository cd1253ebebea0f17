package nz.co.sydedex.mymeter.ui.util;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYSeries;

public final class CustomXYSeries extends XYSeries {
    /**
     * Holds one flag per added point, kept in step by add and clear(). The list itself is
     * returned, so callers edit it directly.
     */
    List<Boolean> validPoints = new ArrayList<Boolean>();


    public CustomXYSeries(String title) {
        super(title);
    }


    /**
     * Points added this way always have y 0.
     */
    public synchronized void add(double x, boolean isValid) {
        super.add(x, 0d);
        validPoints.add(isValid);
    }


    @Override
    public synchronized void clear() {
        super.clear();
        validPoints.clear();
    }


    public List<Boolean> getValidPoints() {
        return validPoints;
    }
}
