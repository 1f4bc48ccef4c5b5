/*
 * Shows the first WPS setup screen; its button checks the activity's Wi-Fi setup preconditions
 * and, only if they pass, moves to the WPS step layout.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrafen.philips.speakerset.R;

public class WifiSetupStep1_3_WPS_1_Fragment extends WifiSetupFragmentSkeleton {
	
	private Button mNextButton = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstep1_3_wps_1, container, false);
        // Looked up when the view is built; the click listener is added once the activity exists.
        mNextButton = (Button) view.findViewById(R.id.fragment_wifisetupstep1_3_wps_1_bn);

		return view;
	}

	@Override
	public void onActivityCreatedInside() {
        if(mNextButton != null) {
        	mNextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WifiSetupActivity parent = getParentActivity();
					// A failed check leaves the user on this screen with no further action taken
					// here.
					if(parent != null && parent.validateWiFiSetupPreconditions()) {
						getParentActivity().showStep2_1WPSLayout();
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
