/*
 * Shows the first setup screen, hides the back button once the activity exists, and records its
 * start time; pressing Next posts a "speakerready" event with that time and always lets the step
 * advance.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.R;

public class WifiSetupStep1_1Fragment extends WifiSetupFragmentSkeleton {
	private String mStartTimestamp = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstep1_1, container, false);

		return view;
	}

	@Override
	public void onActivityCreatedInside() {
        // The back button is only hidden when a parent activity is available.
        if(getParentActivity() != null) {
		    getParentActivity().setBackButtonVisibility(View.INVISIBLE);
        }
		mStartTimestamp = String.valueOf(System.currentTimeMillis());
	}

	@Override
	public boolean onNextPressed() {
		Analytics.instance().postScreenEvent("setup", "speakerready", mStartTimestamp);

		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
