/*
 * Robolectric tests that drive the usage chart tab of the consumer page through its monthly, daily
 * and hourly views against the server that Host provides. Each test must call openChart first: it
 * logs in, selects a consumer, builds ConsumerPage and waits for the first monthly load. The other
 * helpers read the chart fragment's private state by reflection (mode, dataset, displayed
 * readings, line chart) and read the x-axis label from the page. Taps and swipes go through
 * Host.touch on the chart view, and idleUntil polls a condition until it holds. Labels are rebuilt
 * from the current clock with month() and day(), so the expectations follow the day the tests run.
 */
package nz.co.sydedex.mymeter.ui.fragments;

import static nz.co.sydedex.mymeter.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nz.co.sydedex.mymeter.Host;
import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.Readings;
import nz.co.sydedex.mymeter.service.GetReadings;
import nz.co.sydedex.mymeter.ui.pages.ConsumerPage;
import nz.co.sydedex.mymeter.ui.util.ConsumerFragmentAdapter;
import nz.co.sydedex.mymeter.ui.util.CustomLineChart;
import nz.co.sydedex.mymeter.ui.util.CustomXYSeries;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The usage chart tab of the consumer page. */
@RunWith(RobolectricTestRunner.class)
public class UsageChartPageTest {

    /**
     * The application cast to MyMeter; it holds the login, account and selected consumer that the
     * pages read.
     */
    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();
    private ActivityController<ConsumerPage> controller;
    private ConsumerPage page;
    private UsageChartPage chartPage;

    /**
     * The consumer argument is an index into the logged-in account's consumer list, so it must be
     * below that list's size. The fragment is item 0 of the page's adapter, and tab 0 is selected
     * and the pager checked before the wait. The wait ends only once currentMode is MONTHLY, so
     * later helpers see loaded monthly data.
     */
    private void openChart(final String username, final String password, final int consumer) throws Exception {
        Host.logIn(app, username, password);
        app.getAccount().setSelectedConsumer(app.getAccount().getConsumers().get(consumer));
        controller = Robolectric.buildActivity(ConsumerPage.class).setup();
        page = controller.get();
        chartPage = (UsageChartPage) ((ConsumerFragmentAdapter) ReflectionHelpers.getField(page, "mAdapter")).getItem(0);
        page.getSupportActionBar().selectTab(page.getSupportActionBar().getTabAt(0));
        assertEquals(0, ((ViewPager) page.findViewById(R.id.pager)).getCurrentItem());
        idleUntil(() -> mode() == GetReadings.Type.MONTHLY);
    }

    /**
     * currentMode is the value the tests poll to learn that a requested view has finished loading.
     */
    private GetReadings.Type mode() {
        return ReflectionHelpers.getField(chartPage, "currentMode");
    }

    /**
     * The drawn chart is the first child of the usageChart container; every draw and touch targets
     * this view.
     */
    private View chart() {
        return ((ViewGroup) page.findViewById(R.id.usageChart)).getChildAt(0);
    }

    /**
     * Only the dataset's first series is checked; its x keys are point indexes starting at 0.
     */
    private CustomXYSeries series() {
        return (CustomXYSeries) ((XYMultipleSeriesDataset) ReflectionHelpers.getField(chartPage, "dataSet")).getSeriesAt(0);
    }

    /**
     * These are the readings behind the chart, so the tests use them as the expected point values.
     */
    private List<Readings.Usage> readings() {
        return ((Readings) ReflectionHelpers.getField(chartPage, "currentDisplayedReadings")).getUsage();
    }

    private String xLabel() {
        return ((TextView) page.findViewById(R.id.usageChartXLabel)).getText().toString();
    }

    /** Waits for the chart to show the mode on the date's period. */
    private void awaitChart(final GetReadings.Type type, final String label) throws InterruptedException {
        idleUntil(() -> mode() == type && xLabel().equals(label));
    }

    /**
     * Gives the "MMMM yyyy" label of the month monthsAgo back from now, with the day pinned to 1
     * first. month(0) is the current month and month(11) the oldest month of the yearly chart,
     * whose label is month(11) + " - " + month(0).
     */
    private static String month(final int monthsAgo) {
        final Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -monthsAgo);
        return new SimpleDateFormat("MMMM yyyy").format(month.getTime());
    }

    /** Taps the point as a user would, once the chart has drawn it. */
    private void tapPoint(final int index) {
        // The touch point is derived from the chart's screen rectangle. x spreads the points
        // evenly, so with 12 points index 10 lies at left + 10/11 of the width. y scales the value
        // by height over the y-axis maximum, measured up from the bottom, so the maximum reading
        // lands on the top edge. Start and end are equal, so the touch is a tap rather than a
        // swipe.
        final CustomLineChart lineChart = ReflectionHelpers.getField(chartPage, "lineChart");
        final Rect screen = lineChart.getScreenR();
        // A range from 0 to Long.MAX_VALUE takes every point of the series.
        final Map<Double, Double> points = series().getRange(0, Long.MAX_VALUE);
        final float x = screen.left + (float) index * screen.width() / (points.size() - 1);
        final float y = (float) (screen.bottom - points.get((double) index) * screen.height() / lineChart.getRenderer().getYAxisMax());
        Host.touch(chart(), x, y, x, y);
    }

    @Test
    public void drawsTheMonthsRisingToTheirReadingsDrillsDownAndPages() throws Exception {
        // Consumer 0 shows 12 monthly readings, from 11 months ago to the current month.
        openChart("jsmith", "Kauri-2013", 0);
        assertEquals(12, readings().size());
        assertEquals(month(11) + " - " + month(0), xLabel());
        // Point 5 is still 0 before any redraw, which shows that the points start from zero.
        assertEquals(0.0, series().getRange(0, 11).get(5.0), 0);

        // Each redraw raises the points, until they reach the readings.
        for (int i = 0; i < 10; i++) {
            Host.draw(chart());
        }
        double max = 0;
        for (int i = 0; i < 12; i++) {
            // After ten draws each point equals its reading within 0.001.
            assertEquals(readings().get(i).getUsageValue(), series().getRange(0, 11).get((double) i), 0.001);
            max = Math.max(max, readings().get(i).getUsageValue());
        }
        final CustomLineChart lineChart = ReflectionHelpers.getField(chartPage, "lineChart");
        // The y-axis top equals the largest reading, which tapPoint relies on to place y.
        assertEquals(max, lineChart.getRenderer().getYAxisMax(), 0.001);

        // A tap on last month's point opens that month's days.
        tapPoint(10);
        // Point 10 is the month before the current one, so the daily chart is labelled month(1).
        awaitChart(GetReadings.Type.DAILY, month(1));

        // A swipe to the left shows the next month, a swipe to the right the month before.
        Host.draw(chart());
        // The swipe runs from 80% to 10% of the width at mid-height.
        Host.touch(chart(), chart().getWidth() * 0.8f, chart().getHeight() / 2f, chart().getWidth() * 0.1f, chart().getHeight() / 2f);
        awaitChart(GetReadings.Type.DAILY, month(0));
        Host.touch(chart(), chart().getWidth() * 0.1f, chart().getHeight() / 2f, chart().getWidth() * 0.8f, chart().getHeight() / 2f);
        awaitChart(GetReadings.Type.DAILY, month(1));

        // A tap on the first day opens its hours.
        for (int i = 0; i < 10; i++) {
            Host.draw(chart());
        }
        tapPoint(0);
        idleUntil(() -> mode() == GetReadings.Type.HOURLY);
        // An hourly view holds 24 readings.
        assertEquals(24, readings().size());

        page.findViewById(R.id.chartMonthlyButton).performClick();
        // The monthly button returns the chart to the full twelve-month label.
        awaitChart(GetReadings.Type.MONTHLY, month(11) + " - " + month(0));
    }

    @Test
    public void timeOfUseHoursAreShadedByTimebandWithTheirLegend() throws Exception {
        // Uses consumer 1 of the same account. In the monthly view the peak legend is gone.
        openChart("jsmith", "Kauri-2013", 1);
        assertEquals(View.GONE, page.findViewById(R.id.timeband_peak).getVisibility());

        final Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The hourly load for yesterday is started by calling the private getReadings method
        // directly, rather than by tapping.
        ReflectionHelpers.callInstanceMethod(chartPage, "getReadings",
                ReflectionHelpers.ClassParameter.from(Date.class, yesterday.getTime()),
                ReflectionHelpers.ClassParameter.from(GetReadings.Type.class, GetReadings.Type.HOURLY));
        idleUntil(() -> mode() == GetReadings.Type.HOURLY);

        assertEquals(View.VISIBLE, page.findViewById(R.id.timeband_peak).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.timeband_offpeak).getVisibility());
        final String[] shading = ReflectionHelpers.getField(ReflectionHelpers.getField(chartPage, "lineChart"), "shadingColours");
        // The shading colour of hour 8 is the hex colour of that reading's timeband.
        assertEquals(readings().get(8).getTimeband().getHexColour(), shading[8]);

        page.findViewById(R.id.chartMonthlyButton).performClick();
        idleUntil(() -> mode() == GetReadings.Type.MONTHLY);
        // Going back to monthly hides the timeband legend again.
        assertEquals(View.GONE, page.findViewById(R.id.timeband_peak).getVisibility());
    }

    @Test
    public void aPeriodWithoutADailyTotalShowsNoData() throws Exception {
        // The first consumer of a second account, whose daily readings produce the no-data case.
        openChart("mbrown", "Rimu-2013", 0);

        page.findViewById(R.id.chartDailyButton).performClick();
        idleUntil(() -> mode() == GetReadings.Type.DAILY);

        assertEquals(app.getString(R.string.chart_nodata), ShadowToast.getTextOfLatestToast());
        // After the no-data toast the series holds two valid-point flags, and the first is false.
        assertEquals(2, series().getValidPoints().size());
        assertFalse(series().getValidPoints().get(0));
    }

    @Test
    public void theLegendSlidesInAndOut() throws Exception {
        openChart("jsmith", "Kauri-2013", 0);
        final View legend = page.findViewById(R.id.chartLegend);
        // The legend's x position before any click is the baseline.
        final float parked = legend.getX();

        page.findViewById(R.id.chartLegendButton).performClick();
        // Idling the main looper for one second lets the slide animation finish before x is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(legend.getX() < parked);

        page.findViewById(R.id.chartLegendButton).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The second click brings the legend back to within half a pixel of its starting x.
        assertEquals(parked, legend.getX(), 0.5);
    }

    @Test
    public void theDisclaimerComesBackAfterARotation() throws Exception {
        openChart("jsmith", "Kauri-2013", 0);
        chartPage.getView().findViewById(R.id.chartDisclaimerButton).performClick();
        // Idling lets the dialog fragment transaction run before the activity is recreated.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        // recreate stands in for a rotation. The dialog fragment is found again by its tag, the
        // disclaimer string.
        controller.recreate();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        final android.app.Dialog shown = ((android.support.v4.app.DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(app.getString(R.string.disclaimer))).getDialog();
        assertTrue(shown.isShowing());
        assertEquals("Disclaimer", org.robolectric.Shadows.shadowOf((android.app.AlertDialog) shown).getTitle().toString());
    }

    private void deliver(final GetReadings.Type type, final String readings) {
        // desiredMode is set first because getReadingsSucceeded is called directly, bypassing the
        // server; the fragment then treats the JSON as the answer to a request in that mode.
        ReflectionHelpers.setField(chartPage, "desiredMode", type);
        chartPage.getReadingsSucceeded(Readings.fromJson(readings));
    }

    /**
     * Gives the yyyy-MM-dd date of the given day in the month two months back. The day is set
     * before the month moves, so day(3) is the 3rd of that month.
     */
    private static String day(final int day) {
        final Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, day);
        date.add(Calendar.MONTH, -2);
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }

    @Test
    public void estimatedPointsAreGreyedAndPoorlyEstimatedPeriodsAreNotDrawn() throws Exception {
        openChart("jsmith", "Kauri-2013", 0);
        final String days = "{'lastDailyUsageTotal': 5, 'readingDate': '" + day(1) + "', 'usage': ["
                + "{'usageValue': 5, 'accuracy': 100, 'period': '" + day(1) + "'},"
                + "{'usageValue': 6, 'accuracy': 93, 'period': '" + day(2) + "'},"
                + "{'usageValue': 7, 'accuracy': 94, 'period': '" + day(3) + "'},"
                + "{'usageValue': 8, 'accuracy': %d, 'period': '" + day(4) + "'}]}";

        // Daily points need 94 each, and the period an average of 88.
        deliver(GetReadings.Type.DAILY, String.format(days, 100));
        // Accuracies 100, 93, 94, 100: only 93 is below 94, and the average of 96.75 clears 88, so
        // the period is drawn.
        assertEquals(java.util.Arrays.asList(true, false, true, true), series().getValidPoints());
        deliver(GetReadings.Type.DAILY, String.format(days, 60));
        // With 60 the average drops to (100+93+94+60)/4 = 86.75, below 88. The series becomes two
        // invalid points, and the no-data toast appears.
        assertEquals(java.util.Arrays.asList(false, false), series().getValidPoints());
        assertEquals(app.getString(R.string.chart_nodata), ShadowToast.getTextOfLatestToast());

        // Hourly points need 100 each, and the period an average of 94.
        final String hours = "{'lastDailyUsageTotal': 5, 'readingDate': '" + day(1) + "', 'usage': ["
                + "{'usageValue': 1, 'accuracy': 100, 'period': '0'},"
                + "{'usageValue': 2, 'accuracy': 99, 'period': '1'},"
                + "{'usageValue': 3, 'accuracy': %d, 'period': '2'}]}";
        deliver(GetReadings.Type.HOURLY, String.format(hours, 100));
        // Accuracies 100, 99, 100: 99 falls short of 100, and the average of about 99.7 clears 94.
        assertEquals(java.util.Arrays.asList(true, false, true), series().getValidPoints());
        // The toast record is cleared so that the next assertion sees a toast raised by this
        // delivery.
        ShadowToast.reset();
        deliver(GetReadings.Type.HOURLY, String.format(hours, 80));
        // With 80 the average is (100+99+80)/3 = 93, below 94, so nothing is drawn.
        assertEquals(java.util.Arrays.asList(false, false), series().getValidPoints());
        assertEquals(app.getString(R.string.chart_nodata), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drillDownAndPagingStayWithinTheLastYear() throws Exception {
        openChart("jsmith", "Kauri-2013", 0);
        // A count of server requests is the baseline; an unchanged count proves that no page load
        // was sent.
        final int requests = Host.server().requests.size();
        // Monthly charts do not page.
        Host.draw(chart());
        // A rightward swipe on the monthly chart must send nothing. The 200 ms sleep and the idle
        // give any request time to reach the server.
        Host.touch(chart(), chart().getWidth() * 0.1f, chart().getHeight() / 2f, chart().getWidth() * 0.8f, chart().getHeight() / 2f);
        Thread.sleep(200);
        idleUntil(() -> true);
        assertEquals(requests, Host.server().requests.size());

        for (int i = 0; i < 10; i++) {
            Host.draw(chart());
        }
        tapPoint(0);
        // Point 0 opens the oldest month of the yearly chart, and one swipe right reaches 12
        // months back.
        awaitChart(GetReadings.Type.DAILY, month(11));
        Host.touch(chart(), chart().getWidth() * 0.1f, chart().getHeight() / 2f, chart().getWidth() * 0.8f, chart().getHeight() / 2f);
        awaitChart(GetReadings.Type.DAILY, month(12));

        // Thirteen months back is out of reach.
        final int before = Host.server().requests.size();
        Host.touch(chart(), chart().getWidth() * 0.1f, chart().getHeight() / 2f, chart().getWidth() * 0.8f, chart().getHeight() / 2f);
        Thread.sleep(200);
        idleUntil(() -> true);
        // A further swipe sends no request and the label stays at month(12).
        assertEquals(before, Host.server().requests.size());
        assertEquals(month(12), xLabel());
    }
}
