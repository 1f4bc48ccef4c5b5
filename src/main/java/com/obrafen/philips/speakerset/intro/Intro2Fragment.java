package com.obrafen.philips.speakerset.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.obrafen.philips.speakerset.R;

/**
 * Intro page shown second. A static page without buttons.
 */
public class Intro2Fragment extends SherlockFragment {

	/**
	 * Static factory method for creating new instance of this fragment.
	 */
	public static Intro2Fragment newInstance() {
		final Intro2Fragment fragment = new Intro2Fragment();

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
	public Intro2Fragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.intro_fragment_2, container, false);
	}

}
