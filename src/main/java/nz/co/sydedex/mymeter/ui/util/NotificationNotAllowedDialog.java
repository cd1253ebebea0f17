package nz.co.sydedex.mymeter.ui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.ContextThemeWrapper;

import nz.co.sydedex.mymeter.R;

/**
 * Shows an informational "Unsupported" dialog that the user can only accept.
 */
public final class NotificationNotAllowedDialog extends DialogFragment {

  /**
   * Public and empty, so the fragment manager can make the dialog again after a rotation or a
   * restore; the dialog is themed over the activity it is attached to.
   */
  public NotificationNotAllowedDialog() {
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // The message resource is parsed as HTML so its markup renders formatted. The only button just
    // dismisses the dialog.
    return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),R.style.Theme_Sherlock_Light_Dialog))
    .setIcon(android.R.drawable.ic_dialog_info)
    .setTitle("Unsupported")
    .setMessage(Html.fromHtml(getString(R.string.usageAlertsNoGoogleDesc)))
    .setCancelable(false)
    .setPositiveButton(getString(R.string.accept),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        }
        )

        .create();
  }
}
