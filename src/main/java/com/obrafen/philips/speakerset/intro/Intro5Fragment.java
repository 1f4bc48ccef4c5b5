/*
 * Shows the last intro page and, depending on a flag, a get-started button whose click leaves the
 * intro. The flag is set by the constructor, saved in onSaveInstanceState and read back in
 * onCreate, so it survives the system recreating the fragment through the empty constructor.
 * onCreateView finds the button, and onActivityCreated, which runs after it, sets the button's
 * visibility and click handling. On a click, the hosting IntroActivity's close action chooses
 * where to go.
 */
package com.obrafen.philips.speakerset.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.obrafen.philips.speakerset.R;
import com.obrafen.philips.speakerset.appsettings.SettingsActivity;

public class Intro5Fragment extends SherlockFragment {

	private Button  btnGetStarted = null;
	private boolean showBtnGetStarted = false;

	/**
	 * Static factory method for creating new instance of this fragment.
	 */
	public static Intro5Fragment newInstance() {
		// Passing true makes the flag false, so fragments built here hide the button.
		final Intro5Fragment fragment = new Intro5Fragment(true);

		Bundle args = fragment.getArguments();

		if (args == null) {
			args = new Bundle();
		}

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Empty constructor. Do not use for creating new instance.
	 */
	public Intro5Fragment() {
	}

	public Intro5Fragment(boolean shouldShowUserAcceptPage) {
		// The flag is inverted: the button shows only when no accept page follows. A fragment
		// recreated by the system uses the empty constructor and restores the flag from its saved
		// state.
		showBtnGetStarted = !shouldShowUserAcceptPage;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The stored value wins; the constructor's value is only the default when the key is
			// missing.
			showBtnGetStarted = savedInstanceState.getBoolean("showBtnGetStarted", showBtnGetStarted);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("showBtnGetStarted", showBtnGetStarted);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_intro5,
				container, false);

		btnGetStarted = (Button) view.findViewById(R.id.btnGetStarted);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Null when the inflated layout has no view with this id, and then the page keeps no
		// button handling at all.
		if (btnGetStarted != null) {

			if (showBtnGetStarted) {

				btnGetStarted.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntroActivity activity = (IntroActivity) getActivity();
						if (activity != null) {
							activity.startIntroNewOrExistingActivity();
							activity.finish();
						}
					}
				});

				btnGetStarted.setVisibility(View.VISIBLE);

			} else {
				btnGetStarted.setVisibility(View.GONE);
			}

			// A view holds one click listener, so this one replaces the listener set above and
			// decides every click. With no close action it opens the new-or-existing screen, with
			// the settings action it reopens settings, and with the FAQ action it only finishes
			// the intro.
			btnGetStarted.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntroActivity activity = (IntroActivity) getActivity();
					if (activity != null) {
						
						if( activity.mCloseAction == null ) {
							activity.startIntroNewOrExistingActivity();
							activity.finish();
						}else if( activity.mCloseAction.equals( IntroActivity.SETTINGS)) {
							Intent intent = new Intent(activity, SettingsActivity.class);
					        startActivity(intent);
					        activity.finish();
						}
						else if( activity.mCloseAction.equals( IntroActivity.FAQ)) {
							activity.finish();
						}
								              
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
