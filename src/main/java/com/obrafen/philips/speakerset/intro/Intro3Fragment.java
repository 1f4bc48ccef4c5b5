package com.obrafen.philips.speakerset.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.obrafen.philips.speakerset.R;

/**
 * Intro page shown third. A static page without buttons.
 */
public class Intro3Fragment extends SherlockFragment {

	/**
	 * Static factory method for creating new instance of this fragment.
	 */
	public static Intro3Fragment newInstance() {
		final Intro3Fragment fragment = new Intro3Fragment();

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
	public Intro3Fragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.intro_fragment_3, container, false);
	}

}
