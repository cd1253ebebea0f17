/*
 * Holds what every page fragment shares: analytics tracking, a forced portrait orientation, a
 * single progress dialog and access to the logged-in account. onResume sets the application
 * reference that getAccount and getUuid need and marks the fragment running; onPause clears that
 * flag. The progress dialog is dismissed on pause, resume, destroy and before each orientation
 * change, so no screen state leaves one showing. Subclasses supply getName and may override
 * onFragmentSelected.
 */
package nz.co.sydedex.mymeter.ui.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.ui.util.CustomFontifier;
import nz.co.sydedex.mymeter.ui.util.NetworkProgressDialog;

/**
 * Support for ensuring our particular look and feel for all Fragments. Mainly the ability to
 * enforce that every Fragment uses the custom fonts.
 */
public abstract class BaseFragment extends SherlockFragment implements DialogInterface.OnCancelListener {

	/**
	 * Set only in onResume, so a non-null value means onResume has run at least once; it is never
	 * cleared afterwards.
	 */
	private MyMeter myMeter;
	/**
	 * Holds the last dialog shown; dismissing does not null it, so later dismiss calls reach the
	 * same dialog again.
	 */
	private ProgressDialog progressDialog;
	private boolean running = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * When we switch to this tab do an analytics record.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// A pager can mark a page visible before the page is attached to its activity.
		if (isVisibleToUser && getActivity() != null) {
			MyMeter.track(this);
			// Tracking runs on every visible hint, so paging back and forth records each visit.
			setOrientation();
		}
	}

	/**
	 * Acts only when the activity exists and is not already portrait, so repeat calls do nothing.
	 * The dialog is hidden first because a rotation can recreate the activity.
	 */
	public void setOrientation() {
		if (getSherlockActivity() != null && getSherlockActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			hideProgressDialog();
			getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Throws until onResume has set myMeter.
	 */
	protected final Account getAccount() {
		if (myMeter == null) {
			throw new IllegalStateException("Calling getAccount before attaching fragment to an Activity");
		}

		return myMeter.getAccount();
	}
	
	/**
	 * The guard uses myMeter, so this too fails before the first onResume.
	 */
	protected final String getUuid() {
		if (myMeter == null) {
			throw new IllegalStateException("Calling getUuid before attaching fragment to an Activity");
		}

		return ((MyMeter) getActivity().getApplication()).getLoggedInUuid();
	}

	@Override
	public void onPause() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		running = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Clears a dialog left over from before the pause.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		myMeter = (MyMeter) getActivity().getApplication();
		MyMeter.initBugSense(getActivity());
		running = true;
		// Runs after super.onResume, when getView returns the created view.
		CustomFontifier.applyCustomFonts(getSherlockActivity(), getView());
	}

	public abstract String getName();

	/**
	 * Hook for a page becoming selected; does nothing unless overridden.
	 */
	public void onFragmentSelected() {
		// no-op
	}

	public final void showProgressDialog(int messageResId) {
		// This fragment is passed as the cancel listener, so cancelling the dialog reaches
		// onCancel.
		progressDialog = NetworkProgressDialog.show(getSherlockActivity(), null, getResources().getString(messageResId), true, this);
	}

	public final void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public final boolean isRunning() {
		// True only between onResume and the next onPause.
		return running;
	}

}
