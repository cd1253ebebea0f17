package nz.co.sydedex.mymeter.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import nz.co.sydedex.mymeter.R;

/**
 * TextView class that will dynamically adjust its text size based on the width
 * of the device it is running on.
 */

public class DynamicMapLegendText extends TextView {
    private int dpWidth = 0;

    public DynamicMapLegendText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get width and height of device
        DisplayMetrics display = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(display);

        // Convert to dp
        float density = getResources().getDisplayMetrics().density;
        // For example, 1080px at density 2.0 gives 540dp.
        dpWidth = (int) (display.widthPixels / density);

        Log.d("mymeter-Resize", "zheightDP: " + display.heightPixels / density);

        // Base text size, enlarged on large devices
        int textSize = (int) (12 + adjustValueForLargeDevice());
        // setTextSize(float) takes sp, so the base size is 12sp.
        setTextSize(textSize);
    }

    /**
     * Increase the text size based on the width of the device - but only if it is wider than
     * 500dp.
     * @return the extra text size
     */
    private double adjustValueForLargeDevice() {
        double adjustment = 0;
        if (dpWidth > 500) {
            // For every extra 100dp (at most three times), increase the size
            int increments = (dpWidth-500)/100 > 3 ? 3 : (dpWidth-500)/100;
            for (int i = 0; i < increments; i++){
                adjustment += 2;
            }
        }
        return adjustment;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Only the view with id presentMonthKilowatt gets a bottom-to-top gradient. Its shadow is
        // cleared and a new shader is set on every draw.
        if (this.getId() == R.id.presentMonthKilowatt) {
            Paint paint = this.getPaint();
            paint.clearShadowLayer();
            Shader s = new LinearGradient(0, getHeight(), 0, 0, 0xFFFF6600, 0xFFFF8838, Shader.TileMode.CLAMP);
            paint.setShader(s);
        }
        super.onDraw(canvas);
    }
}
