/*
 * Shows the WPS instruction screen with its speaker animation. It hides the Back button, labels
 * Next as done, and always lets Next continue.
 */
package com.obrafen.philips.speakerset.ews;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrafen.philips.speakerset.R;

/**
 * Shows an informative screen to guide the user through the WPS connection process
 */
public class WifiSetupConfigureSpeakerWPSInfo extends WifiSetupFragmentSkeleton {

	ImageView imgSetupSpeaker;

	@Override
	public void onActivityCreatedInside() {
		if (getParentActivity() != null) {
			getParentActivity().setBackButtonVisibility(View.INVISIBLE);
			getParentActivity().setNextButtonTitle(R.string.btn_done);
		}

		// If onCreateView has not set the image view, the animation is skipped.
		if (imgSetupSpeaker != null) {
			AnimationDrawable anim = (AnimationDrawable) imgSetupSpeaker
					.getDrawable();
			anim.start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_wifisetup_select_configuration_wps_info,
				container, false);

		imgSetupSpeaker = (ImageView) view.findViewById(R.id.imgSetupSpeaker);

		return view;
	}

	@Override
	public boolean onNextPressed() {
		return true;
	}
}
