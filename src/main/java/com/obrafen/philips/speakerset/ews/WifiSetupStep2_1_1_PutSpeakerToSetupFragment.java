/*
 * Asks the user to put the speaker into setup mode; Next only advances when the activity's Wi-Fi
 * setup preconditions pass, and in that case it also posts an analytics event with the screen's
 * start time.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.R;

public class WifiSetupStep2_1_1_PutSpeakerToSetupFragment extends WifiSetupFragmentSkeleton {
	
	private String mStartTimestamp = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetup_put_speaker_to_setup, container, false);

		return view;
	}

	@Override
	public void onActivityCreatedInside() {
		mStartTimestamp = String.valueOf(System.currentTimeMillis());
	}

	@Override
	public boolean onNextPressed() { 
		// Stays false if there is no parent activity or the check fails.
		boolean result = false;

		WifiSetupActivity parent = getParentActivity();
		if(parent != null) {
			try {
				if(parent.validateWiFiSetupPreconditions()) {
					result = true;

					Analytics.instance().postScreenEvent("setup", "putspeakerintosetupmode", mStartTimestamp);
				}
			} finally {
				// The finally block re-enables Next whether the check passes, fails or throws.
				parent.setNextButtonState(true);
			}
		}
		
		return result;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
