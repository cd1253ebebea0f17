/*
 * Shows a consumer's electricity usage as an animated line chart that switches between monthly,
 * daily and hourly views, requesting each data set from GetReadingsService and drawing it when
 * getReadingsSucceeded is called back. Every request goes through getReadings, which records
 * desiredMode and desiredDate. A successful result turns desiredMode into currentMode and the
 * service's reading date into currentSelectedDate. Those two fields drive the mode buttons, swipe
 * paging in prevScreen and nextScreen, and tap-to-drill-down in touched. A one-shot initialDate,
 * set through setInitialDate or restored from saved state, takes priority on the next onResume or
 * update. The chart objects are built on the first success and reused afterwards; paging,
 * drill-down and prefetch dates are limited by isValidDate.
 */
package nz.co.sydedex.mymeter.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.PlanType;
import nz.co.sydedex.mymeter.beans.Readings;
import nz.co.sydedex.mymeter.service.GetReadings;
import nz.co.sydedex.mymeter.service.impl.GetReadingsService;
import nz.co.sydedex.mymeter.ui.util.ChartAnimator;
import nz.co.sydedex.mymeter.ui.util.ConsumerListener;
import nz.co.sydedex.mymeter.ui.util.CustomLineChart;
import nz.co.sydedex.mymeter.ui.util.CustomXYSeries;
import nz.co.sydedex.mymeter.ui.util.GeneralUtil;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SexyXYMultipleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class UsageChartPage extends BaseFragment implements DialogInterface.OnCancelListener, GetReadings.GetReadingsListener, CallbackGraphicalView.Gestureable, ConsumerListener {

    /**
     * Log tag shared by the error and debug messages below.
     */
    private static final String TAG = "mymeter-" + UsageChartPage.class.getSimpleName();

    /**
     * The scaled density of the screen. Set once.
     */
    private float screenDensity = 1;
    /**
     * Root view returned from onCreateView; its right edge anchors all three legend position
     * calculations.
     */
    View fragmentView;

    /**
     * Sliding legend panel; while hidden, only the width of legendButton stays on screen.
     */
    ViewGroup legend;
    ImageView legendButton;
    /**
     * Shared by both legend click listeners, so a tap on either the panel or its button flips the
     * same state.
     */
    private boolean legendShowing;

    // the chart and objects that make up the chart
    private GraphicalView chart;
    /**
     * Created together with renderer, lineChart and chart on the first successful result and
     * reused for every later one; series 0 is the only series added.
     */
    private XYMultipleSeriesDataset dataSet;
    private XYMultipleSeriesRenderer renderer;
    private CustomLineChart lineChart;
    /**
     * Interrupted at the start of each successful result and initialised again with the new
     * readings at its end.
     */
    private ChartAnimator chartAnimator;
    private TextView disclaimerButton;

    /**
     * Null until the first successful result, and reset to null by setInitialDate and
     * consumerUpdated; it reflects the mode of the data actually on screen.
     */
    private GetReadings.Type currentMode = null;
    /**
     * Mode of the latest request; getReadingsSucceeded copies it into currentMode, and it is saved
     * across instance state.
     */
    private GetReadings.Type desiredMode = GetReadings.Type.MONTHLY;
    /**
     * Mode that onResume uses together with a pending initialDate; a saved initialDate forces it
     * to DAILY.
     */
    private GetReadings.Type initialMode = GetReadings.Type.MONTHLY;

    // the date displayed in the chart. This value will be what the getReadings call getReadingDate() returns
    private Date currentSelectedDate = new Date();
    /**
     * Date passed to the latest request; MONTHLY requests replace it with the current time.
     */
    private Date desiredDate = new Date();
    /**
     * One-shot date that overrides desiredDate; onResume and update clear it as soon as its
     * readings are requested.
     */
    private Date initialDate = null;

    // keep a local copy of the currently displayed readings for operations like touched()
    private Readings currentDisplayedReadings;

    /**
     * Set by onCancel so that a result arriving after the progress dialog was cancelled is not
     * drawn; cleared again when the next request starts.
     */
    private boolean getReadingsCancelled = false;

    /**
     * The usage hint toast appears once, for the first non-monthly result; the flag is restored
     * from saved state so it stays shown only once.
     */
    private boolean showHelp = true;

    /**
     * Set by getReadingsFailed and cleared by a success; onFragmentSelected reads it to decide
     * whether to retry.
     */
    private boolean lastAttemptedConnectionFailed = false;


    public UsageChartPage() {
        super();
    }

    /**
     * Alert with the disclaimer string rendered as HTML; setCancelable(false) keeps back and
     * outside taps from closing it, so it is dismissed through the accept button.
     */
    public static final class DisclaimerDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // style the alert box through a themed context
            ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_Sherlock_Light_Dialog);
            AlertDialog dialog = new AlertDialog.Builder(ctw).setIcon(android.R.drawable.ic_dialog_info).setTitle("Disclaimer").setMessage(Html.fromHtml(getString(R.string.disclaimer))).setCancelable(false).setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).create();
            return dialog;
        }
    }


	/*
     * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached first because every line width, point size, text size and margin in
        // getReadingsSucceeded is multiplied by it.
        screenDensity = this.getResources().getDisplayMetrics().density;
        View v = inflater.inflate(R.layout.usage_chart, container, false);
        ViewTreeObserver observer = v.getViewTreeObserver();
        // Legend placement needs measured widths, which exist only after layout, so it runs in a
        // global layout listener that removes itself after its first pass.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public final void onGlobalLayout() {
                // Made visible at the same moment it is moved to its hidden position.
                legend.setVisibility(View.VISIBLE);

                // move the legend to the correct hidden position
                final int legendButtonWidth = legendButton.getMeasuredWidth();
                int rightSide = fragmentView.getRight();
                // The hidden position leaves only the button on screen: with a right edge of 720
                // and a button 48 wide, the legend's x becomes 672.
                float x = rightSide - legendButtonWidth;
                // Where View.setX is not available, the nineoldandroids proxy applies the position
                // instead.
                if (AnimatorProxy.NEEDS_PROXY) {
                    AnimatorProxy.wrap(legend).setX(x);
                } else {
                    legend.setX(x);
                }
                // Removing the listener means the snap to the hidden position happens once rather
                // than on every later layout pass.
                try {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (NoSuchMethodError e) {
                    // older API levels only provide removeGlobalOnLayoutListener
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        
        // Each mode button reloads the currently shown date in its own mode; for MONTHLY,
        // getReadings ignores that date and uses the current time.
        v.findViewById(R.id.chartMonthlyButton).setOnClickListener(chartViewControlsListener(GetReadings.Type.MONTHLY));
        v.findViewById(R.id.chartDailyButton).setOnClickListener(chartViewControlsListener(GetReadings.Type.DAILY));
        v.findViewById(R.id.chartHourlyButton).setOnClickListener(chartViewControlsListener(GetReadings.Type.HOURLY));
        legend = (ViewGroup) v.findViewById(R.id.chartLegend);
        legendButton = (ImageView) v.findViewById(R.id.chartLegendButton);

        disclaimerButton = (TextView) v.findViewById(R.id.chartDisclaimerButton);
        // Opens DisclaimerDialog and records a "Disclaimer shown" event through MyMeter.trackEvent
        // each time.
        disclaimerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisclaimerDialog dd = new DisclaimerDialog();
                dd.show(getFragmentManager(), getResources().getString(R.string.disclaimer));
                MyMeter.trackEvent(getActivity(), "Usage chart", "Disclaimer shown");
            }
        });

        legend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // slide the legend in or out from the right side
                legendShowing = !legendShowing;
                int width = legendButton.getMeasuredWidth();
                int expanded = legend.getMeasuredWidth();
                int rightSide = fragmentView.getRight();
                if (legendShowing) {
                    // The toggle slides between two x positions over 500 ms: open at rightSide
                    // minus the legend width, closed at rightSide minus the button width. With a
                    // right edge of 720, a legend 300 wide and a button 48 wide, those are 420 and
                    // 672.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(legend, "x", rightSide - expanded);
                    anim.setDuration(500);
                    anim.start();
                } else {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(legend, "x", rightSide - width);
                    anim.setDuration(500);
                    anim.start();
                }

            }
        });

        // Same toggle as the panel's listener, so tapping either the panel or the button opens or
        // closes the legend.
        legendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                legendShowing = !legendShowing;
                int width = legendButton.getMeasuredWidth();
                int expanded = legend.getMeasuredWidth();
                int rightSide = fragmentView.getRight();

                if (legendShowing) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(legend, "x", rightSide - expanded);
                    anim.setDuration(500);
                    anim.start();
                } else {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(legend, "x", rightSide - width);
                    anim.setDuration(500);
                    anim.start();
                }
            }
        });
        // On recreation, saved state fills only the fields that a setInitialDate call made before
        // this point has not already set.
        if (savedInstanceState != null) {
            // the date shown on a fresh start comes from either the savedInstanceState object
            // or the initialDate defined when "setInitialDate(...)" is called.
            if (initialDate == null) {
                // only restore the date in this bundle if it has not been overridden by
                // setInitialDate(...) being called from another component
                if (savedInstanceState.containsKey("currentSelectedDate")) {
                    // Restoring the date into both fields makes onResume request the same period
                    // that was on screen.
                    currentSelectedDate = new Date(savedInstanceState.getLong("currentSelectedDate"));
                    desiredDate = currentSelectedDate;
                }
                if (savedInstanceState.containsKey("initialMode")) {
                    desiredDate = currentSelectedDate;
                }
                if (savedInstanceState.containsKey("desiredMode")) {
                    // desiredMode is saved with toString and read back with valueOf, so those two
                    // must stay in agreement.
                    desiredMode = GetReadings.Type.valueOf(savedInstanceState.getString("desiredMode"));
                    initialMode = desiredMode;
                }
            }
            if (savedInstanceState.containsKey("initialDate")) {
                // this bundle contains a defined date, so we store that over the previously defined
                // initialDate (if any) and act like the view was created with a "setInitialDate"
                initialDate = new Date(savedInstanceState.getLong("initialDate"));
                // A saved initialDate always reopens in DAILY mode; one outside the isValidDate
                // window is replaced by the current time.
                initialMode = GetReadings.Type.DAILY;
                if (!isValidDate(initialDate)) {
                    initialDate = new Date();
                }
            }

            // Defaults to true when the key is absent.
            showHelp = savedInstanceState.getBoolean("showHelp", true);
        }

        fragmentView = v;
        return v;
    }

    /**
     * Records a date to open the next time readings are loaded through onResume or update;
     * clearing currentMode marks the data on screen as no longer matching a mode.
     */
    public final void setInitialDate(Date initialDate) {
        this.initialDate = initialDate;
        currentMode = null;
    }

    /**
     * Requests DAILY readings for a pending initialDate straight away and consumes it, so a later
     * onResume falls back to desiredDate; does nothing when no date is pending.
     */
    public final void update() {
        if (initialDate != null) {
            getReadings(initialDate, GetReadings.Type.DAILY);
            desiredMode = GetReadings.Type.DAILY;
            initialDate = null;
        }
    }

    @Override
    public final void setOrientation() {
        // Returns early when the fragment has no activity; otherwise the sensor may choose any of
        // the four orientations.
        if (getSherlockActivity() == null) {
            return;
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is loaded without an account, because getReadings reads the account's selected
        // consumer.
        if (getAccount() != null) {
            this.getSherlockActivity().findViewById(R.id.usageChart).setVisibility(View.VISIBLE);
            this.getSherlockActivity().findViewById(R.id.chartControlButtons).setVisibility(View.VISIBLE);
            if (this.getSherlockActivity().findViewById(R.id.usageChart).getVisibility() == View.VISIBLE) {
                // Each resume requests data again, so returning to the fragment refreshes the
                // chart from desiredDate and desiredMode when no initialDate is pending.
                if (initialDate != null) {
                    getReadings(initialDate, initialMode);
                    initialDate = null;
                } else {
                    getReadings(desiredDate, desiredMode);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // initialDate is written only while it is still pending, so a consumed date is not
        // replayed; onCreateView treats its presence like a fresh setInitialDate call.
        if (initialDate != null) {
            outState.putLong("initialDate", initialDate.getTime());
        }

        outState.putLong("currentSelectedDate", currentSelectedDate.getTime());
        outState.putBoolean("showHelp", showHelp);
        // desiredMode is saved rather than currentMode, so the mode of a request still in flight
        // survives recreation.
        outState.putString("desiredMode", desiredMode.toString());

    }
    
    /* (non-Javadoc)
     * @see nz.co.sydedex.mymeter.ui.util.ConsumerListener#consumerUpdated()
     */
    @Override
	public final void consumerUpdated() {
        // Clearing currentMode and then requesting MONTHLY readings for the current date restarts
        // the chart at the monthly view, but only while the chart container is visible.
        currentMode = null;
        View chart = this.getSherlockActivity().findViewById(R.id.usageChart);
        if (currentMode == null && chart.getVisibility() == View.VISIBLE) {
            getReadings(new Date(), GetReadings.Type.MONTHLY);
        }
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling hides the dialog without stopping the request here; the flag makes
        // getReadingsSucceeded skip drawing and getReadingsFailed skip its error toast.
        hideProgressDialog();
        getReadingsCancelled = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nz.co.sydedex.mymeter.service.GetReadings.GetReadingsListener#getReadingsSucceeded (nz.co.sydedex.mymeter.beans.Readings)
     */
    @Override
    public final void getReadingsSucceeded(Readings readings) {
        // A success clears the retry flag that onFragmentSelected checks.
        lastAttemptedConnectionFailed = false;

        this.currentDisplayedReadings = readings;

        hideProgressDialog();

        // Stops any animation of the previous data before the series it draws is cleared and
        // refilled.
        if (chartAnimator != null) {
            chartAnimator.interrupt();
        }
        if (!getReadingsCancelled) {
            // currentMode comes from the requested mode, not from the readings themselves; MONTHLY
            // is the fallback.
            if (desiredMode == null) {
                desiredMode = GetReadings.Type.MONTHLY;
            }
            currentMode = desiredMode;

            if (getView() != null) {
                View chartMonthlyButton = getView().findViewById(R.id.chartMonthlyButton);
                View chartDailyButton = getView().findViewById(R.id.chartDailyButton);
                View chartHourlyButton = getView().findViewById(R.id.chartHourlyButton);
                // Exactly one mode button is marked selected to match the data now on screen.
                if (chartMonthlyButton != null && chartDailyButton != null && chartHourlyButton != null) {
                    switch (currentMode) {
                        case HOURLY:
                            chartHourlyButton.setSelected(true);
                            chartDailyButton.setSelected(false);
                            chartMonthlyButton.setSelected(false);
                            break;
                        case DAILY:
                            chartHourlyButton.setSelected(false);
                            chartDailyButton.setSelected(true);
                            chartMonthlyButton.setSelected(false);
                            break;
                        case MONTHLY:
                            chartHourlyButton.setSelected(false);
                            chartDailyButton.setSelected(false);
                            chartMonthlyButton.setSelected(true);
                            break;
                    }

                }
            }

            // Resets the legend to the default active and passive images, the primary line colour
            // and hidden timeband entries; the ampt block further down turns them back on for
            // hourly timeband data.
            if (getView() != null) {
                View offpeak = getView().findViewById(R.id.timeband_offpeak);
                View peak = getView().findViewById(R.id.timeband_peak);
                View shoulder = getView().findViewById(R.id.timeband_shoulder);
                ImageView active = (ImageView)  getView().findViewById(R.id.legend_active_image);
                active.setImageDrawable(getResources().getDrawable(R.drawable.legend_active));
                ImageView passive = (ImageView)  getView().findViewById(R.id.legend_passive_image);
                passive.setImageDrawable(getResources().getDrawable(R.drawable.legend_passive));

                if(this.renderer!= null && this.renderer.getSeriesRendererAt(0) != null)		    
                    this.renderer.getSeriesRendererAt(0).setColor(getResources().getColor(R.color.primary));
                offpeak.setVisibility(View.GONE);
                peak.setVisibility(View.GONE);
                shoulder.setVisibility(View.GONE);
            }

            // The service's reading date, rather than desiredDate, becomes the anchor for the mode
            // buttons and for swipe paging.
            currentSelectedDate = readings.getReadingDate();

            if (currentMode != GetReadings.Type.MONTHLY && showHelp) {
                Toast.makeText(getActivity(), R.string.chart_howtouse, Toast.LENGTH_LONG).show();
                showHelp = false;
            }
            // The chart, renderer and animator are built only once; later results clear and refill
            // the same series and labels.
            if (this.chart == null) {
                // Get the layout in which the chart will be embedded
                LinearLayout layout = (LinearLayout) this.getView().findViewById(R.id.usageChart);

                // Create a data series
                this.dataSet = new XYMultipleSeriesDataset();
                CustomXYSeries series = new CustomXYSeries("");
                dataSet.addSeries(series);
                SexyXYMultipleSeriesRenderer renderer = new SexyXYMultipleSeriesRenderer();

                // XYSeries Renderer to set the format of the line
                XYSeriesRenderer r = new XYSeriesRenderer();
                // Sizes are in density-independent units multiplied by screenDensity; at density 2
                // the line is 8 pixels wide.
                r.setColor(this.getResources().getColor(R.color.primary));
                //get width of line based on screen density
                r.setLineWidth(4 * screenDensity);
                r.setPointStyle(PointStyle.CIRCLE);
                r.setFillPoints(true);
                renderer.addSeriesRenderer(r);
                renderer.setYAxisMin(0);
                renderer.setApplyBackgroundColor(true);
                // A fully transparent margin colour lets the layout background show around the
                // plot.
                renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
                renderer.setXLabelsColor(Color.argb(255, 34, 34, 34));
                renderer.setYLabelsColor(0, Color.argb(255, 34, 34, 34));
                renderer.setShowGrid(true);
                renderer.setShowCustomTextGrid(true);
                renderer.setYLabels(5);
                renderer.setYPaddingLeftLabels(5);
                renderer.setYLabelsAlign(Paint.Align.RIGHT);

                // determine a ratio to reduce chart data point sizes by to accommodate rotation to portrait
                float ratio = 1f;
                if (getResources() != null && getResources().getConfiguration() != null) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || getResources()
                            .getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT || getResources()
                            .getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        // Portrait shrinks points to 80 percent: on a normal-size screen at
                        // density 2 the point size becomes 0.8 * 6 * 2 = 9.6 instead of 12.
                        ratio = 0.8f;
                    }
                }

                // Small screen layouts use 4.5 instead of 6 for points and 12 instead of 13 for
                // axis titles.
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    renderer.setPointSize(ratio * 4.5f * screenDensity);
                    renderer.setAxisTitleTextSize(12 * screenDensity);
                } else {
                    renderer.setPointSize(ratio * 6 * screenDensity);
                    renderer.setAxisTitleTextSize(13 * screenDensity);
                }
                renderer.setLabelsTextSize(9 * screenDensity);
                renderer.setShowLegend(true);
                renderer.setPanEnabled(true);
                renderer.setZoomEnabled(true);
                renderer.setGridColor(Color.argb(30, 175, 175, 176));
                // Numeric X labels are switched off; every X label comes from addXTextLabel below.
                renderer.setXLabels(0);

                renderer.setYTitle(this.getResources().getString(R.string.chart_ytitle));

                int leftMargin = Math.round(47 * screenDensity);
                //bottom margin consists of the labels text size plus 3 density-scaled pixels
                int bottomMargin = Math.round(3 * screenDensity + 1 * renderer.getLabelsTextSize());
                int topMargin = Math.round(7 * screenDensity);
                int rightMargin = topMargin;
                // At density 2, with labels at 9 * 2 = 18, the margins are top 14, left 94, bottom
                // round(6 + 18) = 24 and right 14.
                renderer.setMargins(new int[]{topMargin, leftMargin, bottomMargin, rightMargin});

                renderer.setAxesColor(Color.argb(255, 125, 125, 125));
                renderer.setLabelsColor(Color.argb(255, 34, 34, 34));

                renderer.setClickEnabled(true);

                // Widens the touch area around each point, so touched receives a selection for
                // taps near a point and not only exactly on it.
                renderer.setSelectableBuffer(Math.round(12 * screenDensity));

                this.renderer = renderer;

                this.chartAnimator = new ChartAnimator();
                this.lineChart = new CustomLineChart(dataSet, this.renderer);
                // The custom view calls back into prevScreen, nextScreen and touched through the
                // Gestureable interface, with this fragment as the receiver.
                CallbackGraphicalView chart = new CallbackGraphicalView(this.getSherlockActivity(), lineChart, this.chartAnimator, this);
                this.chart = chart;

                // Add the graph to the layout
                layout.addView(this.chart);
            }

            // clear the previous labels and data points
            this.renderer.clearXTextLabels();
            // The previous labels and points are removed first; otherwise labels from an earlier
            // mode would remain at indices the new data does not reach.
            CustomXYSeries series = (CustomXYSeries) this.dataSet.getSeriesAt(0);
            series.clear();

            // get the date for the first and last readings (used for the X axis caption)
            Date firstReadingDate = readings.getUsage().get(0).getPeriodAsDate(readings.getReadingDate());
            // Used only for the caption below the chart; each usage period is resolved relative to
            // the reading date.
            Date lastReadingDate = readings.getUsage().get(readings.getUsage().size() - 1).getPeriodAsDate(readings.getReadingDate());

            // this is used to track the highest value. it needs initialising to one to handle
            // readings being a series of zeros
            double maxValue = 1;

            // on portrait or small screens with many readings, only every second X label is shown
            boolean showSubsetOfLabels = false;
            if (getResources() != null && getResources().getConfiguration() != null) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || getResources()
                        .getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT || getResources()
                        .getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                    // More than 15 points, for example 24 hourly readings in portrait, blank every
                    // odd index, so labels appear at 0, 2, 4 and so on.
                    if (readings.getUsage().size() > 15) {
                        showSubsetOfLabels = true;
                    }
                }
            }

            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                if (readings.getUsage().size() > 15) {
                    showSubsetOfLabels = true;
                }
            }

            // timeband shading colours, only set for hourly ampt readings
            String[] ampShadingColours = null;
            // Set once any shaded point is added; it turns on the timeband legend after the loop.
            boolean amptData = false;

            // Only try to display the data set if it has a daily total, otherwise just show blank nodes and a toast
            if (readings.getLastDailyUsageTotal() > 0) {
                int totalAccuracy = 0;
                GetReadings.Type ctype = currentMode;

                // calculate the average accuracy
                for (Readings.Usage usage : readings.getUsage()) {
                    totalAccuracy += usage.getAccuracy();
                }

                int averageAccuracyPerc = 0;
                if (totalAccuracy > 0) {
                    // Integer division over all readings, including future ones that are not
                    // plotted: accuracies 90, 86 and 100 give 276 / 3 = 92.
                    averageAccuracyPerc = totalAccuracy / readings.getUsage().size();
                }

                boolean correctlyEstimated = false;
                // Threshold for the whole set is 88 for daily and monthly and 94 for hourly; an
                // average of 92 draws a daily set but gives an hourly set the no-data toast.
                switch (ctype) {
                    case DAILY:
                        correctlyEstimated = averageAccuracyPerc < 88 ? false : true;
                        break;
                    case HOURLY:
                        correctlyEstimated = averageAccuracyPerc < 94 ? false : true;
                        break;
                    case MONTHLY:
                    default:
                        correctlyEstimated = averageAccuracyPerc < 88 ? false : true;
                        break;
                }

                if (correctlyEstimated) {

                    int valueCount = 0;

                    // valueCount advances for every entry, including skipped future dates, so a
                    // point's X value always equals its index in getUsage; touched relies on this
                    // to map a tap back to a reading.
                    for (Readings.Usage usage : readings.getUsage()) {

                        Date d = usage.getPeriodAsDate(readings.getReadingDate());

                        // don't add readings where the date is later than the current date
                        if (!d.after(new Date())) {
                            // plot the point
                            boolean validEstimation = false;
                            // Per-point flag stored with the series: accuracy of at least 94 for
                            // daily and monthly, and 100 for hourly. Only points with the flag set
                            // can be tapped to drill down in touched.
                            switch (ctype) {
                                case DAILY:
                                    validEstimation = usage.getAccuracy() < 94 ? false : true;
                                    break;
                                case HOURLY:
                                    validEstimation = usage.getAccuracy() < 100 ? false : true;
                                    break;
                                case MONTHLY:
                                default:
                                    validEstimation = usage.getAccuracy() < 94 ? false : true;
                                    break;
                            }
                            series.add(valueCount, validEstimation);
                            // The same maximum sets the Y axis ceiling and is handed to the
                            // animator.
                            maxValue = Math.max(maxValue, usage.getUsageValue());

                            // add the desired X axis value
                            String midPointValue = "";
                            // Odd indices still get a label entry, an empty one, so every plotted
                            // index has a label.
                            if (showSubsetOfLabels && valueCount % 2 != 0) {
                                this.renderer.addXTextLabel(valueCount, "");

                            } else {
                                Calendar c = GregorianCalendar.getInstance();
                                c.setTime(d);
                                // With no current mode, labels fall back to the monthly format.
                                if (this.currentMode == null) {
                                    midPointValue = buildMonthlyLabel(d, valueCount, new SimpleDateFormat("MMM"), c);
                                } else {
                                    switch (this.currentMode) {
                                        case DAILY:
                                            // Daily labels put the day of the month above a
                                            // two-letter weekday, for example 5 above Mo on a
                                            // Monday.
                                            SimpleDateFormat sdf = new SimpleDateFormat("d");
                                            midPointValue = new StringBuilder(sdf.format(d)).append("\n").toString();
                                            switch (c.get(GregorianCalendar.DAY_OF_WEEK)) {
                                                case (GregorianCalendar.MONDAY):
                                                    midPointValue = new StringBuilder(midPointValue).append("Mo")
                                                            .toString();
                                                    break;
                                                case (GregorianCalendar.TUESDAY):
                                                    midPointValue = new StringBuilder(midPointValue).append("Tu")
                                                            .toString();
                                                    break;
                                                case (GregorianCalendar.WEDNESDAY):
                                                    midPointValue = new StringBuilder(midPointValue).append("We")
                                                            .toString();
                                                    break;
                                                case (GregorianCalendar.THURSDAY):
                                                    midPointValue = new StringBuilder(midPointValue).append("Th")
                                                            .toString();
                                                    break;
                                                case (GregorianCalendar.FRIDAY):
                                                    midPointValue = new StringBuilder(midPointValue).append("Fr")
                                                            .toString();
                                                    break;
                                                case (GregorianCalendar.SATURDAY):
                                                    midPointValue = new StringBuilder(midPointValue).append("Sa")
                                                            .toString();
                                                    break;
                                                case (GregorianCalendar.SUNDAY):
                                                    midPointValue = new StringBuilder(midPointValue).append("Su")
                                                            .toString();
                                                    break;
                                            }
                                            break;
                                        case HOURLY:
                                            SimpleDateFormat dfHour = new SimpleDateFormat("H");
                                            SimpleDateFormat dfT = new SimpleDateFormat("a");
                                            midPointValue = buildHourlyLabel(d, dfHour, dfT);
                                            break;
                                        case MONTHLY:
                                        default:
                                            midPointValue = buildMonthlyLabel(d, valueCount, new SimpleDateFormat("MMM"), c);
                                            break;
                                    }
                                }
                                this.renderer.addXTextLabel(valueCount, midPointValue);
                            }
                            // Colours are collected only for hourly points on the ampt plan that
                            // carry a timeband; the array is sized to all readings and indexed by
                            // X value, so any other index stays null.
                            if (usage.getPlantype() == PlanType.ampt && usage.getTimeband() != null && currentMode == GetReadings.Type.HOURLY) {
                                if (ampShadingColours == null) {
                                    ampShadingColours = new String[readings.getUsage().size()];
                                }
                                ampShadingColours[valueCount] = usage.getTimeband().getHexColour();
                                amptData = true;
                            }
                        }
                        valueCount++;
                    }
                } else {
                    if (getActivity() != null) {
                        // Two unflagged points at the first and last index keep the X axis
                        // spanning the whole period while no values are drawn.
                        series.add(0, false);
                        series.add(readings.getUsage().size() - 1, false);
                        Toast.makeText(getActivity(), R.string.chart_nodata, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (getActivity() != null) {
                    // no usage total, so render an empty chart
                    series.add(0, false);
                    series.add(readings.getUsage().size() - 1, false);
                    Toast.makeText(getActivity(), R.string.chart_nodata, Toast.LENGTH_LONG).show();
                }
            }

            // The Y axis ends at the largest plotted value, or at 1 when every value is zero or
            // nothing was plotted.
            this.renderer.setYAxisMax(maxValue);

        

        // Hourly ampt data switches the legend to the black images, draws the line in black and
        // shows the three timeband entries.
        if (amptData && getView() != null) {

            View offpeak = getView().findViewById(R.id.timeband_offpeak);
            View peak = getView().findViewById(R.id.timeband_peak);
            View shoulder = getView().findViewById(R.id.timeband_shoulder);
            ImageView active = (ImageView)  getView().findViewById(R.id.legend_active_image);
            active.setImageDrawable(getResources().getDrawable(R.drawable.legend_black));
            ImageView passive = (ImageView)  getView().findViewById(R.id.legend_passive_image);
            passive.setImageDrawable(getResources().getDrawable(R.drawable.legend_passive_black));

            if(this.renderer!= null && this.renderer.getSeriesRendererAt(0) != null)		    
                this.renderer.getSeriesRendererAt(0).setColor(getResources().getColor(R.color.black));    

            offpeak.setVisibility(View.VISIBLE);
            peak.setVisibility(View.VISIBLE);
            shoulder.setVisibility(View.VISIBLE);
        }
        // Passing null clears shading left from an earlier hourly ampt result.
        this.lineChart.setChartLineShadingColours(ampShadingColours);
        
        String xdisplay = "";
  
        TextView xTextView = (TextView) this.getView().findViewById(R.id.usageChartXLabel);

        // Caption: daily shows the month and year of the first reading, hourly its full date, and
        // monthly a range from the first reading's month to the last reading's month.
        if(this.currentMode == GetReadings.Type.DAILY){
        	xdisplay = new SimpleDateFormat("MMMM yyyy").format(firstReadingDate);
        } else if(this.currentMode == GetReadings.Type.HOURLY){
        	xdisplay = new SimpleDateFormat("MMMM d, yyyy").format(firstReadingDate);
        } else {
        	SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
        	xdisplay = sdf.format(firstReadingDate) + " - " + sdf.format(lastReadingDate);
        }
        xTextView.setText(xdisplay);
        xTextView.setTypeface(Typeface.create(renderer.getTextTypefaceName(),renderer.getTextTypefaceStyle()));    	
        // Text size in scaled pixels grows with density: 12 at density 1 and 13 at density 2.
        float size = 11 + screenDensity;
        xTextView.setTextSize(size);

        if (this.chart != null) {
            this.chart.repaint();
        }
        // The animator is started after the repaint, with the same series and maxValue used for
        // the axis.
        this.chartAnimator.init(this.chart, readings, (CustomXYSeries) this.dataSet.getSeriesAt(0), maxValue);
        this.chartAnimator.start();

        // Controls left INVISIBLE are shown again once data is on screen.
        if (this.getView().findViewById(R.id.chartControlButtons) != null && this.getView().findViewById(R.id.chartControlButtons).getVisibility() == View.INVISIBLE) {
            this.getView().findViewById(R.id.chartControlButtons).setVisibility(View.VISIBLE);
        }

        Date readingDate = readings.getReadingDate();

        // For daily and hourly views the neighbouring periods are requested ahead with a listener
        // that ignores the outcome; MONTHLY has no paging, so nothing is requested.
        if (readingDate != null && this.currentMode != GetReadings.Type.MONTHLY) {

            // as this is an opportunistic "fire and forget" call, a no-operation listener is declared
            GetReadings.GetReadingsListener nullListener = new GetReadings.GetReadingsListener() {

                @Override
                public void getReadingsSucceeded(Readings readings) {
                    // NOP
                }

                @Override
                public void getReadingsFailed(int error) {
                    // NOP
                }
            };

            // Each neighbour is requested only if it lies inside the isValidDate window, the same
            // check that prevScreen and nextScreen apply.
            Date next = GeneralUtil.nextDate(currentMode, readingDate);
            if (isValidDate(next)) {
                GetReadingsService.getReadings(getSherlockActivity(), nullListener, getAccount().getSelectedConsumer(), currentMode, next);
            }
            Date prev = GeneralUtil.prevDate(currentMode, readingDate);
            if (isValidDate(prev)) {
                GetReadingsService.getReadings(getSherlockActivity(), nullListener, getAccount().getSelectedConsumer(), currentMode, prev);
            }

        }

    }
    }
    
    /* (non-Javadoc)
     * @see nz.co.sydedex.mymeter.service.GetReadings.GetReadingsListener#getReadingsFailed(int)
     */
    @Override
    public final void getReadingsFailed(int error) {
        // The flag lets onFragmentSelected retry; clearing currentDisplayedReadings makes touched
        // ignore taps on whatever chart is still shown.
        lastAttemptedConnectionFailed = true;

        currentDisplayedReadings = null;
        if (!getReadingsCancelled) {
            Log.e(TAG, "Getting usage failed : " + error);
            // The error toast appears only while an activity is attached and isRunning reports
            // true; the dialog is hidden in every case.
            if (getActivity() != null && isRunning()) {
                Toast.makeText(getActivity(), R.string.serverError, Toast.LENGTH_LONG).show();
            }
        }
        hideProgressDialog();
    }

    /**
     * Captures the mode for one button, while the date is read at click time, so it follows the
     * latest currentSelectedDate.
     */
    private View.OnClickListener chartViewControlsListener(final GetReadings.Type reset) {
        return new View.OnClickListener() {
            public void onClick(View view) {
                getReadings(currentSelectedDate, reset);
            }
        };
    }

    /**
     * Single entry point for requests: records desiredMode and desiredDate, shows progress only
     * while the fragment is visible to the user, and passes this fragment as the listener. For
     * MONTHLY the given date is ignored and the current time is requested.
     */
    private void getReadings(Date date, GetReadings.Type type) {
        desiredMode = type;
        if (type == GetReadings.Type.MONTHLY) {
            desiredDate = new Date();
        } else {
            desiredDate = date;
        }

        if(this.getUserVisibleHint()){
        	showProgressDialog(R.string.retrieving_data);
	    }
        // Cleared before the call, so the result of this request is drawn even if an earlier
        // request was cancelled.
        getReadingsCancelled = false;
        GetReadingsService.getReadings(this.getSherlockActivity(), this, getAccount().getSelectedConsumer(), desiredMode, desiredDate);
    }

    @Override
    public void onStop() {
        // Hidden before the superclass call, so the progress dialog does not stay up once the
        // fragment stops.
        hideProgressDialog();
        super.onStop();
    }

    // the client side of the swipe gesture, this is called from the custom view

    /* (non-Javadoc)
     * @see nz.co.sydedex.mymeter.ui.fragments.CallbackGraphicalView.Gestureable#prevScreen()
     */
    @Override
    public final void prevScreen() {
        if (currentMode != GetReadings.Type.MONTHLY) {
            // Paging starts from the date the service last returned, not from the previously
            // requested date.
            // getReadings keeps the date as desiredDate only when it is in the window.
            final Date date = GeneralUtil.prevDate(currentMode, currentSelectedDate);
            // Dates outside the isValidDate window end paging without any message.
            if (isValidDate(date)) {
                getReadings(date, currentMode);
            }
        }
    }

    /* (non-Javadoc)
     * @see nz.co.sydedex.mymeter.ui.fragments.CallbackGraphicalView.Gestureable#nextScreen()
     */
    @Override
    public final void nextScreen() {
        // Mirrors prevScreen: MONTHLY does not page, and a next date in the future fails
        // isValidDate, so paging stops at the current period.
        if (currentMode != GetReadings.Type.MONTHLY) {
            final Date date = GeneralUtil.nextDate(currentMode, currentSelectedDate);
            if (isValidDate(date)) {
                getReadings(date, currentMode);
            }
        }
    }

    /* (non-Javadoc)
     * @see nz.co.sydedex.mymeter.ui.fragments.CallbackGraphicalView.Gestureable#touched(org.achartengine.model.SeriesSelection)
     */
    @Override
    public final void touched(SeriesSelection selection) {
        // Hourly is the deepest view, so taps there, and taps that select no point, are ignored.
        if (currentMode != GetReadings.Type.HOURLY && selection != null) {
            int dateTouched = selection.getPointIndex();

            // if the point value is not registered as valid, then dont support "zooming in" to that point
            boolean validEstimatedPoint = ((CustomXYSeries) dataSet.getSeriesAt(selection.getSeriesIndex())).getValidPoints().get(dateTouched);

            if (validEstimatedPoint) {
                // X values equal indices in getUsage, so the X value serves as the reading index.
                int index = (int) selection.getXValue();

                if (currentDisplayedReadings != null && currentDisplayedReadings.getUsage().size() <= index) {
                    // the index touched can surpass the total number of readings displayed
                    Log.e(UsageChartPage.class.getSimpleName(), new StringBuilder("Index is ").append(index).append(" and readings length is ").append(currentDisplayedReadings == null ? 0 : currentDisplayedReadings.getUsage().size()).toString());
                    return;
                }

                if (currentDisplayedReadings != null) {
                    // The drill-down request uses the touched reading's own period and goes one
                    // mode deeper: MONTHLY to DAILY, DAILY to HOURLY.
                    Date dt = currentDisplayedReadings.getUsage().get(index).getPeriodAsDate(currentDisplayedReadings.getReadingDate());

                    final int days = 396;
                    Calendar c = Calendar.getInstance();

                    c.add(Calendar.DAY_OF_YEAR, -days);

                    // Readings outside the isValidDate window are not drilled into.
                    if (isValidDate(dt)) {
                        // MONTHLY stays the choice when currentMode is null.
                        desiredMode = GetReadings.Type.MONTHLY;
                        if (currentMode != null) {
                            switch (currentMode) {
                                case MONTHLY:
                                    desiredMode = GetReadings.Type.DAILY;
                                    break;
                                case DAILY:
                                    desiredMode = GetReadings.Type.HOURLY;
                                    break;
                                case HOURLY:
                                    desiredMode = GetReadings.Type.MONTHLY;
                                    break;
                            }
                        }

                        getReadings(dt, desiredMode);
                    }
                }
            }
        }
    }

    /**
     * Accepts dates strictly before now and strictly after the day before the first of the current
     * month one year back, at the current time of day. On 15 March of year Y at 10:00, the lower
     * bound is the last day of February in year Y minus one at 10:00.
     */
    private static boolean isValidDate(Date date) {
        Calendar lastYear = Calendar.getInstance();
        lastYear.set(lastYear.get(Calendar.YEAR) - 1, lastYear.get(Calendar.MONTH), 1);
        lastYear.add(Calendar.DAY_OF_YEAR, -1);
        return date.before(new Date()) && date.after(lastYear.getTime());
    }

    /**
     * Builds the hourly X axis label, appending the AM/PM marker at hours 0 and 12.
     */
    private static String buildHourlyLabel(Date d, SimpleDateFormat dfHour, SimpleDateFormat dfT) {
        // Pattern H gives hours 0 to 23, so only midnight and noon get the AM/PM marker: 0 becomes
        // 0 with the marker on a second line, while 13 stays 13.
        String[] ampmPoints = new String[]{"0", "12"};
        StringBuilder midPointValue = new StringBuilder(dfHour.format(d));
        for (String ampmpoint : ampmPoints) {
            if (ampmpoint.equals(midPointValue.toString())) {
                midPointValue.append("\n");
                midPointValue.append(dfT.format(d));
                break;
            }
        }
        return midPointValue.toString();
    }

    /**
     * Builds the monthly X axis label, appending the year for January and for the first point.
     */
    private static String buildMonthlyLabel(Date d, double valueCount, SimpleDateFormat df, Calendar c) {
        String midPointValue = "";
        StringBuilder monthBuilder = new StringBuilder(df.format(d));
        midPointValue = monthBuilder.toString();
        // The year goes on a second line for January and for the first point, so the first label
        // and each change of year carry it; the JAN match depends on the default locale's short
        // month name.
        if ("JAN".equalsIgnoreCase(midPointValue) || valueCount == 0) {
            monthBuilder.append("\n");
            monthBuilder.append(c.get(GregorianCalendar.YEAR));
            midPointValue = monthBuilder.toString();
        }
        return midPointValue;
    }

    /**
     * Return the static name of the feature.
     */
    @Override
    public final String getName() {
        return "Usage chart";
    }

    @Override
    public final void onFragmentSelected() {
        // A failed last load is retried when the fragment is selected again, by reloading the
        // monthly view for today through consumerUpdated; the flag is cleared first, so each
        // selection retries at most once.
        if (lastAttemptedConnectionFailed) {
            // retry loading after a failed connection
            lastAttemptedConnectionFailed = false;
            Log.d(TAG, "onFragmentSelected connectionFailed=true");
            consumerUpdated();
        } else {
            Log.d(TAG, "onFragmentSelected connectionFailed=false");
        }
    }

}
