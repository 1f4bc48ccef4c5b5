/*
 * Offers two buttons that end the intro flow: one hands over to wifi setup for a new speaker, the
 * other to the main screen for an existing one. onCreateView finds the buttons in the inflated
 * layout, and onActivityCreated attaches their listeners. These call the finishAndStart methods of
 * the hosting IntroNewOrExistingActivity, which also close this screen and the intro.
 */
package com.obrafen.philips.speakerset.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.obrafen.philips.speakerset.R;

public class IntroNewOrExistingFragment extends SherlockFragment {

	private Button mNewSpeakerButton = null;
	private Button mExistingSpeakerButton = null;

	/**
	 * Static factory method for creating new instance of this fragment.
	 */
	public static IntroNewOrExistingFragment newInstance() {
		// Needs an emtpy constructor for creating fragment itself
		final IntroNewOrExistingFragment fragment = new IntroNewOrExistingFragment();

		Bundle args = fragment.getArguments();

		if (args == null) {
			args = new Bundle();
		}

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_wifisetupneworexisting,
				container, false);

		mNewSpeakerButton = (Button) view.findViewById(R.id.fragment_wifisetupnewspeaker_bn);
		mExistingSpeakerButton = (Button) view.findViewById(R.id.fragment_wifisetupexistingspeaker_bn);
		 
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A button missing from the layout is left without a listener.
		if (mNewSpeakerButton != null) {

			mNewSpeakerButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// new speaker 
					IntroNewOrExistingActivity activity = (IntroNewOrExistingActivity) getActivity();
					// getActivity is null once the fragment is detached, and then the click does
					// nothing; otherwise the host is assumed to be IntroNewOrExistingActivity.
					if( activity != null ) {
						activity.finishAndStartWifiSetupActivity();
					}
				}
			});			
		}
		
		if(mExistingSpeakerButton!= null) {
			mExistingSpeakerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Existing speaker 
					IntroNewOrExistingActivity activity = (IntroNewOrExistingActivity) getActivity();
					// Same guard as above; the existing-speaker path goes straight to the main
					// screen and skips wifi setup.
					if( activity != null) {
						activity.finishAndStartMainActivity();
					}
				}

			});
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
}
