package nz.co.sydedex.mymeter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.util.function.BooleanSupplier;

import nz.co.sydedex.mymeter.auth.AuthenticationListener;
import nz.co.sydedex.mymeter.auth.AuthenticationService;
import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.server.ReplacementServer;
import nz.co.sydedex.mymeter.service.GetAccount;
import nz.co.sydedex.mymeter.service.impl.GetAccountService;
import nz.co.sydedex.mymeter.service.impl.MyAccountAuthenticationService;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** The host's part in the tests: waiting as a device would, and the options menu. */
public final class Host {

    private Host() {
    }

    public static ReplacementServer server() {
        try {
            return ReplacementServer.startForApp();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs in through the app's own authentication service and keeps the token, as LoginPage
     * does, without opening any page.
     */
    public static void signIn(final MyMeter app, final String username, final String password) throws Exception {
        final AuthenticationService.AuthenticationResponse[] response = new AuthenticationService.AuthenticationResponse[1];
        new MyAccountAuthenticationService(new AuthenticationListener() {
            public void authenticationSucceeded(final AuthenticationService.AuthenticationResponse r) {
                response[0] = r;
            }

            public void authenticationFailed(final int errorCode) {
                fail("sign-in refused: " + errorCode);
            }
        }).authenticate(new AuthenticationService.AuthenticationRequest(username, password, app.getUuid()));
        idleUntil(() -> response[0] != null);
        app.setToken(response[0].getToken(), response[0].getExpiryDate());
    }

    /** Signs in and fetches the account through the app's own services, as LoginPage does. */
    public static void logIn(final MyMeter app, final String username, final String password) throws Exception {
        signIn(app, username, password);
        GetAccountService.getAccount(app, new GetAccount.GetAccountListener() {
            public void getAccountSucceeded(final Account account) {
                app.setAccount(account);
            }

            public void getAccountFailed(final int errorCode) {
                fail("account refused: " + errorCode);
            }
        });
        idleUntil(() -> app.getAccount() != null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the server has had no request for half a second. */
    public static void settle() throws InterruptedException {
        int quiet = 0;
        for (int requests = -1; quiet < 50; quiet = requests == server().requests.size() ? quiet + 1 : 0) {
            requests = server().requests.size();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The class name of the next activity the activity started, or null. */
    public static String nextStarted(final Activity activity) {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Gives the device the Google services package that GCM needs. */
    public static void installGoogleServices(final MyMeter app) {
        final PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    /** Runs the services the app has started, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(final MyMeter app) throws ClassNotFoundException {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
        }
    }

    /** Draws the view once, as a device's frame would. */
    public static void draw(final View view) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** A finger's press and release at the given places of the view, 100 ms apart. */
    public static void touch(final View view, final float fromX, final float fromY, final float toX, final float toY) {
        final long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Presses Up, the action bar's home. */
    public static void pressUp(final Activity activity) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity's options menu and selects the item, as a user would. */
    public static void selectMenuItem(final Activity activity, final int id) {
        final RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
