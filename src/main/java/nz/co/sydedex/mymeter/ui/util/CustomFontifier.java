/*
 * Walks a view tree depth-first and swaps the typeface of each plain TextView, excluding the
 * Button and EditText subclasses, for one of two fonts loaded from assets into static fields on
 * first use and shared afterwards.
 */
package nz.co.sydedex.mymeter.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Applies the app's custom fonts to the text views of a view hierarchy.
 */
public final class CustomFontifier {

    private static Typeface regularFont;
    private static Typeface boldFont;


    public static void applyCustomFonts(final Context context, final View v) {
        try {
            // If either load fails, the null field makes the next call try both again.
            if (regularFont == null || boldFont == null) {
                regularFont = Typeface.createFromAsset(context.getAssets(), "Gudea-Regular.ttf");
                boldFont = Typeface.createFromAsset(context.getAssets(), "Gudea-Bold.ttf");
            }

            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyCustomFonts(context, child);
                }
            } else if (v instanceof TextView &&
                    !(v instanceof Button) &&
                    !(v instanceof EditText)) {
                TextView text = (TextView)v;

                // Check if font is originally set as bold
                if (text.getTypeface() != null && text.getTypeface().isBold()) {
                    // Keeps bold text bold; a null typeface counts as regular.
                    text.setTypeface(boldFont);
                } else {
                    text.setTypeface(regularFont);
                }
            }
        } catch (Exception e) {
            // Errors are caught per call, so a failing child is logged and its siblings still get
            // fonts.
            Log.d("MyMeter-CustomFontifier", e.getMessage());
        }
    }
}
