/*
 * Provides one row of a chain of alert threshold sliders. Each row has a SeekBar stepped in 5%
 * increments, a label for the chosen percentage and a kWh maximum label. Rows are linked both ways
 * through setNextSlider and allowRemoveSlider. The add button shows the next row, the remove
 * button hides the current one, and each visibility change recalculates which add and remove
 * buttons are shown by walking from a row back to the first row.
 */
package nz.co.sydedex.mymeter.ui.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import nz.co.sydedex.mymeter.R;

/**
 *
 * A class to control one alert slider.
 *
 */
public class UsageAlertSlider extends LinearLayout {
	
	private ImageView addSlider;
	private ImageView removeSlider;
	
	private TextView maxValue;
	private TextView selectedValue;
	private SeekBar seeker;
	private int threshold;
	private UsageAlertSlider nextSlider;
	private UsageAlertSlider prevSlider;

	public UsageAlertSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll = inflater.inflate(R.layout.usage_seeker, this);
		
		seeker  = (SeekBar) ll.findViewById(R.id.alertUsageLevel);
		maxValue = (TextView) ll.findViewById(R.id.usageSeekerMax);
		selectedValue = (TextView) ll.findViewById(R.id.usageSeekerSelected);
		addSlider =  (ImageView) ll.findViewById(R.id.usageSeekerAddButton);
		removeSlider =  (ImageView) ll.findViewById(R.id.usageSeekerRemoveButton);
		 
		// Progress is a percentage from 0 to 100 and is not converted to kWh here.
		seeker.setMax(100);
		
		seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// progress/5 is integer division, so Math.round has no effect and the value snaps
				// down. For example, 43 becomes 8 and then 40. setProgress(40) can call back here
				// with 40, which maps to itself, so the calls stop.
				int goodProgress = (Math.round(progress/5) * 5);
				seekBar.setProgress(goodProgress);
				updateSelectedText();
			}
		});
	}
	
	public final void setSelectedValue(int value) {
		// Values set through code also go through the listener above, so 37 is stored as 35.
		seeker.setProgress(value);
		updateSelectedText();
	}
	
	public final int getSelectedValue() {
		return seeker.getProgress();
	}
	
	/**
	 * The add button does nothing until this is called, because the click listener is attached
	 * here.
	 */
	public final void setNextSlider(UsageAlertSlider nextAlert) {
		this.nextSlider = nextAlert;
		  
		addSlider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextSlider.setVisibility(View.VISIBLE);
				updateAddRemoveButtons();
			}
		});
	}
	
	/**
	 * Only rows given a previous row get a remove listener, so the first row cannot be hidden
	 * through its button.
	 */
	public final void allowRemoveSlider(UsageAlertSlider previousSlider) {
		this.prevSlider = previousSlider;
		
		removeSlider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UsageAlertSlider.this.setVisibility(View.GONE);
				updateAddRemoveButtons();
			}
		});
	}
	
	/**
	 * For example, with a chain A-B-C where A and B are visible and C is hidden, a call on B shows
	 * B's add and remove buttons. It then moves to A, hides A's add button and stops because A has
	 * no previous row. The first row's remove button is never changed.
	 */
	public final void updateAddRemoveButtons() {
		UsageAlertSlider tmpSlider = this;
		
		while (tmpSlider != null) {
			if (tmpSlider.nextSlider != null) {
				if (tmpSlider.nextSlider.getVisibility() == View.VISIBLE) {
					tmpSlider.addSlider.setVisibility(View.GONE);
				} else {
					tmpSlider.addSlider.setVisibility(View.VISIBLE);
				}
			}
			
			if (tmpSlider.prevSlider != null) {
				if (tmpSlider.prevSlider.getVisibility() == View.VISIBLE) {
					if (tmpSlider.nextSlider != null && tmpSlider.nextSlider.getVisibility() == View.VISIBLE) {
						tmpSlider.removeSlider.setVisibility(View.GONE);
					} else {
						tmpSlider.removeSlider.setVisibility(View.VISIBLE);
					}
				} 
			} else {
				return;
			}
			
			tmpSlider = tmpSlider.prevSlider;
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Showing or hiding a row refreshes its own buttons and those of every earlier row.
		this.updateAddRemoveButtons();
	}
	
	public final void setThreshold(int threshold) {
		this.threshold = threshold;
		// threshold is only shown in this label; the selected value stays a percentage of it.
		maxValue.setText(threshold + "kWh");
		updateSelectedText();
	}
	
	private void updateSelectedText() {
		selectedValue.setText("Notification at " + seeker.getProgress() + "%");
	}
}
