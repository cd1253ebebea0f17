/*
 * Shows the selected consumer's usage for the past, present and estimated month, in kWh and in
 * dollars. onResume and consumerUpdated request the summary from GetSummaryDataService, passing
 * this fragment as the listener. getAccountSummarySucceeded then fills both panels, and
 * getAccountSummaryFailed records the failure so that the next onFragmentSelected retries.
 * onCreateView wires the help links to the nested dialog fragments, the usage tables to the host's
 * chart, and two toggle buttons that cross-fade between the kWh and dollar panels. When all dollar
 * figures are zero, the toggles and dollar panel are hidden and only kWh is shown.
 */
package nz.co.sydedex.mymeter.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.beans.Summary;
import nz.co.sydedex.mymeter.service.SummaryData;
import nz.co.sydedex.mymeter.service.impl.GetSummaryDataService;
import nz.co.sydedex.mymeter.ui.pages.ConsumerPage;
import nz.co.sydedex.mymeter.ui.util.AddressSupport;
import nz.co.sydedex.mymeter.ui.util.ConsumerListener;
import nz.co.sydedex.mymeter.ui.util.GeneralUtil;
import nz.co.sydedex.mymeter.ui.util.SummaryDynamicText;

/**
 * 	SummaryPage shows the usage summary both in kWh and in dollars.
 */
public class SummaryPage extends BaseFragment implements SummaryData.GetAccountSummaryListener, ConsumerListener {
	/**
	 * Only one of the two panels is visible at a time; the toggle handlers and the all-zero dollar
	 * case switch between them.
	 */
	private View dollarView;
	private View kwhView;
	/**
	 * The button for the visible panel is disabled and the other enabled, so only a switch to the
	 * hidden panel can be pressed.
	 */
	private Button switchToDollarView;
	private Button switchToKwHView;
	private TextView label_presentKilowatt;
	private TextView label_presentDollar;
	/**
	 * Both whyZero links take the place of their panel's present-month label when that month's
	 * value is zero.
	 */
	private TextView whyZeroDollar;
	private TextView whyZero;
	private TextView disclaimerDollarButton;
	private TextView disclaimerButton;
	private TextView whatiskwhButton;
	/**
	 * Set by a failed request, cleared by a successful one and by onFragmentSelected just before
	 * it retries.
	 */
	private boolean lastAttemptedConnectionFailed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here; the fragment manager adds the returned view to the container itself.
		View rootView = inflater.inflate(R.layout.summary, container, false);
		disclaimerDollarButton = (TextView) rootView.findViewById(R.id.disclaimerDollarButton);
		disclaimerDollarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog receives the string resource id, and that string's text doubles as
				// the fragment tag.
				DialogFragment newFragment = new DisclaimerDialog(R.string.disclaimer_dollar);
				newFragment.show(getFragmentManager(), getResources().getString(R.string.disclaimer_dollar));
				MyMeter.trackEvent(getActivity(), "Summary", "Disclaimer Dollar shown");
			}
		});
		disclaimerButton = (TextView) rootView.findViewById(R.id.disclaimerButton);
		disclaimerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DisclaimerDialog(R.string.disclaimer);
				newFragment.show(getFragmentManager(), getResources().getString(R.string.disclaimer));
				MyMeter.trackEvent(getActivity(), "Summary", "Disclaimer shown");
			}
		});
		whyZero = (TextView) rootView.findViewById(R.id.whyZero);
		whyZero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new WhyZeroDialog();
				newFragment.show(getFragmentManager(), getResources().getString(R.string.whyZeroDialogCopy));
				MyMeter.trackEvent(getActivity(), "Summary", "WhyZero shown");
			}
		});
		whyZeroDollar = (TextView) rootView.findViewById(R.id.whyZeroDollar);
		whyZeroDollar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same dialog as the kWh panel's link; only the tracked event is shared too.
				DialogFragment newFragment = new WhyZeroDialog();
				newFragment.show(getFragmentManager(), getResources().getString(R.string.whyZeroDialogCopy));
				MyMeter.trackEvent(getActivity(), "Summary", "WhyZero shown");
			}
		});

		label_presentKilowatt = (TextView) rootView.findViewById(R.id.label_presentKilowatt);
		label_presentDollar = (TextView) rootView.findViewById(R.id.label_presentDollar);

		// Set onclick for whatsakwhbutton
		whatiskwhButton = (TextView) rootView.findViewById(R.id.whatsakwhbutton);
		whatiskwhButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new WhatIsKWHDialog();
				newFragment.show(getFragmentManager(), getResources().getString(R.string.whatisakilowatt));
				MyMeter.trackEvent(getActivity(), "Summary", "WhatIsAKwH shown");
			}
		});

		// Set onclick for presentUsageTable
		rootView.findViewById(R.id.presentUsageTable).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing unless the host is a ConsumerPage; the present table passes false
				// and the past table true.
				if (getActivity() instanceof ConsumerPage) {
					((ConsumerPage) getActivity()).switchToChart(false);
				}
			}
		});

		// Set onclick for pastUsageTable
		rootView.findViewById(R.id.pastUsageTable).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof ConsumerPage) {
					((ConsumerPage) getActivity()).switchToChart(true);
				}
			}
		});

		switchToDollarView = (Button) rootView.findViewById(R.id.switch_to_dollar);
		switchToKwHView = (Button) rootView.findViewById(R.id.switch_to_kwh);
		// The kWh panel is treated as the starting panel, so its own button starts disabled.
		switchToKwHView.setEnabled(false);

		kwhView = rootView.findViewById(R.id.kwhview);
		dollarView = rootView.findViewById(R.id.dollarview);

		switchToDollarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Currently kwh view visible
				// switch to dollar view
				final View viewToAppear = dollarView;
				final View viewToDisappear = kwhView;

				// Setup animations
				Animation out = new AlphaAnimation(1.0f, 0.0f);
				// Each fade lasts 200 ms and they run one after the other, so a switch takes about
				// 400 ms.
				out.setDuration(200);
				final Animation in = new AlphaAnimation(0.0f, 1.0f);
				in.setDuration(200);

				out.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation a) {
						// Hide it as the fade out starts
						viewToDisappear.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationEnd(Animation a) {
						// Start the fade in once the fade out is complete
						viewToAppear.startAnimation(in);
					}

					@Override
					public void onAnimationRepeat(Animation a) {
						// Don't care about repeats
					}
				});

				in.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation a) {
						// Show it once it hits the start
						viewToAppear.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation a) {
						// Don't care about end events
					}

					@Override
					public void onAnimationRepeat(Animation a) {
						// Don't care about repeats
					}
				});
				viewToDisappear.startAnimation(out);

				// These four calls run at once, not after the fades, so the buttons change state
				// as soon as the switch begins.
				switchToDollarView.setEnabled(false);
				switchToKwHView.setEnabled(true);

				switchToDollarView.setSelected(true);
				switchToKwHView.setSelected(false);
			}
		});

		// Mirror of the dollar handler, with the panels and button states swapped.
		switchToKwHView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Currently dollar view visible
				// switch to KwH view
				final View viewToAppear = kwhView;
				final View viewToDisappear = dollarView;

				// Setup animations
				Animation out = new AlphaAnimation(1.0f, 0.0f);
				out.setDuration(200);
				final Animation in = new AlphaAnimation(0.0f, 1.0f);
				in.setDuration(200);

				out.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation a) {
						// Hide it as the fade out starts
						viewToDisappear.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationEnd(Animation a) {
						// Start the fade in once the fade out is complete
						viewToAppear.startAnimation(in);
					}

					@Override
					public void onAnimationRepeat(Animation a) {
						// Don't care about repeats
					}
				});

				in.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation a) {
						// Show it once it hits the start
						viewToAppear.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation a) {
						// Don't care about end events
					}

					@Override
					public void onAnimationRepeat(Animation a) {
						// Don't care about repeats
					}
				});
				viewToDisappear.startAnimation(out);

				switchToDollarView.setEnabled(true);
				switchToKwHView.setEnabled(false);

				switchToDollarView.setSelected(false);
				switchToKwHView.setSelected(true);
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// getAccount throws until BaseFragment.onResume has set the application, so super.onResume
		// must run first.
		if (getAccount() != null) {
			consumerUpdated();
		}
	}

	@Override
	public final String getName() {
		return "Summary";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public final void onFragmentSelected() {
		// A retry only happens when the last request failed; otherwise selecting the page reuses
		// what is shown.
		if (lastAttemptedConnectionFailed == true) {
			// reset failed status...
			lastAttemptedConnectionFailed = false;

			Log.d("mymeter-SummaryPage", "onFragmentSelected connectionFailed=true");
			consumerUpdated();
		} else {
			Log.d("mymeter-SummaryPage", "onFragmentSelected connectionFailed=false");
		}
	}

	@Override
	public final void getAccountSummarySucceeded(final Summary summary) {
		lastAttemptedConnectionFailed = false;

		// The int casts drop any fraction, so 12.9 kWh shows as 12.
		int currentUsage = (int) summary.getCurrentMonthsTotalUsage();
		int lastUsage = (int) summary.getLastMonthsTotalUsage();
		int estimatedUsage = (int) summary.getCurrentMonthEstimatedUsageTotal();

		// used for choosing the colour of the estimate
		final boolean currentMonthsEstimateGreaterThanLastMonth = estimatedUsage > lastUsage;

		String dateText;

		// Grab the date from server. Could be null
		String dateString = summary.getCurrentMonthsDate();
		// Without a server date the label falls back to the first day of the current month.
		if (dateString != null) {
			Date d = GeneralUtil.getDateFromUSDateString(dateString);
			dateText = GeneralUtil.NZDateFormatBasic.format(d);
		} else {
			Calendar c = Calendar.getInstance();
			// Only year, month and day are set, so the time of day stays as it was; the basic
			// format shown is assumed to show the date alone.
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
			Date d = c.getTime();
			dateText = GeneralUtil.NZDateFormatBasic.format(d);
		}

		// Same as above, but for dollar values
		int currentDollars = (int) summary.getCurrentMonthsTotalDollars();
		int lastDollars = (int) summary.getLastMonthsTotalDollars();
		int estimatedDollars = (int) summary.getCurrentMonthEstimatedDollarsTotal();

		// Check if all three dollar values are zero, if so, only show the kwh info
		if ((currentDollars + lastDollars + estimatedDollars) == 0) {
			// Hides both toggles so the user cannot reach the empty dollar panel, and forces the
			// kWh panel visible even if dollars were showing before.
			switchToDollarView.setVisibility(View.GONE);
			switchToKwHView.setVisibility(View.GONE);
			dollarView.setVisibility(View.GONE);
			kwhView.setVisibility(View.VISIBLE);
			
			// Resets the button states to kWh-selected so they match the visible panel if later
			// data brings dollars back.
			switchToDollarView.setEnabled(true);
			switchToKwHView.setEnabled(false);
			
			switchToDollarView.setSelected(false);
			switchToKwHView.setSelected(true);

		} else {
			// Set the dollar values
			SummaryDynamicText currentMonthDollar = (SummaryDynamicText) getView().findViewById(R.id.presentMonthDollar);
			SummaryDynamicText lastMonthDollar = (SummaryDynamicText) getView().findViewById(R.id.pastMonthDollar);
			SummaryDynamicText estimatedMonthDollar = (SummaryDynamicText) getView().findViewById(R.id.futureMonthDollar);
			TextView dateDollar = (TextView) getView().findViewById(R.id.label_usagePresentMonthDollar);

			// Set the text
			currentMonthDollar.setText("$" + currentDollars);
			lastMonthDollar.setText("$" + lastDollars);
			estimatedMonthDollar.setText("$" + estimatedDollars);
			dateDollar.setText(dateText + "");

			switchToDollarView.setVisibility(View.VISIBLE);
			switchToKwHView.setVisibility(View.VISIBLE);
			// Marks the kWh button selected only when the kWh panel is the one currently showing.
			switchToKwHView.setSelected(kwhView.getVisibility() == View.VISIBLE);

			if (currentDollars == 0) {
				whyZeroDollar.setVisibility(View.VISIBLE);
				// INVISIBLE keeps the label's space in the layout, so the link takes its place
				// without shifting the boxes.
				label_presentDollar.setVisibility(View.INVISIBLE);
			} else {
				whyZeroDollar.setVisibility(View.INVISIBLE);
				label_presentDollar.setVisibility(View.VISIBLE);
			}

		}

		SummaryDynamicText currentMonthKilowatt = (SummaryDynamicText) getView().findViewById(R.id.presentMonthKilowatt);
		SummaryDynamicText lastMonthKilowatt = (SummaryDynamicText) getView().findViewById(R.id.pastMonthKilowatt);
		SummaryDynamicText estimatedMonthKilowatt = (SummaryDynamicText) getView().findViewById(R.id.futureMonthKilowatt);
		TextView dateKilowatt = (TextView) getView().findViewById(R.id.label_usagePresentMonth);

		// Set the color of the estimate correctly
		if (currentMonthsEstimateGreaterThanLastMonth) {
			// One colour when the estimate is above last month's usage, the other when equal or
			// below.
			estimatedMonthKilowatt.setTextColor(Color.parseColor("#b40048"));
		} else {
			estimatedMonthKilowatt.setTextColor(Color.parseColor("#04A24F"));
		}

		if (currentUsage == 0) {
			whyZero.setVisibility(View.VISIBLE);
			label_presentKilowatt.setVisibility(View.INVISIBLE);
		} else {
			whyZero.setVisibility(View.INVISIBLE);
			label_presentKilowatt.setVisibility(View.VISIBLE);
		}

		currentMonthKilowatt.setText(Integer.toString(currentUsage));
		lastMonthKilowatt.setText(Integer.toString(lastUsage));
		estimatedMonthKilowatt.setText(Integer.toString(estimatedUsage));
		dateKilowatt.setText(dateText);

		// Make sure the usage boxes are shown once data has arrived
		if (getView().findViewById(R.id.usageBoxesHolder).getVisibility() == View.INVISIBLE) {
			getView().findViewById(R.id.usageBoxesHolder).setVisibility(View.VISIBLE);
		}

		// Pairs with the dialog shown in consumerUpdated; the failure path below also hides it.
		hideProgressDialog();
	}

	@Override
	public final void getAccountSummaryFailed() {
		// Read by onFragmentSelected, which retries the request when the page is next selected.
		lastAttemptedConnectionFailed = true;

		hideProgressDialog();
	}

	/**
	 * Ask the web service what the selected consumer's summary info is.
	 */
	@Override
	public final void consumerUpdated() {
		// The dialog is shown only when the page is visible to the user, so pages loaded off
		// screen fetch without a dialog.
		if (this.getUserVisibleHint()) {
			showProgressDialog(R.string.retrieving_data);
		}

		// Throws if onResume has not yet run.
		Account acc = this.getAccount();

		// Set header with new address
		TextView address = (TextView) this.getView().findViewById(R.id.address);
		// The address header updates at once, before the summary arrives.
		address.setText(AddressSupport.getInstance().buildAddressText(acc));

		// Retrieve results
		// The result comes back through getAccountSummarySucceeded or getAccountSummaryFailed on
		// this fragment.
		GetSummaryDataService.getAccountSummary(getSherlockActivity(), this, acc.getSelectedConsumer());
	}

	/**
	 * Not cancelable, so only the OK button closes it.
	 */
	public static final class WhyZeroDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(), R.style.Theme_Sherlock_Light_Dialog))
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.whyZeroDialogHeader)
					.setMessage(Html.fromHtml(getString(R.string.whyZeroDialogCopy))).setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create();
			return dialog;
		}
	}

	public static final class WhatIsKWHDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(), R.style.Theme_Sherlock_Light_Dialog))
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.whatisakilowattnounderline)
					.setMessage(Html.fromHtml(getString(R.string.whatisakilowattcopy))).setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create();
			return dialog;
		}
	}

	public static final class DisclaimerDialog extends DialogFragment {

		/**
		 * The fragment manager recreates dialog fragments through this public no-argument
		 * constructor, which is why the message travels in the arguments.
		 */
		public DisclaimerDialog() {
		}

		/**
		 * message is a string resource id; the caller also uses its text as the fragment tag. It is
		 * kept in the arguments, which the fragment manager restores with the dialog.
		 */
		DisclaimerDialog(int message) {
			final Bundle arguments = new Bundle();
			arguments.putInt("message", message);
			setArguments(arguments);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(), R.style.Theme_Sherlock_Light_Dialog))
					.setIcon(android.R.drawable.ic_dialog_info).setTitle("Disclaimer").setMessage(Html.fromHtml(getString(getArguments().getInt("message")))).setCancelable(false)
					.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create();
			return dialog;
		}
	}
}
