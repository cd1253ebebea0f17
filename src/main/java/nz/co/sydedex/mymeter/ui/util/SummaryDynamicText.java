/*
 * Sizes a summary text view once, at inflation, from the device's width in dp, choosing a fraction
 * of that width by the view's XML id. Usage figures also depend on their text length, tablet width
 * and small screen layout, labels use about 4%, and the address lines change only on wide screens.
 * Views with other ids keep their XML text size.
 */
package nz.co.sydedex.mymeter.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import nz.co.sydedex.mymeter.R;

/**
 * Used to observe devices screen dimensions and to scale text sizes of views for better display
 */
public class SummaryDynamicText extends TextView{

  private int dpWidth = 0;  // dpWidth = current width in density independent pixels (dp)

  /**
   * The context must be an Activity, since the window manager is reached through a cast.
   */
  public SummaryDynamicText(Context context, AttributeSet attrs){
    super(context,attrs);

    //Get display width of device
    DisplayMetrics displayMetrics = new DisplayMetrics();
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    int id = getId();

    //Convert to density independent pixels (dp)
    final float density  = getResources().getDisplayMetrics().density;
    final float dpWidthf  = displayMetrics.widthPixels / density;
    dpWidth  = (int) dpWidthf;  // Device width in whole density independent pixels (dp)

    if(id == R.id.presentMonthKilowatt || id == R.id.pastMonthKilowatt || id == R.id.futureMonthKilowatt
    || id == R.id.presentMonthDollar || id == R.id.pastMonthDollar || id == R.id.futureMonthDollar) {
      // Counts the characters the text holds when inflated; three or fewer counts as short, e.g.
      // "123".
      final int values = getText().length();
      final boolean tablet = dpWidth > 500 ? true : false;
      final boolean small = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
          == Configuration.SCREENLAYOUT_SIZE_SMALL;
      double px  = 0d;
      if(id == R.id.presentMonthKilowatt || id == R.id.presentMonthDollar){
        if (values <= 3) { // 123kWh
          px = small ? 0.14 : (tablet ? 0.19 : 0.21);
        } else { //1234kWh >
          px = tablet ? 0.17 : 0.188;
        }
      } else if (id == R.id.pastMonthKilowatt || id == R.id.futureMonthKilowatt || id == R.id.pastMonthDollar || id == R.id.futureMonthDollar){
        if (values <= 3) { // 123kWh
          px = small ? 0.075 : (tablet ? 0.07 : 0.117);
        } else { //1234kWh >
          px = tablet ? 0.04 : 0.103;
        }
      }
      // Truncated width times fraction, applied in sp: a 360 dp normal phone showing "123" for the
      // present month gets 0.21 × 360 = 75.6, so 75; a 600 dp tablet showing "1234" in a
      // past-month slot gets 0.04 × 600 = 24.
      final int fontSz = (int) (dpWidth * px);
      setTextSize(fontSz);
    }

    if(id == R.id.label_presentKilowatt || id == R.id.label_pastKilowatt || id == R.id.label_futureKilowatt || id == R.id.whyZero
        || id == R.id.label_presentDollar || id == R.id.whyZeroDollar || id == R.id.label_pastDollar)
    {
      // 4% of the width, e.g. 360 dp gives 14.
      double px = id == R.id.label_usagePresentMonth ? 0.04 : 0.04; // Medium text
      int fontSz = (int) (dpWidth * px);
      setTextSize(fontSz);
    }

    if(id == R.id.label_usagePresentMonth || id == R.id.label_usagePresentMonthTop
    || id == R.id.label_usagePastMonth || id == R.id.label_usageFutureMonth
    || id == R.id.label_usagePresentMonthTopDollar || id == R.id.label_usagePresentMonthDollar
    || id == R.id.label_usagePastMonthDollar || id == R.id.label_usageFutureMonthDollar
    || id == R.id.label_futureDollar)
    {
      final boolean small = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
          == Configuration.SCREENLAYOUT_SIZE_SMALL;

      // 4.2% on small screens, otherwise 4%, e.g. a small 320 dp screen gives 13.
      double px = id == R.id.label_usagePresentMonth || id == R.id.label_usagePresentMonthTop
      || id == R.id.label_usagePresentMonthDollar || id == R.id.label_usagePresentMonthTopDollar ?
      (small ? 0.042 : 0.04) : (small ? 0.042 : 0.04); // Medium text
      final int fontSz = (int) (dpWidth * px);
      setTextSize(fontSz);
    }

    if(id == R.id.usageFor || id == R.id.address){
      // Only widths over 500 dp are resized, to 3%, e.g. 600 dp gives 18; narrower devices keep
      // the XML size.
      if(dpWidth > 500){
        setTextSize((int) (dpWidth * 0.03));
      }
    }
  }

}
