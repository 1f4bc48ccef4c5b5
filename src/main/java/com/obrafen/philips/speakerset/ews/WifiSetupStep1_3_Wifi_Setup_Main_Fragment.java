/*
 * Offers the choice between standard and WPS setup; each of the two buttons sends the activity to
 * the first layout of its route. The buttons are found when the view is inflated and get their
 * listeners once the activity exists.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrafen.philips.speakerset.R;

public class WifiSetupStep1_3_Wifi_Setup_Main_Fragment extends WifiSetupFragmentSkeleton {
	
    private Button mStandardButton = null;
    private Button mWPSButton = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstep1_3_wifi_setup, container, false);

        mStandardButton = (Button) view.findViewById(R.id.fragment_wifisetupstep1_2_standard_bn);
        mWPSButton = (Button) view.findViewById(R.id.fragment_wifisetupstep1_2_wps_bn);

		return view;
	}

	@Override
	public void onActivityCreatedInside() {
        // A button missing from the layout simply gets no listener.
        if(mStandardButton != null) {
        	mStandardButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(getParentActivity() != null) {
						// Standard route: goes on to the standard instructions layout.
						getParentActivity().showStep1_3ALayout();
					}
				}
			});
        }

        if(mWPSButton != null) {
        	mWPSButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(getParentActivity() != null) {
						// WPS route: goes on to the first WPS layout.
						getParentActivity().showStep1_3b_1Layout();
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
