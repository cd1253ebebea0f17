/*
 * The start command's host part: starts the app as Android would (the application, which starts
 * the replacement servers, then the manifest's launcher activity) under Robolectric, prints the
 * texts the first screen shows, a dialog's included, and writes PNGs of the activity's window and
 * of the dialog's window to target/start/. Given a username and a password, it then accepts the
 * terms and logs in as a user would, and shows the next screen the same way. It asserts nothing
 * and is not part of the test run.
 */
package nz.co.sydedex.mymeter.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nz.co.sydedex.mymeter.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(final String[] args) {
        // The test below runs in Robolectric's own class loader, so the arguments go by property.
        System.setProperty("start.credentials", String.join(" ", args).trim());
        final Result result = new JUnitCore().run(Start.class);
        for (final Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        @SuppressWarnings("unchecked")
        final Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(info.activityInfo.name), launcher)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        show(activity, "");

        final String[] credentials = System.getProperty("start.credentials", "").split("\\s+");
        if (credentials.length == 2) {
            final Dialog terms = ShadowDialog.getLatestDialog();
            if (terms != null && terms.isShowing()) {
                ((AlertDialog) terms).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            final Activity login = next(activity);
            ((EditText) login.findViewById(R.id.username)).setText(credentials[0]);
            ((EditText) login.findViewById(R.id.password)).setText(credentials[1]);
            login.findViewById(R.id.login).performClick();
            for (int i = 0; i < 500 && shadowOf(login).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            final Activity after = shadowOf(login).peekNextStartedActivity() == null ? login : next(login);
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            show(after, "-after-login");
        }
    }

    /** Starts the next activity the given one started. */
    @SuppressWarnings("unchecked")
    private static Activity next(final Activity activity) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static void show(final Activity activity, final String suffix) throws IOException {
        System.out.println("== " + activity.getClass().getSimpleName());
        final View window = activity.getWindow().getDecorView();
        printTexts(window);
        writePng(window, "screen" + suffix + ".png");

        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
            writePng(dialog.getWindow().getDecorView(), "dialog" + suffix + ".png");
        }
    }

    private static void printTexts(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writePng(final View view, final String name) throws IOException {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        final File file = new File("target/start", name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(" + file + ")");
    }
}
