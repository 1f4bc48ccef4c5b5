package com.obrafen.philips.speakerset.ews;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obrafen.philips.speakerset.R;

/**
 * A base class for all SetupFlow fragments. 
 * Child classes should implement the specific logic of the SetupFlow step.
 */
public abstract class WifiSetupFragmentSkeleton extends SherlockFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag, onCreateOptionsMenu would never be called for setup fragments.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first makes the setup menu replace existing items instead of being added to
		// them.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * get activity and cast it to WifiSetupActivity
	 * @return the WifiSetupActivity, or null if the fragment is not attached to one
	 */
	protected WifiSetupActivity getParentActivity() {
		// Returns null when the fragment is detached or hosted by another activity, so every
		// caller must check for null.
		Activity act = getActivity();
		if(act == null)
			return null;
		
		if(act instanceof WifiSetupActivity)
			return (WifiSetupActivity)act;
		else
			return null;
	}
	
	protected void showHelp(){
		if(getParentActivity() != null){
			getParentActivity().showHelpLayout();
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();

		WifiSetupActivity activity = getParentActivity();
		if(activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.setup);
			}
		}

		// Set again on resume so the setup menu is rebuilt when this fragment returns to the
		// foreground.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Called from within this abstract class, after the execution of the onActivityCreated() method.
	 * Child fragments must implement this.
	 */
	public abstract void onActivityCreatedInside();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// These defaults are reset for every step: both buttons visible and enabled, Next with its
		// standard title. They are set before onActivityCreatedInside, so subclasses can override
		// them.
		if(getParentActivity() != null) {
			getParentActivity().setStepButtonsVisibility(true);
			getParentActivity().setBackButtonVisibility(View.VISIBLE);
			getParentActivity().setBackButtonState(true);
			getParentActivity().setNextButtonState(true);
			getParentActivity().setNextButtonTitle(R.string.btn_next);
		}
		
		// Called even when there is no parent activity, so subclasses see every creation.
		onActivityCreatedInside();
	}
	
	/**
	 * Called when the user presses the Next button. Child fragments must implement this.
	 * @return true if can go to next step, false if not.
	 */
	public abstract boolean onNextPressed();

	/**
	 * Declared abstract again so every step must supply its own layout.
	 */
	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
