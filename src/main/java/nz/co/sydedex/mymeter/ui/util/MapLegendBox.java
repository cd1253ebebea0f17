package nz.co.sydedex.mymeter.ui.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * Used to observe devices screen dimensions and to add padding to views for better display
 */
public class MapLegendBox extends RelativeLayout{
  
  private int dpHeight = 0; // dpHeight = current height in density independent pixels (dp)
  private int dpWidth = 0; // dpWidth = current width in density independent pixels (dp)
  
  public MapLegendBox(Context context, AttributeSet attrs){
    // The context must be an Activity, and the layout must give this view a background, or the
    // calls below fail.
    super(context,attrs);
    
    //Get display width of device
    DisplayMetrics displayMetrics = new DisplayMetrics();
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    //Convert to density independent pixels (dp), which compensates for device density
    float density  = getResources().getDisplayMetrics().density;
    float dpWidthf  = displayMetrics.widthPixels / density;
    float dpHeightf = displayMetrics.heightPixels / density;
    dpWidth  = (int) dpWidthf;  // Device width in whole density independent pixels (dp)
    dpHeight = (int) dpHeightf; // Device height in whole density independent pixels (dp)
    

    // 180 of 255 leaves the legend about 70% opaque.
    getBackground().setAlpha(180); //set background opacity
    
    Log.d("mymeter-DynamicSpacer"," OHHEY: "+dpWidthf);

    // Only wide screens get padding: 1600 px at density 2.0 is 800 dp and qualifies, while 1080 px
    // at 3.0 is 360 dp and does not. The padding is in raw pixels.
    if(dpWidthf > 500){
      setPadding(12,12,12,12);
    }
  }
  
}
