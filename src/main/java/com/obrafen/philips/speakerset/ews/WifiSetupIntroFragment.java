/*
 * First screen of the setup flow: its own button moves to the get-speaker-ready step through the
 * parent activity, while onNextPressed always reports that moving on is allowed.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrafen.philips.speakerset.R;

public class WifiSetupIntroFragment extends WifiSetupFragmentSkeleton {
	private Button mNextButton = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View aView = inflater.inflate(R.layout.fragment_wifisetupintro, container, false);

		mNextButton = (Button) aView.findViewById(R.id.fragment_wifisetupintro_bn);
		
		return aView; 
	}
	
	@Override
	public void onActivityCreatedInside() {
		if (mNextButton != null) {
			mNextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					showStep1_1();
				}
			});
		}
		
	}
	
	/**
	 * Does nothing when the fragment is not attached to a WifiSetupActivity, for example after it
	 * has been detached.
	 */
	private void showStep1_1() {
		if(getParentActivity() != null)
			getParentActivity().showStep(SetupStep.STEP_1_1_GET_SPEAKER_READY);
	}
	
	@Override
	public boolean onNextPressed() {
		return true;
	}
}
