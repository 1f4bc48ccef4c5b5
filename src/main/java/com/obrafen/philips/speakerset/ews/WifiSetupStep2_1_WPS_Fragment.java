/*
 * Shows the WPS step; its button takes the activity to the second setup-completed layout, while
 * Next just returns true.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrafen.philips.speakerset.R;

public class WifiSetupStep2_1_WPS_Fragment extends WifiSetupFragmentSkeleton {
	private Button mNextButton = null;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstep2_1wps, container, false);
        mNextButton = (Button) view.findViewById(R.id.fragment_wifisetupstep2_1wps_bn);
		return view;
	}

	@Override
	public void onActivityCreatedInside() {
        if(mNextButton != null) {
        	mNextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WifiSetupActivity activity = getParentActivity();
					if(activity != null) {
						// Done only while attached, since getParentActivity may return null.
						activity.showSetupCompleted2Layout();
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
