/*
 * Reports errors to the user: constructing an ErrorDialog shows a long toast for SERVICE_CALL and,
 * for the other two types, an alert built once per instance. A separate static no-connection
 * dialog is shared across calls, tied to one owner activity and rebuilt when another activity asks
 * for it, offering a button to open the wireless settings.
 */
package nz.co.sydedex.mymeter.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import nz.co.sydedex.mymeter.R;

/**
 * Convenience class to consolidate general error dialogs.
 */
public final class ErrorDialog {

    private final Context context;
    private final Type type;
    private AlertDialog dialog;
    /**
     * Static, so it outlives any single ErrorDialog and is compared against the calling activity
     * on each use.
     */
    private static AlertDialog noConnectionDialog;


    public ErrorDialog(Context c, Type t) {
        context = c;
        type = t;
        if (type == Type.SERVICE_CALL) {
            Toast.makeText(context, R.string.serverError, Toast.LENGTH_LONG).show();
        } else {
            // NOT_THAT_SERIOUS and FATAL take the same path and show the same server-error dialog.
            buildDialog().show();
        }
    }


    /**
     * Built once, so a caller gets the dialog the constructor has shown and can set its listeners.
     */
    public AlertDialog buildDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setTitle(R.string.errorTitle)
                    .setMessage(R.string.serverError)
                    .create();
        }
        return dialog;
    }


    public static void showNoConnectionDialog(final Activity ctx) {
        // A stored dialog built for another activity, which may have finished, is dismissed and
        // rebuilt for this one. This activity's own dialog is kept.
        if (noConnectionDialog != null && ctx != noConnectionDialog.getOwnerActivity()) {
            noConnectionDialog.dismiss();
            noConnectionDialog = null;
        }
        if (noConnectionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // Not cancelable, so back or an outside touch leaves it open.
            builder.setCancelable(false);
            builder.setMessage(R.string.no_connection);
            builder.setTitle(R.string.no_connection_title);
            builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ctx.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                // The cancel button needs no action; the dialog's own button handling closes it.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            noConnectionDialog = builder.create();
            noConnectionDialog.setOwnerActivity(ctx);
        }

        // Repeated calls while it is on screen leave it as it is.
        if (!noConnectionDialog.isShowing()) {
            noConnectionDialog.show();
        }
    }

    public enum Type {
        NOT_THAT_SERIOUS, SERVICE_CALL, FATAL
    }
}
