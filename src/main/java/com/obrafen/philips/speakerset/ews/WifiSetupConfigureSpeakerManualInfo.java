/*
 * Final manual-setup instruction screen: it inflates its layout and, while attached, hides the
 * back button and relabels the next button as done. onNextPressed always returns true, leaving the
 * next step to the hosting activity.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrafen.philips.speakerset.R;

public class WifiSetupConfigureSpeakerManualInfo extends WifiSetupFragmentSkeleton
{
	public void onActivityCreatedInside()
	{
		if (getParentActivity() != null)
		{
			// Hide back button and change next button text to finish if fragment is not already destroyed.
			getParentActivity().setBackButtonVisibility(View.INVISIBLE);
			getParentActivity().setNextButtonTitle(R.string.btn_done);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wifisetup_select_configuration_manual_info, container, false);
		return view;
	}
	
	@Override
	public boolean onNextPressed()
	{
		return true;
	}
}
