/*
 * Shows the standard setup instructions; its button checks the activity's Wi-Fi setup
 * preconditions and, if they pass, moves to the step that connects to the speaker.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrafen.philips.speakerset.R;

public class WifiSetupStep1_3_Standard_Fragment extends WifiSetupFragmentSkeleton {
    private Button mNextButton = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstep1_3_standard, container, false);
        // The button is found in onCreateView, but its listener is only attached in
        // onActivityCreatedInside; if the layout lacks the id, no listener is set.
        mNextButton = (Button) view.findViewById(R.id.fragment_wifisetupstep1_3a_bn);

		return view;
	}

	@Override
	public void onActivityCreatedInside() { 
        if(mNextButton != null) {
        	mNextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WifiSetupActivity parent = getParentActivity();
					// If the preconditions fail, nothing happens here; any feedback is left to
					// validateWiFiSetupPreconditions.
					if(parent != null && parent.validateWiFiSetupPreconditions()) {
						getParentActivity().showStep(SetupStep.STEP_2_1_2_CONNECTING_TO_SPEAKER);
					}
				}
			});
        }
	}

	@Override
	public boolean onNextPressed() {
		return true;
	}
}
