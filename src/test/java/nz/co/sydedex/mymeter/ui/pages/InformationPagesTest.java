/*
 * Robolectric tests of the energy comparison web view and the about page. The energy comparison
 * test reads the URL and headers the web view was given, then fetches that URL itself with
 * HttpURLConnection to check what the server returns with and without those headers. It then
 * drives the web view client's error callbacks by hand.
 */
package nz.co.sydedex.mymeter.ui.pages;

import static nz.co.sydedex.mymeter.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import nz.co.sydedex.mymeter.Host;
import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The energy comparison and about pages. */
@RunWith(RobolectricTestRunner.class)
public class InformationPagesTest {

    /**
     * The application cast to MyMeter, used to log in and to read the token and strings.
     */
    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();

    /** Loads the page as the web view would, with the headers it was given. */
    private static int load(final String url, final Map<String, String> headers, final StringBuilder body) throws Exception {
        // Each header is copied onto the connection. The body is read in one piece, using the \A
        // delimiter, only for a 200 response. The status code is returned in every case, so the
        // caller can assert refusals such as 403.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(connection::setRequestProperty);
        if (connection.getResponseCode() == 200) {
            body.append(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        }
        return connection.getResponseCode();
    }

    @Test
    public void energyComparisonLoadsTheSelectedConsumersPageWithTheToken() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        final ConsumerPage consumerPage = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        final EnergyComparisonPageWebView page = Robolectric.buildActivity(EnergyComparisonPageWebView.class).setup().get();

        final WebView webView = (WebView) page.findViewById(R.id.ec);
        final String url = shadowOf(webView).getLastLoadedUrl();
        // The URL is the service prefix from the mymeter.serviceURLPrefix system property,
        // followed by the render path and the selected consumer's id.
        assertEquals(System.getProperty("mymeter.serviceURLPrefix") + "energycomparisons/render_v1/1000234567", url);
        final Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals(app.getToken(), headers.get("X-Genesis-Token"));
        // ConsumerPage has already loaded the same URL into its eccache web view.
        assertEquals(url, shadowOf((WebView) consumerPage.findViewById(R.id.eccache)).getLastLoadedUrl());

        final StringBuilder body = new StringBuilder();
        assertEquals(200, load(url, headers, body));
        assertTrue(body.toString().contains("1000234567"));
        // Without the token header the server answers 403.
        assertEquals(403, load(url, java.util.Collections.emptyMap(), new StringBuilder()));

        page.findViewById(R.id.info).performClick();
        assertEquals(app.getString(R.string.energy_comparison_alert_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The web view reports a failed load.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "unreachable", url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(app.getString(R.string.serverError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsItsTextWithWorkingLinksAndTheVersion() {
        final AboutPage page = Robolectric.buildActivity(AboutPage.class).setup().get();
        final TextView about = (TextView) page.findViewById(R.id.aboutText);

        // LinkMovementMethod together with URL spans makes the links in the about text clickable.
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class).length > 0);
        // The version label is "v" followed by the app version, 1.0 here.
        assertEquals("v1.0", ((TextView) page.findViewById(R.id.appversion)).getText().toString());
    }
}
