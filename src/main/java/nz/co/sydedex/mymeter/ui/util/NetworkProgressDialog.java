package nz.co.sydedex.mymeter.ui.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import nz.co.sydedex.mymeter.MyMeter;

/**
 * An indeterminate ProgressDialog that is not shown (null is returned) when the
 * network is unavailable or the activity is finishing.
 */
public final class NetworkProgressDialog extends ProgressDialog {

  /**
   * Callers must check for null. Only an Activity context is checked, and its application must be
   * MyMeter. Any other context always gets a dialog.
   */
  public static ProgressDialog show(final Context context, final CharSequence title, final CharSequence message,
      final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {

    ProgressDialog retDialog = null;

    if (context instanceof Activity) {
      boolean networkAvailable = ((MyMeter) ((Activity) context).getApplication()).isNetworkAvailable();
      if (!networkAvailable || ((Activity) context).isFinishing()) {
        return retDialog;
      }
    }

    // Always indeterminate. The cancelable flag and listener are passed through.
    retDialog = ProgressDialog.show(context, title, message, true, cancelable, cancelListener);
    return retDialog;
  }

  protected NetworkProgressDialog() {
    super(null);
  }

}
