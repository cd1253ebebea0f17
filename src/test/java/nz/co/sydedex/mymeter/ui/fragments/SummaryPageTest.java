/*
 * Logs in against the test server through Host, opens the consumer page and checks its summary
 * tab. The usage boxes are compared with a summary fetched separately through the same service,
 * and the tests also cover the kWh and dollar views, the help and disclaimer dialogs, and the jump
 * to the chart tab for last month. The last test skips the server and calls the page's summary
 * callback directly with hand-built data, so each colour and zero rule is pinned by exact numbers.
 */
package nz.co.sydedex.mymeter.ui.fragments;

import static nz.co.sydedex.mymeter.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import nz.co.sydedex.mymeter.Host;
import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.Summary;
import nz.co.sydedex.mymeter.service.SummaryData;
import nz.co.sydedex.mymeter.service.impl.GetSummaryDataService;
import nz.co.sydedex.mymeter.ui.pages.ConsumerPage;
import nz.co.sydedex.mymeter.ui.util.AddressSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The summary tab of the consumer page. */
@RunWith(RobolectricTestRunner.class)
public class SummaryPageTest {

    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView's text from the page; a missing view throws NullPointerException, and a
     * view of another kind throws ClassCastException.
     */
    private static String text(final ConsumerPage page, final int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the selected consumer's summary through the page's own service, so the expected
     * values come from the server rather than being copied into the test. A failed call leaves the
     * slot null, and idleUntil then fails after about ten seconds.
     */
    private Summary serverSummary() throws Exception {
        // A one-slot array lets the anonymous listener hand back its result, because a local it
        // captures must be effectively final.
        final Summary[] summary = new Summary[1];
        GetSummaryDataService.getAccountSummary(app, new SummaryData.GetAccountSummaryListener() {
            public void getAccountSummarySucceeded(final Summary s) {
                summary[0] = s;
            }

            public void getAccountSummaryFailed() {
            }
        }, app.getAccount().getSelectedConsumer());
        idleUntil(() -> summary[0] != null);
        return summary[0];
    }

    @Test
    public void showsTheSelectedConsumersMonthsInKwhAndDollarsAndOpensTheChartOnAMonth() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        final ConsumerPage page = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        final ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        // Item 1 is the summary tab, where the page opens.
        assertEquals(1, pager.getCurrentItem());
        idleUntil(() -> page.findViewById(R.id.usageBoxesHolder).getVisibility() == View.VISIBLE);

        final Summary summary = serverSummary();
        assertEquals(AddressSupport.buildAddressText(app.getAccount()), text(page, R.id.address));
        // The boxes show whole kWh by truncation: an (int) cast turns 312.8 into "312".
        assertEquals(Integer.toString((int) summary.getCurrentMonthsTotalUsage()), text(page, R.id.presentMonthKilowatt));
        assertEquals(Integer.toString((int) summary.getLastMonthsTotalUsage()), text(page, R.id.pastMonthKilowatt));
        assertEquals(Integer.toString((int) summary.getCurrentMonthEstimatedUsageTotal()), text(page, R.id.futureMonthKilowatt));
        // Dollars are shown as "$" followed by the truncated amount, so 45.6 shows as "$45".
        assertEquals("$" + (int) summary.getCurrentMonthsTotalDollars(), text(page, R.id.presentMonthDollar));

        page.findViewById(R.id.switch_to_dollar).performClick();
        // idleFor moves the looper clock on by a second and runs tasks posted with a delay, which
        // a plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, page.findViewById(R.id.dollarview).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.kwhview).getVisibility());

        page.findViewById(R.id.whatsakwhbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());

        // Last month opens on its first day in New Zealand time, as a phone there asks for it.
        final Calendar lastMonth = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Auckland"));
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        page.findViewById(R.id.pastUsageTable).performClick();
        assertEquals(0, pager.getCurrentItem());
        // %tF prints the calendar in its own Auckland zone as year-month-day, the first of last
        // month. The request is polled for because the chart sends it only after the tab changes.
        idleUntil(() -> Host.server().requests.stream().anyMatch(request -> request.contains(String.format("date=%tF", lastMonth))));
        // The action bar's navigation follows the pager to the chart tab.
        assertEquals(0, page.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void aDisclaimerComesBackWithItsTextAfterARotation() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        final ActivityController<ConsumerPage> controller = Robolectric.buildActivity(ConsumerPage.class).setup();
        controller.get().findViewById(R.id.disclaimerDollarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity as a rotation would. The dialog fragment is
        // then found by the disclaimer text itself, which serves as its tag.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog shown = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(app.getString(R.string.disclaimer_dollar))).getDialog();
        assertTrue(shown.isShowing());
        // The expected message is the resource's HTML rendered to plain text, so markup in the
        // string is not compared.
        assertEquals(Html.fromHtml(app.getString(R.string.disclaimer_dollar)).toString(), shadowOf(shown).getMessage().toString());
    }

    @Test
    public void consumerWithoutDollarsShowsOnlyKwhAndWhyZeroForAnEmptyMonth() throws Exception {
        // By the server's data, this login's selected consumer has no dollar figures and nothing
        // used this month.
        Host.logIn(app, "mbrown", "Rimu-2013");
        final ConsumerPage page = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        idleUntil(() -> page.findViewById(R.id.usageBoxesHolder).getVisibility() == View.VISIBLE);

        assertEquals("0", text(page, R.id.presentMonthKilowatt));
        assertEquals(View.VISIBLE, page.findViewById(R.id.whyZero).getVisibility());
        // The label uses INVISIBLE, not GONE, so it still takes up its space in the layout.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.label_presentKilowatt).getVisibility());
        // Without dollar figures, neither the switch nor the dollar view shows.
        assertEquals(View.GONE, page.findViewById(R.id.switch_to_dollar).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.dollarview).getVisibility());

        page.findViewById(R.id.whyZero).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.whyZeroDialogHeader),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void estimateColourAndZeroRules() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        final ConsumerPage page = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        idleUntil(() -> page.findViewById(R.id.usageBoxesHolder).getVisibility() == View.VISIBLE);
        // The pager's adapter is read from a private field by reflection. Item 1 is the summary
        // fragment, so summaries can be fed straight to its callback.
        final SummaryPage summaryPage = (SummaryPage) ((nz.co.sydedex.mymeter.ui.util.ConsumerFragmentAdapter)
                org.robolectric.util.ReflectionHelpers.getField(page, "mAdapter")).getItem(1);
        final TextView estimate = (TextView) page.findViewById(R.id.futureMonthKilowatt);

        // The estimate is red only above last month, compared in whole kWh.
        summaryPage.getAccountSummarySucceeded(Summary.fromJson("{'lastMonthsTotalUsage': 300.2, 'currentMonthsTotalUsage': 10,"
                + " 'currentMonthEstimatedUsageTotal': 300.9, 'currentMonthsTotalDollars': 3}"));
        // The estimate 300.9 and last month's 300.2 both truncate to 300, so the estimate is not
        // above last month and stays green; rounding would give 301 and turn it red. This month's
        // 10 kWh keeps the zero note hidden.
        assertEquals(android.graphics.Color.parseColor("#04A24F"), estimate.getCurrentTextColor());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.whyZero).getVisibility());
        summaryPage.getAccountSummarySucceeded(Summary.fromJson("{'lastMonthsTotalUsage': 300, 'currentMonthsTotalUsage': 0.7,"
                + " 'currentMonthEstimatedUsageTotal': 301, 'currentMonthsTotalDollars': 0.4, 'lastMonthsTotalDollars': 90}"));
        // Now 301 is above 300, so the estimate turns red. This month's 0.7 kWh and 0.4 dollars
        // both truncate to 0, which shows both zero notes. Last month's dollar figure is present,
        // so the dollar switch shows.
        assertEquals(android.graphics.Color.parseColor("#b40048"), estimate.getCurrentTextColor());
        assertEquals(View.VISIBLE, page.findViewById(R.id.whyZero).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.whyZeroDollar).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.switch_to_dollar).getVisibility());
    }
}
