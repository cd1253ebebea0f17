package nz.co.sydedex.mymeter.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.Consumer;
import nz.co.sydedex.mymeter.service.Alerts;
import nz.co.sydedex.mymeter.service.SummaryData;
import nz.co.sydedex.mymeter.service.impl.AlertDataService;
import nz.co.sydedex.mymeter.service.impl.GetSummaryDataService;
import nz.co.sydedex.mymeter.ui.util.ErrorDialog;
import nz.co.sydedex.mymeter.ui.util.GeneralUtil;

/**
 * Sets the selected consumer's alert threshold in kWh and the usage markers, each a percentage of
 * that threshold, then enables alerts with them.
 */
public final class UsageAlertSetupPage extends BaseFragment implements SummaryData.GetEstimatedThresholdListener, Alerts.EnableAlertsListener {

	private EditText thresholdText;
	private UsageAlertSlider[] sliders;
	/**
	 * The consumer's settings are filled in on the first resume only, so later resumes keep the
	 * user's changes.
	 */
	private boolean filled = false;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.usage_alerts_setup, container, false);

		thresholdText = (EditText) v.findViewById(R.id.alertsThreshold);
		sliders = new UsageAlertSlider[] {
				(UsageAlertSlider) v.findViewById(R.id.alertsSlider1),
				(UsageAlertSlider) v.findViewById(R.id.alertsSlider2),
				(UsageAlertSlider) v.findViewById(R.id.alertsSlider3)};

		// Each slider can show the next one and remove itself, except the first, which stays.
		for (int i = 0; i < sliders.length; i++) {
			if (i + 1 < sliders.length) {
				sliders[i].setNextSlider(sliders[i + 1]);
			}
			if (i > 0) {
				sliders[i].allowRemoveSlider(sliders[i - 1]);
			}
		}

		thresholdText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (GeneralUtil.isInteger(s.toString())) {
					for (UsageAlertSlider slider : sliders) {
						slider.setThreshold(Integer.parseInt(s.toString()));
					}
				}
			}
		});

		v.findViewById(R.id.alertsSaveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});

		return v;
	}

	@Override
	public final void onResume() {
		super.onResume();

		if (!filled && getAccount() != null) {
			filled = true;
			final Consumer consumer = getAccount().getSelectedConsumer();

			// A consumer without a threshold gets the server's estimate of this month's usage.
			if (consumer.getAlertsThreshold() != null) {
				thresholdText.setText(consumer.getAlertsThreshold().toString());
			} else {
				GetSummaryDataService.getEstimatedThreshold(getSherlockActivity(), this, consumer);
			}

			// The first slider always shows; the others show only for the markers the consumer has.
			final List<Integer> markers = consumer.getAlertsUsageMarkers();
			for (int i = 0; i < sliders.length; i++) {
				if (markers != null && i < markers.size()) {
					sliders[i].setVisibility(View.VISIBLE);
					sliders[i].setSelectedValue(markers.get(i));
				} else if (i > 0) {
					sliders[i].setVisibility(View.GONE);
				}
			}
			sliders[sliders.length - 1].updateAddRemoveButtons();
		}
	}

	private void save() {
		final String threshold = thresholdText.getText().toString();
		if (!GeneralUtil.isInteger(threshold)) {
			thresholdText.setError("Enter the threshold in whole kWh");
			return;
		}

		// The visible sliders' percentages, joined by commas, e.g. "50,75".
		final StringBuilder markers = new StringBuilder();
		for (UsageAlertSlider slider : sliders) {
			if (slider.getVisibility() == View.VISIBLE) {
				markers.append(markers.length() == 0 ? "" : ",").append(slider.getSelectedValue());
			}
		}

		showProgressDialog(R.string.processing);
		new AlertDataService().enableAlerts(getSherlockActivity(), this, getAccount().getSelectedConsumer(), getUuid(),
				Integer.parseInt(threshold), markers.toString());
	}

	@Override
	public final void getEstimatedThresholdSucceeded(final double projectedUsageTotal) {
		thresholdText.setText(Long.toString(Math.round(projectedUsageTotal)));
	}

	@Override
	public final void getEstimatedThresholdFailed() {
		// The threshold stays empty for the user to fill in.
	}

	@Override
	public final void enableAlertsSucceeded() {
		hideProgressDialog();
		// Back to the subscribe page this page was opened from.
		getFragmentManager().popBackStack();
	}

	@Override
	public final void enableAlertsFailed() {
		hideProgressDialog();
		new ErrorDialog(getActivity(), ErrorDialog.Type.SERVICE_CALL);
	}

	@Override
	public final String getName() {
		return "Alert settings";
	}
}
