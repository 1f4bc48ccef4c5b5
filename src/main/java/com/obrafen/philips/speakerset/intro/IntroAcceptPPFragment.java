/*
 * Shows the final intro page, which appears only while the privacy policy is not yet accepted; the
 * user must tick a checkbox before the get-started button works. onCreateView renders the policy
 * text and finds the two views. onActivityCreated wires them: the checkbox enables or disables the
 * button. A button click records acceptance in IntroActivity, moves on to the new-or-existing
 * screen and closes the intro.
 */
package com.obrafen.philips.speakerset.intro;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obrafen.philips.speakerset.R;

public class IntroAcceptPPFragment extends SherlockFragment {

	private Button   btnGetStarted = null;
	private CheckBox checkBoxUserAccept = null;
	
	/**
	 * Static factory method for creating new instance of this fragment.
	 */
	public static IntroAcceptPPFragment newInstance() {
		// Needs an emtpy constructor for creating fragment itself
		final IntroAcceptPPFragment fragment = new IntroAcceptPPFragment();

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
		final View view = inflater.inflate(R.layout.fragment_intro_accept_ppolicy,
				container, false);

		// Get and set legal privacy policy intro text once
		TextView legalPPText = (TextView) view.findViewById(R.id.txtLegalPrivacyPolicyIntro);
		if (legalPPText != null) {
			// The string is parsed as HTML, and LinkMovementMethod makes its links respond to taps
			// instead of only rendering.
			legalPPText.setText(Html.fromHtml(getResources().getString(R.string.legal_privacy_policy_intro_text)));
			legalPPText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		checkBoxUserAccept = (CheckBox) view.findViewById(R.id.checkbox_PrivacyPolicyUserAccept);
		btnGetStarted = (Button) view.findViewById(R.id.btnGetStarted);
				
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both views must exist; otherwise nothing is wired and the button stays as the layout
		// defines it.
		if (btnGetStarted != null && checkBoxUserAccept != null) {
			
			// Each time the host activity is created, the page starts unchecked with the button
			// off, so a recreated screen asks for the tick again.
			btnGetStarted.setEnabled(false);
			checkBoxUserAccept.setChecked(false);

			btnGetStarted.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntroActivity activity = (IntroActivity) getActivity();
					if (activity != null) {
						// Acceptance is stored before leaving, so later launches count four pages
						// and leave this one out.
						activity.userDidAcceptPPolicy();
						activity.startIntroNewOrExistingActivity();
						activity.finish();
					}
				}
			});
			
			checkBoxUserAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (btnGetStarted!= null) btnGetStarted.setEnabled(true);
					} else {
						btnGetStarted.setEnabled(false);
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
