/*
 * Maps each of two buttons to a further setup screen through the parent WifiSetupActivity. The
 * activity is looked up at click time, so a detached fragment ignores the click. The step buttons
 * keep the visible state set by the base class.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrafen.philips.speakerset.R;

/**
 * Fragment asking the user which LED light the speaker shows:
 * white finishes the setup, orange shows the failed-to-find-AP screen.
 */
public class WifiSetupLEDLightCheckFragment extends WifiSetupFragmentSkeleton {
	private Button mWhiteLightButton = null;
	private Button mOrangeLightButton = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View aView = inflater.inflate(R.layout.fragment_wifisetup_led_light_check, container, false);
		
		mWhiteLightButton = (Button) aView.findViewById(R.id.fragment_wifisetup_led_light_check_white_bn);
		mOrangeLightButton = (Button) aView.findViewById(R.id.fragment_wifisetup_led_light_check_orange_bn);
		
		return aView; 
	}
	
	@Override
	public void onActivityCreatedInside() {
		
		// Buttons missing from the layout are left unwired rather than causing a crash.
		if (mWhiteLightButton != null) {
			mWhiteLightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					if( getParentActivity() != null ) {
						getParentActivity().showSetupDone();
					}
				}
			});
		}
		
		if (mOrangeLightButton != null) {
			mOrangeLightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					if( getParentActivity() != null ) {
						getParentActivity().showStartFailedToFindAPLayout(null);
					}
				}
			});
		}
	}
	
	@Override
	public boolean onNextPressed() {
		// Always allows moving on, since the colour buttons, not Next, decide the path.
		return true;
	}
}
