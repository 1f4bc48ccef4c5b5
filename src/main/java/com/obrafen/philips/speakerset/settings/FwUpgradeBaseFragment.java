package com.obrafen.philips.speakerset.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.obrafen.philips.speakerset.MainActivity;

/**
 * A base class for the firmware upgrade screens shown in MainActivity.
 * Child classes implement onActivityCreatedInside, called after onActivityCreated.
 */
public abstract class FwUpgradeBaseFragment extends SherlockFragment {

	protected Context mContext = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag, onCreateOptionsMenu would never be called for these screens.
		setHasOptionsMenu(true);
	}

	/**
	 * get activity and cast it to MainActivity
	 * @return the MainActivity, or null if the fragment is not attached to one
	 */
	protected MainActivity getParentActivity() {
		Activity act = getActivity();
		if (act instanceof MainActivity)
			return (MainActivity) act;
		else
			return null;
	}

	/**
	 * Called from within this abstract class, after the execution of the onActivityCreated() method.
	 * Child fragments must implement this.
	 */
	public abstract void onActivityCreatedInside();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onActivityCreatedInside();
	}
}
